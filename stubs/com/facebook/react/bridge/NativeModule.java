// Stand-in for React Native's NativeModule: a module that JavaScript reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void onCatalystInstanceDestroy();
}
