/*
 * Captures microphone audio as 16-bit mono PCM and streams it to React Native JavaScript as base64
 * chunk events at 16000 Hz. start tries sample rates and audio sources until an AudioRecord is
 * recording. A background thread then reads fixed-size chunks while the shared isRecording flag is
 * set, resampling each chunk to 16000 Hz when the device rate differs, before emitting it.
 * stopInternal clears the flag, waits briefly for the thread, then stops and releases the
 * recorder. stop, a failed start and bridge teardown all go through it.
 */
package cn.pelsabex.english

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.floor
import kotlin.math.roundToInt

class SpeakNativePcmCaptureModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {

  private var recorder: AudioRecord? = null
  private var worker: Thread? = null
  /**
   * Shared between the bridge thread that calls start and stop and the worker loop, which checks
   * it before every read.
   */
  private val isRecording = AtomicBoolean(false)

  override fun getName(): String = "SpeakNativePcmCapture"

  /**
   * This and removeListeners do nothing; chunks are emitted whether or not a JavaScript listener
   * is subscribed.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally empty.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Intentionally empty.
  }

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    // A repeated start opens no second recorder and reports the fixed defaults, not the running
    // values.
    if (isRecording.get()) {
      promise.resolve(createInfoMap(OUTPUT_SAMPLE_RATE, 1, 1280))
      return
    }
    if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("E_MIC_PERMISSION", "麦克风权限被拒绝")
      return
    }

    // Defaults are 16000 Hz and 1280 bytes, which is 640 samples, or 40 ms at 16000 Hz.
    val sampleRate = if (options.hasKey("sampleRate")) options.getInt("sampleRate") else OUTPUT_SAMPLE_RATE
    val chunkBytes = if (options.hasKey("chunkBytes")) options.getInt("chunkBytes") else 1280
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    try {
      val capture = createWorkingRecorder(sampleRate, channelConfig, audioFormat, chunkBytes)
      val localRecorder = capture.recorder
      val resolvedSampleRate = capture.sampleRate
      recorder = localRecorder
      isRecording.set(true)

      // The worker uses localRecorder and resolvedSampleRate rather than the fields. Reads of zero
      // or a negative error code are skipped without ending the loop.
      worker = thread(name = "SpeakNativePcmCapture", start = true) {
        val buffer = ByteArray(chunkBytes)
        while (isRecording.get()) {
          val read = localRecorder.read(buffer, 0, buffer.size)
          if (read > 0) {
            emitChunk(buffer, read, resolvedSampleRate)
          }
        }
      }

      promise.resolve(createInfoMap(resolvedSampleRate, 1, chunkBytes))
    } catch (error: Exception) {
      // Clears partial state so a stale isRecording flag cannot make the next start return early.
      stopInternal()
      promise.reject("E_AUDIO_RECORD", error.message, error)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    stopInternal()
    promise.resolve(null)
  }

  override fun onCatalystInstanceDestroy() {
    stopInternal()
    super.onCatalystInstanceDestroy()
  }

  private fun createWorkingRecorder(
    preferredSampleRate: Int,
    channelConfig: Int,
    audioFormat: Int,
    chunkBytes: Int
  ): RecorderCapture {
    // The preferred rate comes first; non-positive and repeated rates are dropped, so a preferred
    // 16000 leaves three candidates.
    val candidateSampleRates = listOf(
      preferredSampleRate,
      OUTPUT_SAMPLE_RATE,
      44100,
      48000
    ).filter { it > 0 }.distinct()

    val audioSources = listOf(
      MediaRecorder.AudioSource.VOICE_RECOGNITION,
      MediaRecorder.AudioSource.MIC,
      MediaRecorder.AudioSource.DEFAULT
    ).distinct()

    var lastError: Exception? = null
    // Rates are the outer loop, so all three sources are tried at one rate before the next rate.
    for (sampleRate in candidateSampleRates) {
      val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
      if (minBufferSize <= 0) {
        continue
      }

      for (audioSource in audioSources) {
        var localRecorder: AudioRecord? = null
        try {
          // The buffer holds at least four chunks, for example 1280 * 4 = 5120 bytes when the
          // platform minimum is smaller.
          localRecorder = AudioRecord(
            audioSource,
            sampleRate,
            channelConfig,
            audioFormat,
            maxOf(minBufferSize, chunkBytes * 4)
          )
          // State failures are released and skipped without setting lastError; only thrown
          // exceptions are kept.
          if (localRecorder.state != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "Recorder candidate not initialized source=$audioSource sampleRate=$sampleRate")
            localRecorder.release()
            continue
          }
          localRecorder.startRecording()
          if (localRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            Log.w(TAG, "Recorder candidate did not enter recording state source=$audioSource sampleRate=$sampleRate")
            localRecorder.release()
            continue
          }
          if (sampleRate != OUTPUT_SAMPLE_RATE || audioSource != MediaRecorder.AudioSource.VOICE_RECOGNITION) {
            Log.w(TAG, "Using fallback recorder source=$audioSource sampleRate=$sampleRate, output resampled to $OUTPUT_SAMPLE_RATE")
          }
          return RecorderCapture(localRecorder, sampleRate)
        } catch (error: Exception) {
          lastError = error
          Log.w(TAG, "Recorder candidate failed source=$audioSource sampleRate=$sampleRate: ${error.message}")
          try {
            localRecorder?.release()
          } catch (_: Exception) {
            // No-op.
          }
        }
      }
    }

    // With no exception recorded, every attempt failed a state check or every rate was skipped, so
    // a fresh IllegalStateException is thrown.
    throw lastError ?: IllegalStateException("设备不支持可用的 PCM 麦克风采集")
  }

  private fun emitChunk(buffer: ByteArray, length: Int, sampleRate: Int) {
    // Same-rate chunks are copied because the worker reuses buffer for its next read.
    val chunk = if (sampleRate == OUTPUT_SAMPLE_RATE) buffer.copyOf(length) else {
      resamplePcm16Mono(buffer, length, sampleRate, OUTPUT_SAMPLE_RATE)
    }
    if (chunk.isEmpty()) {
      return
    }

    val payload = Arguments.createMap().apply {
      putString("base64", Base64.encodeToString(chunk, Base64.NO_WRAP))
    }

    appContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("SpeakNativePcmChunk", payload)
  }

  private fun createInfoMap(sampleRate: Int, channels: Int, chunkBytes: Int): WritableMap =
    Arguments.createMap().apply {
      putInt("sampleRate", sampleRate)
      putInt("outputSampleRate", OUTPUT_SAMPLE_RATE)
      putInt("channels", channels)
      putInt("chunkBytes", chunkBytes)
    }

  // Linear interpolation resampler for 16-bit little-endian mono PCM.
  private fun resamplePcm16Mono(buffer: ByteArray, length: Int, inputRate: Int, outputRate: Int): ByteArray {
    // An odd trailing byte is dropped: 1281 bytes give 640 samples.
    val inputSamples = length / 2
    if (inputSamples <= 0 || inputRate <= 0 || outputRate <= 0) {
      return ByteArray(0)
    }

    // 640 samples at 48000 Hz give round(213.33) = 213 output samples, or 426 bytes.
    val outputSamples = maxOf(1, ((inputSamples.toDouble() * outputRate) / inputRate).roundToInt())
    val output = ByteArray(outputSamples * 2)

    for (outputIndex in 0 until outputSamples) {
      // From 44100 to 16000 Hz, output 1 falls at input 2.75625, so it blends input 2 by 0.244 and
      // input 3 by 0.756.
      val inputPosition = outputIndex.toDouble() * inputRate / outputRate
      val leftIndex = floor(inputPosition).toInt().coerceIn(0, inputSamples - 1)
      // At the last input sample, right equals left, so reads stay within length.
      val rightIndex = (leftIndex + 1).coerceAtMost(inputSamples - 1)
      val fraction = inputPosition - leftIndex.toDouble()
      val left = readPcm16(buffer, leftIndex)
      val right = readPcm16(buffer, rightIndex)
      val sample = (left * (1.0 - fraction) + right * fraction).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
      writePcm16(output, outputIndex, sample)
    }

    return output
  }

  private fun readPcm16(buffer: ByteArray, sampleIndex: Int): Int {
    val offset = sampleIndex * 2
    // The low byte is masked while the high byte keeps its sign, giving a signed value in
    // -32768..32767.
    return ((buffer[offset].toInt() and 0xFF) or (buffer[offset + 1].toInt() shl 8))
  }

  private fun writePcm16(buffer: ByteArray, sampleIndex: Int, value: Short) {
    val offset = sampleIndex * 2
    buffer[offset] = (value.toInt() and 0xFF).toByte()
    buffer[offset + 1] = ((value.toInt() shr 8) and 0xFF).toByte()
  }

  private fun stopInternal() {
    // Clearing the flag first lets the worker leave its loop once its current read returns.
    isRecording.set(false)
    try {
      // Waits at most 250 ms; the recorder is stopped and released after that either way.
      worker?.join(250)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    worker = null

    recorder?.let { audioRecord ->
      try {
        if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
          audioRecord.stop()
        }
      } catch (_: Exception) {
        // No-op.
      }
      try {
        audioRecord.release()
      } catch (_: Exception) {
        // No-op.
      }
    }
    // With both fields null, calling this again only clears the flag.
    recorder = null
  }

  companion object {
    private const val OUTPUT_SAMPLE_RATE = 16000
    private const val TAG = "SpeakNativePcmCapture"
  }

  /**
   * Pairs the started recorder with the rate it actually opened at.
   */
  private data class RecorderCapture(
    val recorder: AudioRecord,
    val sampleRate: Int
  )
}
