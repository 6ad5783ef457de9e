// Stand-in for React Native's ThemedReactContext: the React context seen through a themed Context.
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.bridge.ReactApplicationContext;

public class ThemedReactContext extends ContextWrapper {
  private final ReactApplicationContext reactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
