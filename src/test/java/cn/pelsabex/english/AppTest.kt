package cn.pelsabex.english

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun splashShowsThenOpensMainActivity() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    assertTrue(splash.findViewById<android.view.View>(android.R.id.content).let { it is android.view.ViewGroup })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    val next: Intent = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    assertTrue(splash.isFinishing)
  }
}
