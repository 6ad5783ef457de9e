/*
 * Hosts the React Native root component and keeps text at a fixed size. Font scale is pinned to
 * 1.0, font weight adjustment to 0 and scaledDensity to density when the base context is attached,
 * on override and configuration changes, and in React's DisplayMetricsHolder on resume. Every key
 * event passes through dispatchKeyEvent, which updates the bridge's modifier state and lets
 * focused shortcut inputs consume the key. It then forwards selected keys to JavaScript and
 * swallows Enter unless an enabled, focusable EditText has focus.
 */
package cn.pelsabex.english

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.uimanager.DisplayMetricsHolder
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  private fun fixedFontConfiguration(base: Configuration): Configuration =
    Configuration(base).apply {
      fontScale = 1.0f
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        fontWeightAdjustment = 0
      }
    }

  override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
    val configuration = overrideConfiguration ?: resources.configuration
    super.applyOverrideConfiguration(fixedFontConfiguration(configuration))
  }

  override fun attachBaseContext(newBase: Context) {
    val configuration = newBase.resources.configuration
    val context = newBase.createConfigurationContext(fixedFontConfiguration(configuration))
    context.resources.displayMetrics.apply {
      // With scaledDensity equal to density, sp and dp match: at density 2.75 a 14sp text is
      // 38.5px whatever the system font size.
      scaledDensity = density
    }
    super.attachBaseContext(context)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passing null means no saved instance state is restored into the activity.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled,
          ){})

  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // On API 30 and below the task goes to the background instead of finishing.
      // moveTaskToBack(false) returns false when this activity is not the task root, and then the
      // default back handling runs.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val isEnterKey = event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    val focusedNativeId = getFocusedNativeId()

    // Called before consumption is checked, so the modifier state is refreshed even for keys
    // consumed below.
    LessonKeyboardBridgeModule.updateModifierState(event)

    if (shouldConsumeFocusedInputShortcut(event, focusedNativeId)) {
      return true
    }

    if (LessonKeyboardBridgeModule.shouldEmitHardwareKeyEvent(event, focusedNativeId)) {
      LessonKeyboardBridgeModule.emitHardwareKeyEvent(event)
    }

    // Both down and up Enter events are swallowed, including when nothing has focus.
    if (isEnterKey && shouldBlockDefaultEnterAction()) {
      return true
    }

    return super.dispatchKeyEvent(event)
  }

  private fun shouldBlockDefaultEnterAction(): Boolean {
    val currentFocus = currentFocus ?: return true

    if (currentFocus is EditText && currentFocus.isEnabled && currentFocus.isFocusable) {
      return false
    }

    return true
  }

  private fun getFocusedNativeId(): String? {
    val editText = currentFocus as? EditText ?: return null
    return editText.getTag(com.facebook.react.R.id.view_tag_native_id) as? String
  }

  private fun shouldConsumeFocusedInputShortcut(event: KeyEvent, nativeId: String?): Boolean {
    // These literals equal the EnglishWorldReactEditText constants. A settings capture ID also
    // starts with the lesson prefix, so it passes here and the second test tells the two apart.
    if (nativeId == null || !nativeId.startsWith("ew-learn-shortcut-input")) {
      return false
    }

    return LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(
      event,
      nativeId.startsWith("ew-learn-shortcut-input-settings-capture")
    )
  }

  override fun onResume() {
    super.onResume()

    // Exceptions while reading or writing the shared metrics are ignored, so resume carries on.
    try {
      val windowDisplayMetrics = DisplayMetricsHolder.getWindowDisplayMetrics()
      if (windowDisplayMetrics.scaledDensity != windowDisplayMetrics.density) {
        windowDisplayMetrics.scaledDensity = windowDisplayMetrics.density
        DisplayMetricsHolder.setWindowDisplayMetrics(windowDisplayMetrics)
      }

      val screenDisplayMetrics = DisplayMetricsHolder.getScreenDisplayMetrics()
      if (screenDisplayMetrics.scaledDensity != screenDisplayMetrics.density) {
        screenDisplayMetrics.scaledDensity = screenDisplayMetrics.density
        DisplayMetricsHolder.setScreenDisplayMetrics(screenDisplayMetrics)
      }
    } catch (_: Exception) {
      // 忽略读取或更新显示度量时的异常
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // A system font size change is cancelled before it reaches the framework, and scaledDensity is
    // reset afterwards.
    super.onConfigurationChanged(fixedFontConfiguration(newConfig))
    resources.displayMetrics.apply {
      scaledDensity = density
    }
  }
}
