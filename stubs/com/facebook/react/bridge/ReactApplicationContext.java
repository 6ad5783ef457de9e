// Stand-in for React Native's ReactApplicationContext: holds the host's native modules and view
// managers by name, the current activity while it lives, and a device event emitter that logs
// each event (tag RCTDeviceEventEmitter) with its name and payload in place of the JS bridge,
// handing the payload on as the bridge does.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final Map<String, ViewManager<?, ?>> viewManagers = new LinkedHashMap<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (eventName, data) -> Log.i("RCTDeviceEventEmitter", eventName + " " + Arguments.fromJavaArgs(new Object[] {data})[0]);
  private Activity currentActivity;
  private boolean active;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public void loadPackages(List<ReactPackage> packages) {
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(this)) {
        nativeModules.put(module.getName(), module);
      }
      if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
        ViewManagerOnDemandReactPackage onDemand = (ViewManagerOnDemandReactPackage) reactPackage;
        for (String name : onDemand.getViewManagerNames(this)) {
          viewManagers.put(name, onDemand.createViewManager(this, name));
        }
      } else {
        for (ViewManager<?, ?> manager : reactPackage.createViewManagers(this)) {
          viewManagers.put(manager.getName(), manager);
        }
      }
    }
    active = true;
    for (NativeModule module : nativeModules.values()) {
      module.initialize();
    }
  }

  /**
   * Only records the activity. React Native also calls onHostResume on every registered lifecycle
   * listener, which this stub never does.
   */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void destroy() {
    for (NativeModule module : nativeModules.values()) {
      module.onCatalystInstanceDestroy();
    }
    active = false;
    currentActivity = null;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    // This stub returns null for any JavaScript module other than the device event emitter, while
    // React Native returns a proxy for each registered JavaScript module.
    return jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class ? (T) emitter : null;
  }

  public Map<String, NativeModule> getNativeModules() {
    return nativeModules;
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Map<String, ViewManager<?, ?>> getViewManagers() {
    return viewManagers;
  }

  public ViewManager<?, ?> getViewManager(String name) {
    return viewManagers.get(name);
  }
}
