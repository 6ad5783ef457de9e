// Stand-in for AndroidX AppCompat's AppCompatActivity: a plain Activity (the AppCompat AAR chain
// and its resources would outgrow its one caller, SplashActivity).
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
