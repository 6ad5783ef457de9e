// Stand-in for React Native's DisplayMetricsHolder: the window and screen metrics layout uses.
package com.facebook.react.uimanager;

import android.util.DisplayMetrics;

/**
 * Holds window and screen metrics statically; getters return null until set.
 */
public class DisplayMetricsHolder {
  private static DisplayMetrics windowDisplayMetrics;
  private static DisplayMetrics screenDisplayMetrics;

  public static DisplayMetrics getWindowDisplayMetrics() {
    return windowDisplayMetrics;
  }

  public static void setWindowDisplayMetrics(DisplayMetrics displayMetrics) {
    windowDisplayMetrics = displayMetrics;
  }

  public static DisplayMetrics getScreenDisplayMetrics() {
    return screenDisplayMetrics;
  }

  public static void setScreenDisplayMetrics(DisplayMetrics displayMetrics) {
    screenDisplayMetrics = displayMetrics;
  }
}
