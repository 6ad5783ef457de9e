// Stand-in for Expo's ReactActivityDelegateWrapper: forwards to the delegate it wraps.
package expo.modules;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Forwards calls to the wrapped delegate, ignoring isNewArchitectureEnabled; Expo's also runs
 * lifecycle listeners.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override
  public String getMainComponentName() {
    return delegate.getMainComponentName();
  }

  @Override
  public ReactApplicationContext getCurrentReactContext() {
    return delegate.getCurrentReactContext();
  }

  @Override
  public void onCreate() {
    delegate.onCreate();
  }

  @Override
  public void onResume() {
    delegate.onResume();
  }

  @Override
  public void onDestroy() {
    delegate.onDestroy();
  }
}
