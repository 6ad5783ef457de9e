// Stand-in for React Native's ReactNativeHost: lists the application's packages.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();

  List<ReactPackage> getPackageList() {
    return getPackages();
  }
}
