// Stand-in for React Native's ReactTextInputManager: the "AndroidTextInput" view manager.
package com.facebook.react.views.textinput;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

/**
 * Gives unconfigured ReactEditText views, unlike React Native's manager.
 */
public class ReactTextInputManager extends ViewManager<ReactEditText, Object> {
  @Override
  public String getName() {
    return "AndroidTextInput";
  }

  @Override
  public ReactEditText createViewInstance(ThemedReactContext context) {
    return new ReactEditText(context);
  }
}
