// Stand-in for React Native's ReactEditText: the EditText behind a text input, with its return key.
package com.facebook.react.views.textinput;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class ReactEditText extends EditText {
  public ReactEditText(Context context) {
    super(context);
  }

  public void setReturnKeyType(String returnKeyType) {
    setImeOptions("done".equals(returnKeyType) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_UNSPECIFIED);
  }
}
