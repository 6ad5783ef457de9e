// Stand-in for React Native's ReactActivityDelegate: starts the host as React Native does when the
// activity starts (one context, every package's modules and view managers, display metrics, a
// plain root view for the main component); the JavaScript bundle does not run here.
package com.facebook.react;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.DisplayMetricsHolder;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactApplicationContext reactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  public void onCreate() {
    DisplayMetrics window = new DisplayMetrics();
    window.setTo(activity.getResources().getDisplayMetrics());
    DisplayMetricsHolder.setWindowDisplayMetrics(window);
    DisplayMetrics screen = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
    DisplayMetricsHolder.setScreenDisplayMetrics(screen);

    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    reactContext = new ReactApplicationContext(activity.getApplicationContext());
    reactContext.loadPackages(host.getPackageList());
    reactContext.onHostResume(activity);

    FrameLayout root = new FrameLayout(activity);
    root.setTag(getMainComponentName());
    activity.setContentView(root);
  }

  public void onResume() {
    if (reactContext != null) {
      reactContext.onHostResume(activity);
    }
  }

  public void onDestroy() {
    if (reactContext != null) {
      reactContext.destroy();
    }
  }
}
