/*
 * Native module registered as "WalkmanBackgroundAudio" by LessonKeyboardBridgePackage, so the
 * JavaScript side finds it by name.
 */
package cn.pelsabex.english

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class WalkmanBackgroundAudioModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {
  override fun getName(): String = "WalkmanBackgroundAudio"
}
