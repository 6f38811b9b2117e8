/*
 * Shows a login form for an Xtream-style server, or skips it when a saved session exists. A stored
 * session is loaded into XtreamConfig, the live TV prefetch starts, and MainActivity opens.
 * Otherwise, submitting the form sends the trimmed username and password as query parameters to
 * player_api.php on XtreamConfig.SERVER. An accepted user_info reply saves the session, sets the
 * credentials, prefetches and opens home. Keyboard inset state is kept in two fields and used to
 * slide the panel up so the password field stays visible.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    /**
     * One client is kept for the activity, so every login attempt reuses its connection pool.
     */
    private val client = OkHttpClient.Builder().build()

    private lateinit var loginRoot: View
    private lateinit var loginScroll: NestedScrollView
    private lateinit var loginPanel: View
    private lateinit var editUsername: EditText
    private lateinit var editPassword: EditText
    private lateinit var btnLogin: TextView
    private lateinit var progressLogin: ProgressBar
    private lateinit var txtLoginStatus: TextView

    /**
     * Both fields are written only by the insets listener and read by ajustarPanelAlTeclado, which
     * always runs posted on the main thread.
     */
    private var imeVisible = false
    private var imeBottom = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionManager = SessionManager(this)
        // This path returns before setContentView, so the lateinit views stay uninitialized, and
        // anything touching them here would throw.
        if (sessionManager.hasSession()) {
            sessionManager.loadIntoXtreamConfig()
            LiveTvPreloadCache.prefetch()
            abrirHome()
            return
        }

        setContentView(R.layout.activity_login)
        loginRoot = findViewById(R.id.loginRoot)
        loginScroll = findViewById(R.id.loginScroll)
        loginPanel = findViewById(R.id.loginPanel)
        editUsername = findViewById(R.id.editUsername)
        editPassword = findViewById(R.id.editPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progressLogin = findViewById(R.id.progressLogin)
        txtLoginStatus = findViewById(R.id.txtLoginStatus)

        configurarAjusteTeclado()

        btnLogin.setOnClickListener { iniciarSesion() }

        editPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                iniciarSesion()
                true
            } else {
                false
            }
        }

        // Posting defers the focus request until the view is attached and laid out.
        editUsername.post { editUsername.requestFocus() }
    }

    private fun configurarAjusteTeclado() {
        // The insets are returned unchanged so child views still receive them. The adjustment is
        // posted so it measures the layout after the new insets apply.
        ViewCompat.setOnApplyWindowInsetsListener(loginRoot) { _, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            imeBottom = imeInsets.bottom
            loginRoot.post { ajustarPanelAlTeclado() }
            insets
        }

        editUsername.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && imeVisible) {
                // While the keyboard is shown, a focus change reruns the adjustment after 100 ms
                // instead of waiting for a new insets event.
                loginRoot.postDelayed({ ajustarPanelAlTeclado() }, 100)
            }
        }

        editPassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && imeVisible) {
                loginRoot.postDelayed({ ajustarPanelAlTeclado() }, 100)
            }
        }

        // This forces an initial insets dispatch so imeVisible and imeBottom are filled before the
        // first keyboard change.
        ViewCompat.requestApplyInsets(loginRoot)
    }

    private fun ajustarPanelAlTeclado() {
        // When the keyboard is hidden, the panel slides back to its resting place, and only then
        // is the scroll view returned to the top.
        if (!imeVisible) {
            loginPanel.animate().cancel()
            loginPanel.animate()
                .translationY(0f)
                .setDuration(180)
                .withEndAction {
                    loginScroll.post { loginScroll.smoothScrollTo(0, 0) }
                }
                .start()
            return
        }

        // The keyboard counts as visible but reports no bottom inset, so a fixed 80dp lift is
        // used, and only while one of the fields has focus.
        if (imeBottom <= 0) {
            if (editUsername.hasFocus() || editPassword.hasFocus()) {
                loginPanel.animate().cancel()
                loginPanel.animate()
                    .translationY(-dpToPx(80).toFloat())
                    .setDuration(160)
                    .start()
            }
            return
        }

        // Lift the panel just enough to keep the password field above the keyboard, capped at 120dp
        val editPasswordRect = Rect()
        editPassword.getGlobalVisibleRect(editPasswordRect)
        val location = IntArray(2)
        loginRoot.getLocationOnScreen(location)
        // For example, with the root at screen y 0, height 1080, imeBottom 400 and density 2: 1080
        // - 400 - 44 = 636 px of usable bottom.
        val contentVisibleBottom = location[1] + loginRoot.height - imeBottom - dpToPx(22)
        // translationY is negative while lifted, so subtracting it undoes the lift. A visible
        // bottom of 600 at translationY -40 gives 640.
        val passwordBottomInFlow = editPasswordRect.bottom - loginPanel.translationY.toInt()
        val overlap = passwordBottomInFlow - contentVisibleBottom
        // Continuing the example, an overlap of 640 - 636 = 4 becomes 4 + 16 = 20 px. Any result
        // is capped at 240 px at density 2.
        val desiredOffset = if (overlap > 0) {
            (overlap + dpToPx(8)).coerceAtMost(dpToPx(120))
        } else {
            0
        }

        // Cancelling first stops an unfinished animation from competing with the new target.
        loginPanel.animate().cancel()
        loginPanel.animate()
            .translationY(-desiredOffset.toFloat())
            .setDuration(160)
            .start()
    }

    private fun dpToPx(dp: Int): Int {
        // The product is truncated toward zero, so 1.5 density with 1dp gives 1 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun iniciarSesion() {
        val username = editUsername.text.toString().trim()
        // The password is trimmed as well, so leading and trailing spaces are never sent.
        val password = editPassword.text.toString().trim()

        if (username.isBlank()) {
            mostrarMensaje("Ingresa tu usuario.")
            editUsername.requestFocus()
            return
        }

        if (password.isBlank()) {
            mostrarMensaje("Ingresa tu contraseña.")
            editPassword.requestFocus()
            return
        }

        mostrarCargando(true)
        txtLoginStatus.text = "Verificando cuenta..."

        // The builder percent-encodes both values. toHttpUrl throws if SERVER is not a valid http
        // or https URL.
        val url = "${XtreamConfig.SERVER}/player_api.php"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "NexPlayTV/1.0 AndroidTV")
            .get()
            .build()

        // OkHttp runs these callbacks on a background thread, which is why every view change
        // inside them goes through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    mostrarCargando(false)
                    mostrarMensaje("No se pudo conectar con el servidor.")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path, including the early ones.
                response.use {
                    val body = try {
                        response.body?.string().orEmpty()
                    } catch (e: IOException) {
                        // A failed body read is reported like a connection failure, and the return
                        // leaves onResponse.
                        onFailure(call, e)
                        return
                    }
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            mostrarCargando(false)
                            mostrarMensaje("Error de conexión con el servidor.")
                        }
                        return
                    }

                    // The session is saved and the credentials are set before home opens. The
                    // loading state is left on because the activity finishes.
                    if (validarRespuesta(body)) {
                        sessionManager.saveSession(username, password)
                        XtreamConfig.setCredentials(username, password)
                        LiveTvPreloadCache.prefetch()
                        runOnUiThread {
                            txtLoginStatus.text = "Cuenta verificada."
                            abrirHome()
                        }
                    } else {
                        runOnUiThread {
                            mostrarCargando(false)
                            mostrarMensaje("Usuario o contraseña incorrectos.")
                        }
                    }
                }
            }
        })
    }

    private fun validarRespuesta(body: String): Boolean {
        return try {
            // A non-JSON body throws, and the catch below turns that into false. A missing
            // user_info object also yields false.
            val userInfo = JSONObject(body).optJSONObject("user_info") ?: return false
            val auth = userInfo.optInt("auth", 0)
            val status = userInfo.optString("status", "")
            // Acceptance needs auth equal to 1, and the status must not be one of the three listed
            // values, ignoring case. An empty or other status, such as Active, passes.
            auth == 1 &&
                !status.equals("Banned", ignoreCase = true) &&
                !status.equals("Disabled", ignoreCase = true) &&
                !status.equals("Expired", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Disabling the button and both fields blocks a second submission, including the password IME
     * action, while a request is pending.
     */
    private fun mostrarCargando(cargando: Boolean) {
        progressLogin.visibility = if (cargando) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !cargando
        editUsername.isEnabled = !cargando
        editPassword.isEnabled = !cargando
    }

    private fun mostrarMensaje(mensaje: String) {
        txtLoginStatus.text = mensaje
    }

    private fun abrirHome() {
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this activity from the back stack, so Back from home does not
        // return to the login form.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
