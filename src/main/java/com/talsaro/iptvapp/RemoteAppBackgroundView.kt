/*
 * Shows a remotely configured background image and opacity, keeping whatever drawable and alpha
 * the layout gave the view as a fallback. On attach the view captures that fallback once, applies
 * the values last cached in SharedPreferences, and then starts a network fetch. It fetches again
 * each time the window becomes visible. Fetches are throttled and skipped while one is already in
 * flight. A successful response is written to the same preferences and then applied on the UI
 * thread, so the cache and the view always go through aplicar the same way.
 */
package com.talsaro.iptvapp

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import coil.Coil
import coil.request.ImageRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException
import java.util.concurrent.TimeUnit

class RemoteAppBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        private const val PREFS = "nexplay_remote_ui"
        private const val KEY_URL = "background_url"
        private const val KEY_HOME_ALPHA = "home_alpha"
        private const val KEY_LOGIN_ALPHA = "login_alpha"
        /**
         * Minimum milliseconds between fetch attempts, counted from when the previous attempt
         * started.
         */
        private const val REFRESH_INTERVAL = 2500L

        /**
         * Lives in the companion, so every instance shares this one client and its connection
         * pool.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(7, TimeUnit.SECONDS)
            .build()
    }

    private var fallbackDrawable: Drawable? = null
    /**
     * Guards the capture so a later attach does not take a remote image already shown as the
     * fallback.
     */
    private var fallbackCaptured = false
    private var originalAlpha = 1f

    private var lastRefresh = 0L
    private var requestRunning = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (!fallbackCaptured) {
            fallbackCaptured = true
            // Copies through constantState and mutate so the fallback has its own state; drawables
            // without a constant state are kept as the same object.
            fallbackDrawable = drawable?.constantState?.newDrawable(resources)?.mutate()
                ?: drawable
            originalAlpha = alpha
        }

        // The cached config is applied first so the last known background shows at once, before
        // the network answers.
        cargarCache()
        actualizarDesdeSupabase()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Runs on every return to visible; the throttle in actualizarDesdeSupabase decides whether
        // a request really goes out.
        if (visibility == VISIBLE) {
            actualizarDesdeSupabase()
        }
    }

    private fun cargarCache() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val url = prefs.getString(KEY_URL, "").orEmpty()
        // These defaults match the ones used when the server omits a field: 0.62 for home and 1.0
        // for login.
        val homeAlpha = prefs.getFloat(KEY_HOME_ALPHA, 0.62f)
        val loginAlpha = prefs.getFloat(KEY_LOGIN_ALPHA, 1.0f)

        aplicar(
            url = url,
            homeAlpha = homeAlpha,
            loginAlpha = loginAlpha
        )
    }

    private fun actualizarDesdeSupabase() {
        val now = System.currentTimeMillis()

        if (requestRunning) return
        // Example: with lastRefresh 10000, a call at 11500 is skipped (1500 < 2500), and a call at
        // 12600 goes ahead.
        if (now - lastRefresh < REFRESH_INTERVAL) return

        // Trailing slashes are removed so the path appended below starts with exactly one slash.
        val baseUrl = System.getProperty("remote_ui.url", "https://remote-ui.example")
            .trim()
            .trimEnd('/')

        val apiKey = "YOUR_SUPABASE_PUBLISHABLE_KEY".trim()

        // Returning here leaves lastRefresh unchanged, so the next call tries again right away.
        if (baseUrl.isBlank() || apiKey.isBlank()) return

        // Set before sending, so failed attempts are throttled too.
        lastRefresh = now
        requestRunning = true

        // Asks for the three fields of row id 1, at most one row; the reply is parsed as a JSON
        // array.
        val url =
            "$baseUrl/rest/v1/app_ui_config" +
                "?select=background_url,home_alpha,login_alpha" +
                "&id=eq.1" +
                "&limit=1"

        val request = Request.Builder()
            .url(url)
            .get()
            .header("apikey", apiKey)
            .header("Accept", "application/json")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                requestRunning = false
            }

            override fun onResponse(call: Call, response: Response) {
                // Cleared before the body is read, so a parse error cannot leave later fetches
                // blocked.
                requestRunning = false

                response.use { resp ->
                    if (!resp.isSuccessful) return

                    val raw = resp.body?.string().orEmpty()

                    try {
                        val array = JSONArray(raw)
                        // An empty result leaves both the cache and the view as they are.
                        if (array.length() == 0) return

                        val item = array.getJSONObject(0)

                        // A missing field gives an empty URL, which is cached and makes aplicar
                        // restore the fallback.
                        val url = item.optString("background_url", "")
                            .trim()

                        // Clamped to 0.15–1, so 0.05 becomes 0.15 and 1.3 becomes 1.0; a missing
                        // value gives 0.62.
                        val homeAlpha = item.optDouble("home_alpha", 0.62)
                            .toFloat()
                            .coerceIn(0.15f, 1f)

                        val loginAlpha = item.optDouble("login_alpha", 1.0)
                            .toFloat()
                            .coerceIn(0.15f, 1f)

                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putString(KEY_URL, url)
                            .putFloat(KEY_HOME_ALPHA, homeAlpha)
                            .putFloat(KEY_LOGIN_ALPHA, loginAlpha)
                            .apply()

                        // The callback runs off the main thread, so the view is only touched
                        // inside post.
                        post {
                            aplicar(
                                url = url,
                                homeAlpha = homeAlpha,
                                loginAlpha = loginAlpha
                            )
                        }

                    } catch (_: Exception) {
                    }
                }
            }
        })
    }

    private fun aplicar(
        url: String,
        homeAlpha: Float,
        loginAlpha: Float
    ) {
        // The tag is matched without regard to case: "Home" picks homeAlpha, and a view with no
        // tag keeps the alpha captured at first attach.
        val finalAlpha = when (
            tag?.toString()
                ?.lowercase()
        ) {
            "home" -> homeAlpha
            "login" -> loginAlpha
            else -> originalAlpha
        }

        alpha = finalAlpha

        // A blank URL restores the fallback, with the alpha above still applied.
        if (url.isBlank()) {
            setImageDrawable(fallbackDrawable)
            return
        }

        val request = ImageRequest.Builder(context)
            .data(url)
            .target(this)
            .crossfade(true)
            .apply {
                // The fallback is shown while loading and if the load fails.
                fallbackDrawable?.let { fallback ->
                    placeholder(fallback)
                    error(fallback)
                }
            }
            .build()

        // The load is asynchronous; since this view is the target, the image loader sets the
        // drawable when the load finishes.
        Coil.imageLoader(context).enqueue(request)
    }
}
