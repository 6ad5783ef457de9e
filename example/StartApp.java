// Starts the app in Robolectric as the device would: the manifest's MAIN/LAUNCHER intent, the
// splash's 2000 ms on the main looper, then prints what shows and what the host created. A
// hardware key press plays the user's part, so the emitted events show as well.
// Run with: mvn -B -q test -Pstart
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import cn.pelsabex.english.MainActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("cn.pelsabex.english");
    Activity splash = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    System.out.println("Showing: " + splash.getClass().getSimpleName());

    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    System.out.println("Splash finished: " + splash.isFinishing());
    ViewGroup content = main.findViewById(android.R.id.content);
    System.out.println("Showing: " + main.getClass().getSimpleName() + " with root \"" + content.getChildAt(0).getTag() + "\"");

    ReactApplicationContext context = main.getReactActivityDelegate().getCurrentReactContext();
    System.out.println("Native modules: " + context.getNativeModules().keySet());
    System.out.println("View managers: " + context.getViewManagers().keySet());

    main.dispatchKeyEvent(new KeyEvent(1, 1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0));
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RCTDeviceEventEmitter")) {
      System.out.println("Event: " + item.msg);
    }
  }
}
