/*
 * Supplies React Native text input views as EnglishWorldReactEditText, set up as single-line
 * fields with a done return key that wrap their content.
 */
package cn.pelsabex.english

import android.text.InputType
import android.view.ViewGroup
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.textinput.ReactEditText
import com.facebook.react.views.textinput.ReactTextInputManager

@ReactModule(name = "AndroidTextInput")
class EnglishWorldTextInputManager : ReactTextInputManager() {
  override fun createViewInstance(context: ThemedReactContext): ReactEditText {
    return EnglishWorldReactEditText(context).apply {
      // Clears only the multi-line bit: TYPE_CLASS_TEXT combined with the multi-line flag becomes
      // plain TYPE_CLASS_TEXT, and other flags are kept.
      inputType = inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE.inv()
      setReturnKeyType("done")
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      )
    }
  }
}
