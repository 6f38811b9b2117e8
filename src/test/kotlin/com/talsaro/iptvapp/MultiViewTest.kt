/*
 * Checks the multi-view screen, where each slot opens MultiViewChannelPickerActivity and the
 * channel picked there plays in that slot. waitForSlot is the sync point: it passes only when the
 * multi-view is back on top and the slot's player is on the wanted stream. The tests also cover
 * which slot has the audio, the two- and four-slot layouts, and the picker's sports source and
 * search.
 */
package com.talsaro.iptvapp

import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiViewTest {

    @get:Rule
    val standIns = StandIns()

    private val device = TvDevice()

    /**
     * This is null while the slot's view has no player attached.
     */
    private fun slotPlayer(n: Int) = device.view<PlayerView>("multiPlayer$n").player

    private fun multiView() {
        standIns.homeOf(device)
        device.click("cardMultiView")
        assertTrue(device.current is MultiViewActivity)
    }

    /** Opens the picker from slot [n] and waits for its channels. */
    private fun picker(n: Int) {
        device.click("multiSlot$n")
        assertTrue(device.current is MultiViewChannelPickerActivity)
        device.waitUntil(what = "picker channels") { device.itemCount("recyclerPickerChannels") > 0 }
    }

    /**
     * The URI must contain /streamId. with the dot, so 102 matches /102.ts but not /1020.ts. READY
     * or ENDED counts as playing.
     */
    private fun waitForSlot(n: Int, streamId: String) = device.waitUntil(what = "slot $n playing $streamId") {
        device.current is MultiViewActivity &&
            slotPlayer(n)?.currentMediaItem?.localConfiguration?.uri.toString().contains("/$streamId.") &&
            slotPlayer(n)!!.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED)
    }

    @Test
    fun pickedChannelsPlayInTheirSlotsAndTheFocusedSlotHasTheAudio() {
        multiView()
        // Before any layout switch, the bottom row is hidden, as in the two-slot layout.
        assertEquals(View.GONE, device.view<View>("multiBottomRow").visibility)

        picker(1)
        assertEquals(listOf("Las Estrellas HD", "Azteca Uno HD", "Canal 5 HD", "Imagen TV HD"), device.texts("recyclerPickerChannels"))
        device.item("recyclerPickerChannels", 1)
        waitForSlot(1, "102")
        assertEquals("Azteca Uno HD", device.text("txtMultiName1"))

        picker(2)
        device.item("recyclerPickerGroups", 1)
        // Group 1 is expected to be Colombia, whose first channel is Caracol TV.
        device.waitUntil(what = "Colombia") { device.texts("recyclerPickerChannels").firstOrNull() == "Caracol TV" }
        // Back up on the active source's button, the chosen group stays.
        device.view<View>("btnPickerTv").requestFocus()
        device.pump(300)
        assertEquals("Caracol TV", device.texts("recyclerPickerChannels").firstOrNull())
        device.item("recyclerPickerChannels", 0)
        waitForSlot(2, "601")

        // Focusing slot 2 moves the audio to it: slot 1 is muted to 0, and slot 2 plays at full
        // volume.
        device.view<View>("multiSlot2").requestFocus()
        assertEquals("Audio · Caracol TV", device.text("txtMultiAudioStatus"))
        assertEquals(0f, slotPlayer(1)!!.volume)
        assertEquals(1f, slotPlayer(2)!!.volume)

        // Four slots show the bottom row, and two slots hide it again.
        device.click("btnMultiFour")
        assertEquals(View.VISIBLE, device.view<View>("multiBottomRow").visibility)
        device.click("btnMultiTwo")
        assertEquals(View.GONE, device.view<View>("multiBottomRow").visibility)
    }

    @Test
    fun pickerOffersTheQuickAccessSourcesAndItsSearch() {
        multiView()
        picker(1)
        // Sports folder 1 leads to the ESPN channels.
        device.click("btnPickerSports")
        device.waitUntil(what = "sports folders") { device.texts("recyclerPickerFolders").firstOrNull() == "Liga MX y más" }
        device.item("recyclerPickerFolders", 1)
        device.waitUntil(what = "ESPN") { device.texts("recyclerPickerChannels").firstOrNull() == "ESPN" }

        device.click("btnPickerSearch")
        assertTrue(device.current is LiveChannelSearchActivity)
        // The search waits for its channel catalogue before typing, and the single result goes to
        // slot 1.
        device.waitUntil(what = "catalogue") { device.text("txtCatalogSearchStatus").contains("canales preparados") }
        device.type("editCatalogSearch", "tudn")
        device.waitUntil(what = "TUDN") { device.texts("recyclerCatalogSearchResults") == listOf("TUDN HD") }
        device.item("recyclerCatalogSearchResults", 0)
        waitForSlot(1, "201")
    }
}
