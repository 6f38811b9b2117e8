package com.talsaro.iptvapp

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talsaro.iptvapp.stubs.placeholderPng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LiveTvTest {

    @get:Rule
    val standIns = StandIns()

    private val device = TvDevice()


    private fun liveTv() {
        standIns.homeOf(device)
        device.click("cardLive")
        device.waitUntil(what = "groups") { device.itemCount("recyclerCategories") > 0 }
    }

    /** A server on loopback that answers each request with [reply] after [delayMs], then closes it. */
    private fun replyServer(reply: ByteArray, delayMs: Long = 0): String {
        // Port 0 lets the system pick a free port, and the socket listens on loopback only.
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        // A daemon thread, so the endless accept loop does not keep the JVM alive after the test.
        thread(isDaemon = true) {
            while (true) server.accept().use { socket ->
                socket.getInputStream().read(ByteArray(8192))
                Thread.sleep(delayMs)
                // The bytes carry the status line and headers themselves. use closes the socket
                // afterwards, which ends the response.
                socket.getOutputStream().write(reply)
            }
        }
        return "http://127.0.0.1:${server.localPort}"
    }

    /** Opens group [group] of the current section, then waits for the channels of its first folder. */
    private fun openGroup(group: Int) {
        device.item("recyclerCategories", group)
        device.waitUntil(what = "channels") { device.itemCount("recyclerChannels") > 0 }
    }

    @Test
    fun browseSectionsGroupsFoldersAndChannelsThenBackOut() {
        liveTv()
        // Four sections appear in CMS order, and each group row is followed by a row with its
        // folder count.
        assertEquals(listOf("Latinoamérica", "Deportes", "Internacional", "Adultos +18"), device.texts("recyclerLiveSections"))
        // Venezuela has no category the provider knows, and Chile is disabled.
        assertEquals(listOf("México", "2 carpetas", "Colombia", "1 carpeta", "Perú", "1 carpeta", "Argentina", "1 carpeta"),
            device.texts("recyclerCategories"))

        openGroup(0)
        // Inside a group, the category list switches to that group's folders and the channels of
        // the first folder load.
        assertEquals(listOf("Canales nacionales", "INFANTILES"), device.texts("recyclerCategories"))
        assertEquals(listOf("Las Estrellas HD", "Azteca Uno HD", "Canal 5 HD", "Imagen TV HD"), device.texts("recyclerChannels"))
        device.item("recyclerCategories", 1)
        device.waitUntil(what = "second folder") { device.texts("recyclerChannels").firstOrNull() == "Discovery Kids" }

        // Choosing another section replaces the list with that section's groups.
        device.item("recyclerLiveSections", 2)
        device.waitUntil(what = "Internacional") { device.texts("recyclerCategories").firstOrNull() == "Estados Unidos" }

        openGroup(0)
        // The first back leaves the folders for the section's groups, and the second leaves the
        // live screen for home.
        device.back()
        assertEquals("Estados Unidos", device.texts("recyclerCategories").first())
        device.back()
        assertTrue(device.current is MainActivity)
    }

    @Test
    fun protectedSectionOpensOnlyWithTheRightPin() {
        liveTv()
        ParentalControlManager.setEnabled(device.current, true)
        ParentalControlManager.setPin(device.current, "1234")
        ParentalControlManager.setSectionProtected(device.current, "4", true)

        // Protection is set after the screen has loaded, so only choosing the fourth section
        // brings up the PIN dialog.
        device.item("recyclerLiveSections", 3)
        assertTrue(device.dialog()!!.isShowing)
        // A wrong PIN keeps the dialog open, puts an error on its field and loads nothing.
        device.dialogType("0000")
        device.dialogButton(DialogInterface.BUTTON_POSITIVE)
        val pinField = device.allViews(device.dialog()!!.window!!.decorView).filterIsInstance<EditText>().single()
        assertEquals("PIN incorrecto", pinField.error.toString())
        assertTrue("Adultos" !in device.texts("recyclerCategories"))

        // The same dialog then takes the right PIN, and the protected groups load.
        device.dialogType("1234")
        device.dialogButton(DialogInterface.BUTTON_POSITIVE)
        device.waitUntil(what = "adult groups") { device.texts("recyclerCategories").firstOrNull() == "Adultos" }
    }

    @Test
    fun searchRanksMatchesAndPlaysTheChosenOne() {
        liveTv()
        device.click("btnSearchLiveChannels")
        assertTrue(device.current is LiveChannelSearchActivity)

        device.type("editCatalogSearch", "e")
        // One character is below the two-character minimum, so the screen shows a hint instead of
        // searching.
        device.pump(300)
        assertTrue(device.view<TextView>("txtCatalogSearchStatus").text.startsWith("Escribe al menos 2 caracteres"))

        device.type("editCatalogSearch", "espn")
        // Waits for at least five results before checking their order.
        device.waitUntil(what = "ranked results") { device.texts("recyclerCatalogSearchResults").size >= 5 }
        // The exact name ranks before the names it starts, whatever the catalogue's order.
        assertEquals("ESPN", device.texts("recyclerCatalogSearchResults").first())

        device.item("recyclerCatalogSearchResults", 0)
        assertTrue(device.current is PlayerActivity)
        device.waitForPlayback("701.m3u8")
    }

    @Test
    fun channelPlaysAndZapsThroughItsFolder() {
        liveTv()
        // Group 1 is Colombia, whose single folder holds three channels, as the overlay's "02 / 3"
        // later shows.
        openGroup(1)
        device.item("recyclerChannels", 0)
        device.waitForPlayback("601.m3u8")

        // CHANNEL_UP and DPAD_DOWN step forward and wrap from the last channel to the first.
        // CHANNEL_DOWN and DPAD_UP step back and wrap from the first to the last: 601, 602, 603,
        // 601, 603, 602.
        device.key(KeyEvent.KEYCODE_CHANNEL_UP)
        device.waitForPlayback("602.m3u8")
        device.key(KeyEvent.KEYCODE_DPAD_DOWN)
        device.waitForPlayback("603.m3u8")
        // Back to the first: the format it played in is saved, so it may come in another one.
        device.key(KeyEvent.KEYCODE_DPAD_DOWN)
        device.waitForPlayback("601.")
        device.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        device.waitForPlayback("603.")
        device.key(KeyEvent.KEYCODE_DPAD_UP)
        device.waitForPlayback("602.")

        // After 3 seconds idle the zap overlay is hidden. The centre key shows it again with the
        // position, the channel name and the group and folder.
        device.pump(3000)
        assertEquals(View.GONE, device.view<View>("liveZapOverlay").visibility)
        device.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, device.view<View>("liveZapOverlay").visibility)
        assertEquals(listOf("02 / 3", "RCN Televisión", "COLOMBIA | NACIONALES"), device.texts("liveZapOverlay"))

        // Back returns to the channel list with focus on the channel that played last.
        device.back()
        assertTrue(device.current is LiveTvActivity)
        device.pump(500)
        assertEquals("RCN Televisión", device.texts(device.current.window.decorView.findFocus()).first())
    }

    @Test
    fun streamWithoutHlsFallsBackToTs() {
        liveTv()
        openGroup(0)
        device.item("recyclerChannels", 2)
        // The third channel of the first folder is expected to end up on its .ts URL.
        device.waitForPlayback("103.ts")
        // A live channel does not end: past the first seconds it still plays.
        device.pump(6000)
        assertTrue(device.player().isPlaying)
    }

    @Test
    fun protectedSectionAtTheStartShowsNothingBeforeThePin() {
        standIns.homeOf(device)
        ParentalControlManager.setEnabled(device.current, true)
        ParentalControlManager.setPin(device.current, "1234")
        ParentalControlManager.setSectionProtected(device.current, "1", true)
        device.click("cardLive")
        // Sections load, but groups stay empty while the first section, which is protected, stays
        // locked.
        device.waitUntil(what = "sections") { device.itemCount("recyclerLiveSections") == 4 }
        assertEquals(0, device.itemCount("recyclerCategories"))
        assertEquals("🔒 Sección protegida · presiona OK para desbloquear", device.text("txtConnectionStatus"))

        device.item("recyclerLiveSections", 0)
        device.dialogType("1234")
        device.dialogButton(DialogInterface.BUTTON_POSITIVE)
        device.waitUntil(what = "groups") { device.texts("recyclerCategories").firstOrNull() == "México" }
    }

    @Test
    fun replyCutOffInItsBodyReachesTheErrorCallback() {
        // The reply promises 100 bytes but sends two and then closes, and the client must report
        // this through onError.
        System.setProperty("xtream.server", replyServer("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[{".toByteArray()))
        val outcome = LinkedBlockingQueue<String>()
        XtreamClient.obtenerCategoriasTv(onSuccess = { outcome.put("success") }, onError = { outcome.put("error") })
        // Waits up to 5 seconds; a timeout returns null and also fails the assertion.
        assertEquals("error", outcome.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun countryRowReboundWhileItsFlagLoadsShowsNoOldFlag() {
        standIns.homeOf(device)
        // The flag reply is delayed 500 ms, so the rebind below happens while the image is still
        // loading.
        val png = placeholderPng("slow")
        val url = replyServer("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray() + png, 500)
        val adapter = LiveCountryAdapter(listOf(LiveCountry("xx", "Remota", "$url/flag.png", emptyList()))) { _, _ -> }
        val recycler = RecyclerView(device.current)
        recycler.layoutManager = LinearLayoutManager(device.current)
        recycler.adapter = adapter
        device.current.findViewById<ViewGroup>(android.R.id.content).addView(recycler)
        device.pump(100)
        // Rebinds the same row to a country with a blank flag URL before the slow image arrives.
        // Once the image arrives, the row must show the new name and no image.
        adapter.actualizar(listOf(LiveCountry("zz", "Sin bandera", "", emptyList())))
        device.pump(2500)
        val holder = recycler.findViewHolderForAdapterPosition(0) as LiveCountryAdapter.CountryViewHolder
        assertEquals("Sin bandera", holder.name.text.toString())
        assertNull(holder.flag.drawable)
    }

    @Test
    fun unsupportedTrackOnALiveChannelBuildsAPlayerWithTheFfmpegEngine() {
        liveTv()
        // Forces the Media3 engine for live, so an FFmpeg renderer can only come from the track
        // choice below.
        PlaybackEnginePreferences.setMode(device.current, PlaybackEnginePreferences.TYPE_LIVE, PlaybackEnginePreferences.ENGINE_MEDIA3)
        openGroup(0)
        device.item("recyclerChannels", 2)
        device.waitForPlayback("103.ts")
        device.view<View>("exo_settings").performClick()
        device.pump()
        // The first settings entry opens the audio list, which should have three entries, the
        // third marked as needing FFmpeg.
        device.dialogItem(0)
        device.waitUntil(what = "audio list") { (device.dialog() as? AlertDialog)?.listView?.adapter?.count == 3 }
        assertTrue(device.texts((device.dialog() as AlertDialog).listView)[2].endsWith("requiere FFmpeg"))
        device.dialogItem(2)
        val player = device.player() as ExoPlayer
        // Choosing that track must give a player with a renderer whose class name starts with
        // Ffmpeg.
        assertTrue((0 until player.rendererCount).any { player.getRenderer(it).javaClass.simpleName.startsWith("Ffmpeg") })
    }
}
