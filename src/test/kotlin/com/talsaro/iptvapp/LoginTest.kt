package com.talsaro.iptvapp

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @get:Rule
    val standIns = StandIns()

    private val device = TvDevice()
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())

    private fun loginScreen(): LoginActivity {
        device.launch()
        return device.waitUntil(what = "login") { device.current is LoginActivity } as LoginActivity
    }

    private fun logIn(username: String, password: String) {
        device.type("editUsername", username)
        device.type("editPassword", password)
        device.click("btnLogin")
    }

    private fun status() = device.view<TextView>("txtLoginStatus").text.toString()

    @Test
    fun rightPasswordOpensHomeAndSavesTheSession() {
        loginScreen()
        // The username is typed with spaces around it; the screen, the saved session and
        // XtreamConfig all hold it trimmed.
        logIn(" demo ", "demo123")
        device.waitUntil(what = "home") { device.current is MainActivity }

        assertEquals("Cuenta · demo", device.view<TextView>("txtUsername").text.toString())
        assertEquals("demo", session.getUsername())
        assertEquals("demo", XtreamConfig.USERNAME)
    }

    @Test
    fun passwordFieldSubmitsWithTheKeyboardsDoneKey() {
        loginScreen()
        device.type("editUsername", "maria.lopez")
        device.type("editPassword", "Clave2024")
        // Fires the Done action on the field directly, as the keyboard would.
        device.view<EditText>("editPassword").onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        device.waitUntil(what = "home") { device.current is MainActivity }
    }

    @Test
    fun emptyFieldsAskForThemWithoutCallingTheServer() {
        loginScreen()
        // Each message is checked at once without waiting, because blank fields are rejected
        // before any request.
        logIn("", "demo123")
        assertEquals("Ingresa tu usuario.", status())
        logIn("demo", "  ")
        assertEquals("Ingresa tu contraseña.", status())
        assertTrue(device.current is LoginActivity)
    }

    @Test
    fun refusedAccountsStayOnTheForm() {
        loginScreen()
        for ((user, password) in listOf(
            "demo" to "wrong", "vencido" to "vencido123", "bloqueado" to "bloqueado123", "suspendido" to "suspendido123"
        )) {
            // Clears the status first, so each wait sees this account's refusal and not the one
            // before.
            device.view<TextView>("txtLoginStatus").text = ""
            logIn(user, password)
            device.waitUntil(what = "refusal of $user") { status() == "Usuario o contraseña incorrectos." }
            assertTrue(device.current is LoginActivity)
        }
        // None of the four refused accounts left a saved session behind.
        assertFalse(session.hasSession())
    }

    @Test
    fun serverDownAndServerErrorGiveTheirMessages() {
        loginScreen()
        // Not the IPTV server: it answers 404 to player_api.php.
        System.setProperty("xtream.server", standIns.supabase.url)
        logIn("demo", "demo123")
        device.waitUntil(what = "HTTP error") { status() == "Error de conexión con el servidor." }

        // With both servers stopped the connection itself fails, which gives a different message
        // from the HTTP error above.
        standIns.xtream.stop()
        standIns.supabase.stop()
        logIn("demo", "demo123")
        device.waitUntil(what = "no server") { status() == "No se pudo conectar con el servidor." }
        assertTrue(device.current is LoginActivity)
        assertFalse(session.hasSession())
    }

    @Test
    fun savedSessionOpensHomeWithoutTheForm() {
        // With a saved session, homeOf reaches home, and XtreamConfig already holds the saved
        // account.
        standIns.homeOf(device)
        assertEquals("demo", XtreamConfig.USERNAME)
        assertEquals("Cuenta · demo", device.view<TextView>("txtUsername").text.toString())
    }
}
