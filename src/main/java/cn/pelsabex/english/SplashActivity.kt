/*
 * Shows the splash layout, then after 2000 ms on the main thread opens MainActivity and finishes,
 * so going back skips the splash.
 */
package cn.pelsabex.english

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 2000)
    }

    override fun onDestroy() {
        // Leaving the splash before the delay ends must not open the main screen afterwards.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
