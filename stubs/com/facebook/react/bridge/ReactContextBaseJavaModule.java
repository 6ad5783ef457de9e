// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  @Override
  public void initialize() {
  }

  @Override
  public void onCatalystInstanceDestroy() {
  }
}
