/*
 * Registers the app's four native modules and the custom text input view manager with React
 * Native, supporting both eager listing and on-demand creation by name.
 */
package cn.pelsabex.english

import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LessonKeyboardBridgePackage : ReactPackage, ViewManagerOnDemandReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      LessonKeyboardBridgeModule(reactContext),
      SpeakNativePcmCaptureModule(reactContext),
      TypingSoundAmplifierModule(reactContext),
      WalkmanBackgroundAudioModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(EnglishWorldTextInputManager())

  override fun getViewManagerNames(reactContext: ReactApplicationContext): Collection<String> = listOf("AndroidTextInput")

  override fun createViewManager(reactContext: ReactApplicationContext, viewManagerName: String): ViewManager<*, *>? {
    // Each call builds a new manager, and any other name yields null.
    return when (viewManagerName) {
      "AndroidTextInput" -> EnglishWorldTextInputManager()
      else -> null
    }
  }
}
