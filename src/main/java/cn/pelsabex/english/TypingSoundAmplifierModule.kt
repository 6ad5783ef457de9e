/*
 * Native module registered as "TypingSoundAmplifier" by LessonKeyboardBridgePackage, so the
 * JavaScript side finds it by name.
 */
package cn.pelsabex.english

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class TypingSoundAmplifierModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {
  override fun getName(): String = "TypingSoundAmplifier"
}
