/*
 * Robolectric tests that launch MainActivity before each test and check what its native side hands
 * to JavaScript: hardware key events, shortcut handling, keyboard status, text input setup, PCM
 * capture and the WeChat pay and share bridges. startApp builds the activity at a 1.5 font scale,
 * keeps its React context and then clears the log, so each test sees only the events it causes.
 * Events are read back from the log that ReactApplicationContext's emitter writes under the
 * RCTDeviceEventEmitter tag, one "name payload" string per event. Promise-based module methods run
 * through JsPromise, which records the resolved value or the reject code for the assertions.
 */
package cn.pelsabex.english

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.hardware.input.InputManager
import android.os.Looper
import android.util.Base64
import android.util.DisplayMetrics
import android.view.InputDevice
import android.view.KeyCharacterMap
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
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Records how a native call settled. value starts as the marker "unsettled", so a pending call
   * can be told from one resolved with null, which the consume calls must give on their second
   * read. resolve passes the value through Arguments.fromJavaArgs as the bridge would, so
   * resolving with a map that was already emitted as an event throws "Map already consumed". Only
   * the code of a rejection is kept.
   */
  private class JsPromise : Promise {
    var value: Any? = "unsettled"
    var code: String? = null
    override fun resolve(value: Any?) { this.value = Arguments.fromJavaArgs(arrayOf(value))[0] }
    override fun reject(code: String, message: String?) { this.code = code }
    override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code }
  }

  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var main: MainActivity
  private lateinit var react: ReactApplicationContext
  /**
   * Clock for key(): each default call reads it and then increments it, so the first event is at
   * 1000 * 100 = 100000 ms, the next at 100100 ms, and so on. Successive presses therefore sit 100
   * ms apart unless a test passes its own time.
   */
  private var time = 1000L

  @Before
  fun startApp() {
    // Set before the activity is built, so textStaysAtFixedSize can check that the app brings the
    // scale back to 1.0.
    RuntimeEnvironment.setFontScale(1.5f)
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    main = controller.get()
    react = main.reactActivityDelegate.currentReactContext
    // Startup may log events of its own; clearing here means events() holds only what the test
    // triggers.
    ShadowLog.clear()
  }

  /**
   * Each entry is the event name, a space, then the payload's toString, as the emitter logs it.
   */
  private fun events() = ShadowLog.getLogsForTag("RCTDeviceEventEmitter").map { it.msg }

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block)

  /**
   * Int values go in with putInt; anything else is cast to String?, so a null becomes an entry
   * that is present but null, and any other type throws ClassCastException.
   */
  private fun map(vararg pairs: Pair<String, Any?>): ReadableMap = Arguments.createMap().apply {
    pairs.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String?) }
  }

  /**
   * The default at is read before time is incremented. downTime and eventTime both equal at, and
   * the repeat count is 0.
   */
  private fun key(code: Int, meta: Int = 0, action: Int = KeyEvent.ACTION_DOWN, at: Long = time++ * 100) =
    KeyEvent(at, at, action, code, 0, meta)

  /**
   * Builds the input through the registered "AndroidTextInput" manager, as React would, tags it
   * with the native ID the app reads, adds it under the root view (child 0 of content) and focuses
   * it.
   */
  private fun focusedInput(nativeId: String?): EditText {
    val input = react.getViewManager("AndroidTextInput")!!.let {
      (it as EnglishWorldTextInputManager).createViewInstance(ThemedReactContext(react, main))
    }
    input.setTag(com.facebook.react.R.id.view_tag_native_id, nativeId)
    (main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).addView(input)
    assertTrue(input.requestFocus())
    // The assertion guards against a silent fall back to the unfocused path. The shadow call makes
    // getCurrentFocus return the input as well.
    shadowOf(main).setCurrentFocus(input)
    return input
  }

  @Test
  fun splashShowsThenOpensMainActivity() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    // The splash's delayed start only runs once 2000 ms pass on the main looper; a shorter idle
    // leaves nextStartedActivity null, and the !! fails.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun mainActivityHostsRootMainWithAppModulesAndTextInput() {
    // The tag is the main component name that ReactActivityDelegate puts on the root FrameLayout.
    val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertEquals("main", root.tag)
    // Compared as a list, so order counts. Modules keep the order in which their packages create
    // them: the keyboard package's four come first, then the two WeChat modules from
    // MainApplication's inline package.
    assertEquals(
      listOf("LessonKeyboardBridge", "SpeakNativePcmCapture", "TypingSoundAmplifier",
        "WalkmanBackgroundAudio", "WechatPayBridge", "WechatShareBridge"),
      react.nativeModules.keys.toList(),
    )
    // The inline WeChat package creates no view managers, so the only one comes from the keyboard
    // package.
    assertEquals(listOf("AndroidTextInput"), react.viewManagers.keys.toList())
    assertTrue(react.hasActiveReactInstance())
    assertEquals(main, react.currentActivity)
  }

  @Test
  fun textStaysAtFixedSize() {
    // A scaledDensity equal to density means text is drawn at font scale 1. The 1.5 set in
    // startApp must therefore read 1.0 once the activity runs.
    fun fixed(metrics: DisplayMetrics) = assertEquals(metrics.density, metrics.scaledDensity, 0f)
    assertEquals(1.0f, main.resources.configuration.fontScale, 0f)
    fixed(main.resources.displayMetrics)

    // Spoils the metrics first, so only a reset inside onConfigurationChanged can pass the next
    // check, even with fontScale 2.
    main.resources.displayMetrics.scaledDensity = 9f
    main.onConfigurationChanged(Configuration(main.resources.configuration).apply { fontScale = 2f })
    fixed(main.resources.displayMetrics)

    // React's own copies of the metrics are spoiled too. The pause and resume must restore both of
    // them.
    DisplayMetricsHolder.getWindowDisplayMetrics().scaledDensity = 9f
    DisplayMetricsHolder.getScreenDisplayMetrics().scaledDensity = 9f
    controller.pause().resume()
    fixed(DisplayMetricsHolder.getWindowDisplayMetrics())
    fixed(DisplayMetricsHolder.getScreenDisplayMetrics())
  }

  @Test
  @Config(shadows = [DeadGraveKeyMap::class])
  fun hardwareKeysReachJsOnceWithinTheRepeatWindow() {
    // Shift down on DPAD_DOWN. The payload must carry shiftKey=true and be sent under both event
    // names, LessonHardwareKeyEvent first.
    val down = key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON)
    main.dispatchKeyEvent(down)
    val payload = "{key=ArrowDown, code=ArrowDown, keyCode=20, eventType=keydown, " +
      "ctrlKey=false, metaKey=false, altKey=false, shiftKey=true}"
    assertEquals(listOf("LessonHardwareKeyEvent $payload", "HardwareKeyEvent $payload"), events())

    // The same press again 64 ms later adds nothing. A repeat 200 ms later with repeat count 2
    // adds both events again, so presses are suppressed only within a window that ends somewhere
    // between 64 and 200 ms.
    main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 64, 0))
    assertEquals(2, events().size)
    main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.eventTime + 200, 2))
    assertEquals(4, events().size)

    // DeadGraveKeyMap gives the combining grave U+0300 for this key. The app must report the
    // spacing grave U+02CB as the key instead.
    main.dispatchKeyEvent(key(KeyEvent.KEYCODE_GRAVE))
    assertEquals("\u02cb", events().last().substringAfter("key=").substringBefore(","))
  }

  /** A layout whose grave key is dead: it gives the combining grave accent. */
  @Implements(KeyCharacterMap::class)
  class DeadGraveKeyMap {
    /**
     * load builds an empty KeyCharacterMap through its private constructor, so no native map is
     * needed.
     */
    companion object {
      @JvmStatic
      @Implementation
      fun load(deviceId: Int): KeyCharacterMap = ReflectionHelpers.callConstructor(KeyCharacterMap::class.java)

      /**
       * Every key except GRAVE maps to char 0, which KeyCharacterMap uses to mean no character.
       */
      @JvmStatic
      @Implementation
      fun nativeGetCharacter(ptr: Long, keyCode: Int, metaState: Int): Char =
        if (keyCode == KeyEvent.KEYCODE_GRAVE) '\u0300' else '\u0000'
    }
  }

  @Test
  fun activeShortcutKeysParseSkipAndFallBackToDefaults() {
    val bridge = react.getNativeModule("LessonKeyboardBridge") as LessonKeyboardBridgeModule
    // The keys mix a valid chord padded with spaces, a null and a malformed entry. Only
    // Ctrl+Shift+K may be consumed, and Ctrl+M, which the fallback below takes, must not be.
    bridge.setActiveShortcutKeys(map("next" to " Ctrl + Shift + K ", "none" to null, "bad" to "Ctrl++"))
    val ctrlShiftK = key(KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)
    assertTrue(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(ctrlShiftK, false))
    assertFalse(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(key(KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON), false))

    // When no entry parses, the defaults come back: Ctrl+M is taken and the earlier Ctrl+Shift+K
    // is dropped.
    bridge.setActiveShortcutKeys(map("bad" to "Shift"))
    assertTrue(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(key(KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON), false))
    assertFalse(LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(ctrlShiftK, false))
    // The keys are read back through a class-level call, so they outlive this module; clearing
    // them keeps them from reaching other tests.
    bridge.setActiveShortcutKeys(null)
  }

  @Test
  fun physicalKeyboardStatusCountsAlphabeticKeyboards() {
    val bridge = react.getNativeModule("LessonKeyboardBridge") as LessonKeyboardBridgeModule
    assertEquals("{supported=true, connected=false, deviceCount=0, reason=no-alphabetic-input-device}",
      call(bridge::getPhysicalKeyboardStatus).value.toString())

    val inputManager = main.getSystemService(InputManager::class.java)
    // Device 7 is alphabetic and device 8 is not, so the count expected next is 1, not 2.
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
    // Focus is only requested on a later turn of the main looper, so idling is needed before the
    // check.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(main.findViewById<View>(android.R.id.content)!!.isFocused)
  }

  @Test
  fun backPressTakesTheDefaultPath() {
    // MainActivity must leave back presses on the default path, which finishes the activity.
    main.onBackPressed()
    assertTrue(main.isFinishing)
  }

  @Test
  fun textInputIsSingleLineWithDoneKey() {
    val input = focusedInput(null)
    assertTrue(input is EnglishWorldReactEditText)
    // Only the multi-line flag is checked; the IME options must equal IME_ACTION_DONE exactly,
    // with no other flags.
    assertEquals(0, input.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    assertEquals(EditorInfo.IME_ACTION_DONE, input.imeOptions)
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, input.layoutParams.width)
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, input.layoutParams.height)
  }

  @Test
  fun focusedShortcutInputsConsumeWhatTheBridgeTakes() {
    // With this native ID focused, Ctrl+M is consumed and sent once as LessonHardwareKeyEvent,
    // without the HardwareKeyEvent copy that an unfocused press gets. A plain A sends nothing.
    val input = focusedInput("ew-learn-shortcut-input")
    assertTrue(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_M, KeyEvent.META_CTRL_ON)))
    assertEquals(listOf("LessonHardwareKeyEvent {key=m, code=KeyM, keyCode=41, eventType=keydown, " +
      "ctrlKey=true, metaKey=false, altKey=false, shiftKey=false}"), events())
    main.dispatchKeyEvent(key(KeyEvent.KEYCODE_A))
    assertEquals(1, events().size)

    // The settings-capture ID makes the input connection turn committed and composing text into
    // key events.
    input.setTag(com.facebook.react.R.id.view_tag_native_id, "ew-learn-shortcut-input-settings-capture")
    val connection = input.onCreateInputConnection(EditorInfo())!!
    assertTrue(connection.commitText("q", 1))
    assertTrue(connection.setComposingText("Z", 1))
    // drop(1) skips the Ctrl+M event. Both strings come out as keys, and neither lands in the
    // field.
    assertEquals(listOf("q", "Z"), events().drop(1).map { it.substringAfter("key=").substringBefore(",") })
    assertEquals("", input.text.toString())
  }

  @Test
  fun enterIsSwallowedUnlessAnEnabledEditTextHasFocus() {
    // With nothing focused, Enter is consumed. With an enabled input focused it is passed on. A
    // disabled input does not count, and NUMPAD_ENTER is handled the same way.
    assertTrue(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_ENTER)))
    val input = focusedInput(null)
    assertFalse(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_ENTER)))
    input.isEnabled = false
    assertTrue(main.dispatchKeyEvent(key(KeyEvent.KEYCODE_NUMPAD_ENTER)))
  }

  @Test
  fun pcmCaptureNeedsTheMicThenStreamsBase64At16000Hz() {
    val pcm = react.getNativeModule("SpeakNativePcmCapture") as SpeakNativePcmCaptureModule
    // The permission is checked before any recording starts.
    assertEquals("E_MIC_PERMISSION", call { pcm.start(map(), it) }.code)

    shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Each read sleeps 5 ms and reports the whole buffer as filled, so the capture produces a
    // steady stream of chunks.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(5)
        return size
      }
    })
    // Capture runs off the test thread, so this polls the log for up to 5 s for the first chunk
    // and returns its decoded size.
    fun chunkBytes(): Int {
      val deadline = System.currentTimeMillis() + 5000
      while (events().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(5)
      val base64 = events().first().substringAfter("SpeakNativePcmChunk {base64=").removeSuffix("}")
      return Base64.decode(base64, Base64.NO_WRAP).size
    }
    // At the default 16000 Hz, mono, each chunk is 1280 bytes.
    assertEquals("{sampleRate=16000, outputSampleRate=16000, channels=1, chunkBytes=1280}",
      call { pcm.start(map(), it) }.value.toString())
    assertEquals(1280, chunkBytes())
    call(pcm::stop)
    ShadowLog.clear()
    // Ten reads' worth of time after stop, with a fresh log, must bring no chunk, so stop ends the
    // stream.
    Thread.sleep(50)
    assertTrue(events().isEmpty())

    // The requested 48000 Hz is echoed back, yet a chunk is 426 bytes, which matches 1280 scaled
    // by 16000 / 48000 and rounded down (426.67 to 426).
    assertEquals(48000, (call { pcm.start(map("sampleRate" to 48000), it) }.value as ReadableMap).getInt("sampleRate"))
    assertEquals(426, chunkBytes())
    call(pcm::stop)
  }

  /**
   * All seven must be present before any other pay check runs.
   */
  private val payKeys = arrayOf("appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign")

  /** Makes Robolectric's package manager hold the WeChat app, signed with its public certificate. */
  private fun installWechat() {
    // Without this package, pay and share reject with E_WECHAT_NOT_INSTALLED, as the earlier
    // assertions in both WeChat tests expect.
    shadowOf(main.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      signatures = arrayOf(Signature(WECHAT_CERT))
      applicationInfo = ApplicationInfo().apply {
        packageName = "com.tencent.mm"
        metaData = Bundle().apply {
          putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay")
          putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000)
        }
      }
    })
  }

  @Test
  fun wechatPayChecksParamsThenResolvesFromThePayEntryActivityOnce() {
    val pay = react.getNativeModule("WechatPayBridge") as WechatPayBridgeModule
    // A map with only appId fails the completeness check.
    assertEquals("E_INVALID_PAY_PARAMS", call { pay.pay(map("appId" to "wx1"), it) }.code)
    // appId is put last, over the "v" value, and a blank " " is rejected, so the appId is judged
    // after trimming.
    val params = map(*payKeys.map { it to "v" }.toTypedArray(), "appId" to " ")
    assertEquals("E_INVALID_APP_ID", call { pay.pay(params, it) }.code)
    val valid = map(*payKeys.map { it to "wx1" }.toTypedArray())
    assertEquals("E_WECHAT_NOT_INSTALLED", call { pay.pay(valid, it) }.code)

    installWechat()
    // With WeChat present, the call stays pending until the pay entry activity reports, and a
    // second call meanwhile is refused.
    val pending = call { pay.pay(valid, it) }
    assertEquals("unsettled", pending.value)
    assertEquals("E_PAYMENT_IN_PROGRESS", call { pay.pay(valid, it) }.code)
    val result = "{errCode=-2, errStr=cancel, success=false, cancelled=true}"
    // A cancel (errCode -2) resolves the pending call and emits the same result. Because a map can
    // be handed on only once, the promise and the event need separate map objects.
    Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
      .onResp(PayResp().apply { errCode = -2; errStr = "cancel" })
    assertEquals(result, pending.value.toString())
    assertEquals(listOf("WechatPayResult $result"), events())
    // The last result can be read once; the next read gives null.
    assertEquals(result, call(pay::consumeLastPayResult).value.toString())
    assertNull(call(pay::consumeLastPayResult).value)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun wechatShareChecksTheImageSendsA120PxThumbnailAndReportsTheResultOnce() {
    val share = react.getNativeModule("WechatShareBridge") as WechatShareBridgeModule
    val dir = main.cacheDir
    val notImage = File(dir, "note.txt").apply { writeText("not an image") }
    val photo = File(dir, "photo.png")
    // The native graphics mode, set on the test, makes these real PNG bytes that BitmapFactory can
    // decode.
    photo.outputStream().use { Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    fun shared(path: String?, appId: String? = "wx1") =
      call { share.shareImageToTimeline(map("appId" to appId, "imagePath" to path), it) }
    assertEquals("E_INVALID_APP_ID", shared(photo.path, " ").code)
    // A null path, a missing file and a non-image fail in that order, each with its own code.
    assertEquals("E_INVALID_IMAGE_PATH", shared(null).code)
    assertEquals("E_IMAGE_NOT_FOUND", shared(File(dir, "missing.png").path).code)
    assertEquals("E_IMAGE_DECODE_FAILED", shared(notImage.path).code)
    assertEquals("E_WECHAT_NOT_INSTALLED", shared("file://" + photo.path).code)

    installWechat()
    // Unlike pay, share resolves at once with a success result, before WeChat answers.
    assertEquals("{errCode=0, errStr=null, success=true, cancelled=false}", shared(photo.path).value.toString())
    // The request is rebuilt from the extras of the intent the share launched.
    val req = SendMessageToWX.Req().apply { fromBundle(shadowOf(main.application).nextStartedActivity.extras) }
    assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
    // The 1200 x 900 photo must give a thumbnail 120 px wide that fits in 32 KB.
    val thumb = req.message.thumbData
    assertTrue(thumb.size <= 32 * 1024)
    assertEquals(120, BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width)

    // The response arrives through the entry activity as an event, and consumeLastShareResult
    // gives it once.
    Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
      .onResp(SendMessageToWX.Resp().apply { errCode = 0 })
    val result = "{errCode=0, errStr=null, success=true, cancelled=false}"
    assertEquals(listOf("WechatShareResult $result"), events())
    assertEquals(result, call(share::consumeLastShareResult).value.toString())
    assertNull(call(share::consumeLastShareResult).value)
  }

  private companion object {
    /** WeChat's public APK signing certificate, which the OpenSDK checks before it talks to WeChat. */
    const val WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
  }
}
