// Stand-in for React Native's DefaultNewArchitectureEntryPoint: Fabric is off without native code.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = false;
}
