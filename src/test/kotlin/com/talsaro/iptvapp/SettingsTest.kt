/*
 * Checks the settings screens: each row opens its screen, and the tests walk through the parental
 * PIN flows. They also check protected and hidden sections as live TV and search show them,
 * locking again, and the playback engine choice. PIN dialogs are answered through enterPin, which
 * types the PIN and confirms, and several flows need two or three PINs in a row.
 * ParentalControlManager is read directly to confirm what the screens stored.
 */
package com.talsaro.iptvapp

import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val standIns = StandIns()

    private val device = TvDevice()

    /**
     * The PIN dialog must hold exactly one EditText, or single fails.
     */
    private fun pinField() = device.allViews(device.dialog()!!.window!!.decorView).filterIsInstance<EditText>().single()

    private fun settings() {
        standIns.homeOf(device)
        device.click("btnSettings")
        assertTrue(device.current is SettingsActivity)
    }

    private fun parental() {
        settings()
        device.click("rowParentalSettings")
        // The test waits for the section rows and expects four.
        device.waitUntil(what = "sections") { device.view<LinearLayout>("sectionsContainer").childCount == 4 }
    }

    private fun enterPin(pin: String) {
        device.dialogType(pin)
        device.dialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun eachRowOpensItsScreenAndAboutShowsTheVersion() {
        settings()
        assertEquals("NEXPLAY TV · versión 1.1", device.text("txtSettingsVersion"))
        // Each row must open its own activity class. Back must return to settings before the next
        // row.
        for ((row, screen) in listOf(
            "rowParentalSettings" to ParentalControlSettingsActivity::class, "rowPlayerSettings" to PlayerSettingsActivity::class,
            "rowMultiViewSettings" to MultiViewSettingsActivity::class, "rowGeneralSettings" to GeneralSettingsActivity::class,
            "rowAboutSettings" to AboutActivity::class
        )) {
            device.click(row)
            assertEquals(screen, device.current::class)
            // About shows the version from BuildConfig.
            if (screen == AboutActivity::class) assertEquals("NEXPLAY TV · versión ${BuildConfig.VERSION_NAME}", device.text("txtAboutVersion"))
            device.back()
        }
    }

    @Test
    fun turningOnAsksForANewPinTwiceAndTurningOffForThePin() {
        parental()
        device.click("rowParental")
        // A two-digit PIN is refused with an error. Two differing entries end with a toast and
        // leave parental control off.
        enterPin("12")
        assertEquals("Usa exactamente 4 dígitos", pinField().error.toString())
        enterPin("1234")
        enterPin("4321")
        assertEquals("Los PIN no coinciden", ShadowToast.getTextOfLatestToast())
        assertFalse(ParentalControlManager.isEnabled(device.current))

        // Matching entries save the PIN and turn control on. Turning it off needs the PIN, and a
        // wrong PIN shows an error.
        device.click("rowParental")
        enterPin("1234")
        enterPin("1234")
        assertEquals("PIN guardado", ShadowToast.getTextOfLatestToast())
        assertEquals("Control parental\nACTIVADO", device.text("rowParental"))

        device.click("rowParental")
        enterPin("9999")
        assertEquals("PIN incorrecto", pinField().error.toString())
        enterPin("1234")
        assertEquals("Control parental\nDESACTIVADO", device.text("rowParental"))
    }

    @Test
    fun changingThePinAsksForTheCurrentOne() {
        parental()
        // The first change sets a PIN without asking for a current one. After reopening, the
        // current PIN 1234 is asked for, then the new PIN twice.
        device.click("rowPin")
        enterPin("1234")
        enterPin("1234")
        device.back()
        device.click("rowParentalSettings")
        device.click("rowPin")
        enterPin("1234")
        enterPin("5678")
        enterPin("5678")
        assertTrue(ParentalControlManager.verifyPin(device.current, "5678"))
    }

    @Test
    fun protectedAndHiddenSectionsTakeEffectInLiveTvAndSearch() {
        parental()
        // Child 3 is the fourth section. Protecting it is refused until parental control is on,
        // and after that its row ends with PROTEGIDA.
        val adults = device.view<LinearLayout>("sectionsContainer").getChildAt(3)
        adults.performClick()
        assertEquals("Activa primero el control parental", ShadowToast.getTextOfLatestToast())
        device.click("rowParental")
        enterPin("1234")
        enterPin("1234")
        adults.performClick()
        device.pump()
        assertTrue((adults as TextView).text.toString(), adults.text.endsWith("PROTEGIDA"))

        device.back()
        device.back()
        device.click("cardLive")
        // Four sections show, and choosing the protected one opens the PIN dialog.
        device.waitUntil(what = "sections") { device.texts("recyclerLiveSections").size == 4 }
        device.item("recyclerLiveSections", 3)
        assertTrue("a protected section asks for the PIN", device.dialog() != null)
        device.back()

        device.click("btnSearchLiveChannels")
        device.waitUntil(what = "catalogue") { device.text("txtCatalogSearchStatus").contains("canales preparados") }
        // Search must also leave out the protected section's channels.
        device.type("editCatalogSearch", "+18")
        device.waitUntil(what = "no adult channel") { device.text("txtCatalogSearchStatus") == "No se encontraron canales" }
        device.back()
        device.back()

        device.click("btnSettings")
        device.click("rowParentalSettings")
        // Hiding protected sections asks for the PIN. Afterwards, live TV lists only the other
        // three sections.
        device.click("rowHideProtected")
        enterPin("1234")
        assertEquals("Ocultar secciones protegidas\nSí", device.text("rowHideProtected"))
        device.back()
        device.back()
        device.click("cardLive")
        device.waitUntil(what = "three sections") { device.texts("recyclerLiveSections") == listOf("Latinoamérica", "Deportes", "Internacional") }
    }

    @Test
    fun lockAgainNowClosesTheSessionUnlocks() {
        settings()
        // Sets up control, the PIN and a session unlock of section 4 directly. Lock now must
        // revoke that unlock.
        ParentalControlManager.setEnabled(device.current, true)
        ParentalControlManager.setPin(device.current, "1234")
        ParentalControlManager.unlockSectionForSession(device.current, "4")
        device.click("rowParentalSettings")
        device.click("rowLockNow")
        assertEquals("Secciones protegidas bloqueadas nuevamente", ShadowToast.getTextOfLatestToast())
        assertFalse(ParentalControlManager.isSectionUnlockedForSession(device.current, "4"))
    }

    @Test
    fun playerEngineChoicesReachThePlayerAndMultiViewSettings() {
        // Plays channel 0 of group 1 (stream 601) and collects the renderer class names. It then
        // backs out to MainActivity with at most five backs.
        fun playLiveChannelRenderers(): List<String> {
            device.click("cardLive")
            device.waitUntil(what = "groups") { device.itemCount("recyclerCategories") > 0 }
            device.item("recyclerCategories", 1)
            device.waitUntil(what = "channels") { device.itemCount("recyclerChannels") > 0 }
            device.item("recyclerChannels", 0)
            device.waitForPlayback("601.")
            val player = device.player() as ExoPlayer
            val renderers = (0 until player.rendererCount).map { player.getRenderer(it).javaClass.simpleName }
            repeat(5) { if (device.current !is MainActivity) device.back() }
            return renderers
        }
        settings()
        device.back()
        // The default mode is expected to include an FFmpeg renderer.
        assertTrue("automatic mode plays through FFmpeg", playLiveChannelRenderers().any { it.startsWith("Ffmpeg") })

        device.click("btnSettings")
        device.click("rowPlayerSettings")
        device.click("rowPlayerLive")
        // Choice 2 is Media3 nativo for live TV, and the next click turns the fallback switch off.
        device.dialogItem(2)
        assertEquals("TV en vivo\nMedia3 nativo", device.text("rowPlayerLive"))
        device.click("rowPlayerFallback")
        assertFalse(PlaybackEnginePreferences.fallbackEnabled(device.current))
        // Choosing for all also sets multi-view, which the multi-view settings screen shows.
        device.click("rowPlayerAll")
        device.dialogItem(2)
        assertEquals("Pantalla múltiple\nMedia3 nativo", device.text("rowPlayerMultiview"))
        device.back()
        device.click("rowMultiViewSettings")
        assertEquals("Media3 nativo", device.text("txtMultiViewPlayerValue"))
        device.back()
        device.back()
        // With native playback, no FFmpeg renderer is used.
        assertTrue(playLiveChannelRenderers().none { it.startsWith("Ffmpeg") })
    }
}
