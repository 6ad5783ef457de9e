/*
 * Sends keyboard input from React Native text inputs tagged with a shortcut native ID to
 * LessonKeyboardBridgeModule before normal editing sees it. Hardware keys arrive through
 * dispatchKeyEvent, and IME traffic arrives through the wrapped InputConnection. On both paths
 * updateModifierState runs first, then the bridge may consume the key. Settings capture inputs
 * also hand committed and composing text to the bridge. When the bridge consumes input, the field
 * reports success and never receives the text or key.
 */
package cn.pelsabex.english

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import com.facebook.react.views.textinput.ReactEditText

class EnglishWorldReactEditText(context: Context) : ReactEditText(context) {
  private fun isLessonShortcutInput(): Boolean {
    // The settings capture ID begins with the lesson ID, so a settings capture input also passes
    // this check.
    return nativeIdTag()?.startsWith(LESSON_SHORTCUT_INPUT_NATIVE_ID) == true
  }

  private fun isSettingsShortcutCaptureInput(): Boolean {
    return nativeIdTag()?.startsWith(SETTINGS_SHORTCUT_CAPTURE_NATIVE_ID) == true
  }

  private fun nativeIdTag(): String? {
    return getTag(com.facebook.react.R.id.view_tag_native_id) as? String
  }

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    // A null from super, meaning there is no editable connection, is returned unwrapped.
    val connection = super.onCreateInputConnection(outAttrs) ?: return null
    return EnglishWorldInputConnection(connection)
  }

  /**
   * Created with mutable set to false, so its target stays fixed. Each override returns true
   * without forwarding when the bridge consumes the input.
   */
  private inner class EnglishWorldInputConnection(
    target: InputConnection,
  ) : InputConnectionWrapper(target, false) {
    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
      if (
        isSettingsShortcutCaptureInput() &&
        LessonKeyboardBridgeModule.consumeFocusedInputShortcutText(text, true)
      ) {
        return true
      }

      return super.commitText(text, newCursorPosition)
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
      if (
        isSettingsShortcutCaptureInput() &&
        LessonKeyboardBridgeModule.consumeFocusedInputShortcutText(text, true)
      ) {
        return true
      }

      return super.setComposingText(text, newCursorPosition)
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
      LessonKeyboardBridgeModule.updateModifierState(event)
      // Any lesson shortcut input may consume IME key events, and the flag tells the bridge
      // whether this is the settings capture variant.
      if (
        isLessonShortcutInput() &&
        LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(
          event,
          isSettingsShortcutCaptureInput()
        )
      ) {
        return true
      }

      return super.sendKeyEvent(event)
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    LessonKeyboardBridgeModule.updateModifierState(event)
    val isSettingsCapture = isSettingsShortcutCaptureInput()
    if (isLessonShortcutInput() && LessonKeyboardBridgeModule.consumeFocusedInputShortcutEvent(event, isSettingsCapture)) {
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  companion object {
    const val LESSON_SHORTCUT_INPUT_NATIVE_ID = "ew-learn-shortcut-input"
    const val SETTINGS_SHORTCUT_CAPTURE_NATIVE_ID = "ew-learn-shortcut-input-settings-capture"
  }
}
