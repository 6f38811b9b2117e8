/*
 * Shows a full-screen splash while the logo fades and scales in, then opens LoginActivity and
 * closes itself. A main-thread Handler runs the opening runnable 750 ms after onCreate. onDestroy
 * cancels that runnable, and the runnable also checks the finishing and destroyed state, so
 * leaving the splash early does not launch login.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    private val openAppRunnable = Runnable {
        // Covers the case where the activity is finishing but onDestroy has not yet removed this
        // callback.
        if (isFinishing || isDestroyed) return@Runnable

        startActivity(Intent(this, LoginActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides the status and navigation bars and lays content out behind them; sticky immersive
        // mode lets bars that are swiped in hide again by themselves.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        setContentView(R.layout.activity_splash)

        val splashLogo = findViewById<View>(R.id.splashLogo)

        // Starts transparent at 96% size so the 350 ms animation grows the logo to full size while
        // fading it in.
        splashLogo.alpha = 0f
        splashLogo.scaleX = 0.96f
        splashLogo.scaleY = 0.96f

        splashLogo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(350)
            .start()

        // The 750 ms delay keeps the logo fully shown for about 400 ms after its 350 ms animation
        // ends.
        handler.postDelayed(openAppRunnable, 750)
    }

    override fun onDestroy() {
        // Removing the pending runnable stops a destroyed activity from starting LoginActivity
        // later.
        handler.removeCallbacks(openAppRunnable)
        super.onDestroy()
    }
}
