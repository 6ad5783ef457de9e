// Stand-in for React Native's ViewManager: creates native views for a JavaScript component name.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext context);
}
