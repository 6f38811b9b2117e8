/*
 * Checks that the splash stays up until 750 ms and then gives way to the login form with its
 * fields.
 */
package com.talsaro.iptvapp

import android.os.SystemClock
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.view.View
import androidx.core.widget.NestedScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun splashOpensTheLoginFormAfter750ms() {
        val device = TvDevice()
        // Taken before launch, so the splash's timer starts at or after this point.
        val start = SystemClock.uptimeMillis()
        val splash = device.launch()
        assertTrue(splash is SplashActivity)

        // The splash was created after start, so it must still show 749 ms after start.
        ShadowLooper.idleMainLooper(start + 749 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        device.pump()
        assertTrue("still on the splash before 750 ms", device.current is SplashActivity)

        // 600 ms more passes the 750 ms mark. The splash must then be finishing, and the login
        // form must show its fields, its button text and a hidden progress bar.
        device.pump(600)
        assertTrue(device.current is LoginActivity)
        assertTrue(splash.isFinishing)
        device.view<NestedScrollView>("loginScroll")
        device.view<EditText>("editUsername")
        device.view<EditText>("editPassword")
        // The label is trimmed and upper-cased, so case and padding in the layout don't matter.
        assertEquals("ENTRAR", device.view<TextView>("btnLogin").text.toString().trim().uppercase())
        assertEquals(View.GONE, device.view<ProgressBar>("progressLogin").visibility)
        device.view<TextView>("txtLoginStatus")
    }
}
