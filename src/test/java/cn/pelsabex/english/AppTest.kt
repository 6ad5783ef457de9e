package cn.pelsabex.english

import android.Manifest
import android.content.res.Configuration
import android.hardware.input.InputManager
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.text.InputType
import android.widget.EditText
import cn.pelsabex.english.wxapi.WXEntryActivity
import cn.pelsabex.english.wxapi.WXPayEntryActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ThemedReactContext
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private class JsPromise : Promise {
    var value: Any? = "unsettled"
    var code: String? = null
    override fun resolve(value: Any?) { this.value = value }
    override fun reject(code: String, message: String?) { this.code = code }
    override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code }
  }

  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var main: MainActivity
  private lateinit var react: ReactApplicationContext
  private var time = 1000L

  @Before
  fun startApp() {
    RuntimeEnvironment.setFontScale(1.5f)
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    main = controller.get()
    react = main.reactActivityDelegate.currentReactContext
    ShadowLog.clear()
  }

  private fun events() = ShadowLog.getLogsForTag("RCTDeviceEventEmitter").map { it.msg }

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block)

  private fun map(vararg pairs: Pair<String, Any?>): ReadableMap = Arguments.createMap().apply {
    pairs.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String?) }
  }

  private fun key(code: Int, meta: Int = 0, action: Int = KeyEvent.ACTION_DOWN, at: Long = time++ * 100) =
    KeyEvent(at, at, action, code, 0, meta)

  private fun focusedInput(nativeId: String?): EditText {
    val input = react.getViewManager("AndroidTextInput")!!.let {
      (it as EnglishWorldTextInputManager).createViewInstance(ThemedReactContext(react, main))
    }
    input.setTag(com.facebook.react.R.id.view_tag_native_id, nativeId)
    (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(input)
    assertTrue(input.requestFocus())
    shadowOf(main).setCurrentFocus(input)
    return input
  }

  @Test
  fun splashShowsThenOpensMainActivity() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun mainActivityHostsRootMainWithAppModulesAndTextInput() {
    val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", root.tag)
    assertEquals(
      listOf("LessonKeyboardBridge", "SpeakNativePcmCapture", "TypingSoundAmplifier",
        "WalkmanBackgroundAudio", "WechatPayBridge", "WechatShareBridge"),
      react.nativeModules.keys.toList(),
    )
    assertEquals(listOf("AndroidTextInput"), react.viewManagers.keys.toList())
    assertTrue(react.hasActiveReactInstance())
    assertEquals(main, react.currentActivity)
  }

  @Test
  fun textStaysAtFixedSize() {
    fun fixed(metrics: DisplayMetrics) = assertEquals(metrics.density, metrics.scaledDensity, 0f)
    assertEquals(1.0f, main.resources.configuration.fontScale, 0f)
    fixed(main.resources.displayMetrics)

    main.resources.displayMetrics.scaledDensity = 9f
    main.onConfigurationChanged(Configuration(main.resources.configuration).apply { fontScale = 2f })
    fixed(main.resources.displayMetrics)

    DisplayMetricsHolder.getWindowDisplayMetrics().scaledDensity = 9f
    DisplayMetricsHolder.getScreenDisplayMetrics().scaledDensity = 9f
    controller.pause().resume()
    fixed(DisplayMetricsHolder.getWindowDisplayMetrics())
    fixed(DisplayMetricsHolder.getScreenDisplayMetrics())
  }

  @Test
  fun hardwareKeysReachJsOnceWithinTheRepeatWindow() {
    val down = key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON)
    main.dispatchKeyEvent(down)
    val payload = "{key=ArrowDown, code=ArrowDown, keyCode=20, eventType=keydown, " +
      "ctrlKey=false, metaKey=false, altKey=false, shiftKey=true}"
    assertEquals(listOf("LessonHardwareKeyEvent $payload", "HardwareKeyEvent $payload"), events())

    main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 64, 1))
    assertEquals(2, events().size)
    main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 200, 2))
    assertEquals(4, events().size)
  }

  @Test
  fun activeShortcutKeysParseSkipAndFallBackToDefaults() {
    val bridge = react.getNativeModule("LessonKeyboardBridge") as LessonKeyboardBridgeModule
    bridge.setActiveShortcutKeys(map("next" to " Ctrl + Shift + K ", "none" to null, "bad" to "Ctrl++"))
    val ctrlShiftK = key(KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
    assertTrue(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(ctrlShiftK, false))
    assertFalse(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(key(KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON), false))

    bridge.setActiveShortcutKeys(map("bad" to "Shift"))
    assertTrue(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(key(KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON), false))
    assertFalse(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(ctrlShiftK, false))
    bridge.setActiveShortcutKeys(null)
  }

  @Test
  fun physicalKeyboardStatusCountsAlphabeticKeyboards() {
    val bridge = react.getNativeModule("LessonKeyboardBridge") as LessonKeyboardBridgeModule
    assertEquals("{supported=true, connected=false, deviceCount=0, reason=no-alphabetic-input-device}",
      call(bridge::getPhysicalKeyboardStatus).value.toString())

    val inputManager = main.getSystemService(InputManager::class.java)
    shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(7)
      .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build())
    shadowOf(inputManager).addInputDevice(InputDeviceBuilder.newBuilder().setId(8)
      .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build())
    assertEquals("{supported=true, connected=true, deviceCount=1, reason=alphabetic-input-device}",
      call(bridge::getPhysicalKeyboardStatus).value.toString())
  }

  @Test
  fun requestActivityFocusFocusesTheContentView() {
    (react.getNativeModule("LessonKeyboardBridge") as LessonKeyboardBridgeModule).requestActivityFocus()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(main.findViewById<View>(android.R.id.content)!!.isFocused)
  }

  @Test
  fun backPressTakesTheDefaultPath() {
    main.onBackPressed()
    assertTrue(main.isFinishing)
  }

  @Test
  fun textInputIsSingleLineWithDoneKey() {
    val input = focusedInput(null)
    assertTrue(input is EnglishWorldReactEditText)
    assertEquals(0, input.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    assertEquals(EditorInfo.IME_ACTION_DONE, input.imeOptions)
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, input.layoutParams.width)
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, input.layoutParams.height)
  }

  @Test
  fun focusedShortcutInputsConsumeWhatTheBridgeTakes() {
    val input = focusedInput("ew-learn-shortcut-input")
    assertTrue(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON)))
    assertEquals(listOf("LessonHardwareKeyEvent {key=m, code=KeyM, keyCode=41, eventType=keydown, " +
      "ctrlKey=true, metaKey=false, altKey=false, shiftKey=false}"), events())
    main.dispatchKeyEvent(key(KeyEvent.KEYCODE_A))
    assertEquals(1, events().size)

    input.setTag(com.facebook.react.R.id.view_tag_native_id, "ew-learn-shortcut-input-settings-capture")
    val connection = input.onCreateInputConnection(EditorInfo())!!
    assertTrue(connection.commitText("q", 1))
    assertTrue(connection.setComposingText("Z", 1))
    assertEquals(listOf("q", "Z"), events().drop(1).map { it.substringAfter("key=").substringBefore(",") })
    assertEquals("", input.text.toString())
  }

  @Test
  fun enterIsSwallowedUnlessAnEnabledEditTextHasFocus() {
    assertTrue(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_ENTER)))
    val input = focusedInput(null)
    assertFalse(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_ENTER)))
    input.isEnabled = false
    assertTrue(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_NUMPAD_ENTER)))
  }

  @Test
  fun pcmCaptureNeedsTheMicThenStreamsBase64At16000Hz() {
    val pcm = react.getNativeModule("SpeakNativePcmCapture") as SpeakNativePcmCaptureModule
    assertEquals("E_MIC_PERMISSION", call { pcm.start(map(), it) }.code)

    shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(5)
        return size
      }
    })
    fun chunkBytes(): Int {
      val deadline = System.currentTimeMillis() + 5000
      while (events().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(5)
      val base64 = events().first().substringAfter("SpeakNativePcmChunk {base64=").removeSuffix("}")
      return Base64.decode(base64, Base64.NO_WRAP).size
    }
    assertEquals("{sampleRate=16000, outputSampleRate=16000, channels=1, chunkBytes=1280}",
      call { pcm.start(map(), it) }.value.toString())
    assertEquals(1280, chunkBytes())
    call(pcm::stop)
    ShadowLog.clear()
    Thread.sleep(50)
    assertTrue(events().isEmpty())

    assertEquals(48000, (call { pcm.start(map("sampleRate" to 48000), it) }.value as ReadableMap).getInt("sampleRate"))
    assertEquals(426, chunkBytes())
    call(pcm::stop)
  }
}
