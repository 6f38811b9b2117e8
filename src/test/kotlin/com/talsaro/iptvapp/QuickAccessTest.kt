/*
 * Checks the quick-access screens opened from the sports and reality cards. Their categories come
 * from assignments on the Supabase server, or from keyword matches when that server is down.
 * quickAccess waits for channels before a test looks at them. The tests then cover zapping,
 * disabled assignments, and search limited to the screen's channels.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickAccessTest {

    @get:Rule
    val standIns = StandIns()

    private val device = TvDevice()


    private fun quickAccess(card: String) {
        standIns.homeOf(device)
        device.click(card)
        device.waitUntil(what = "channels") { device.itemCount("recyclerQuickChannels") > 0 }
    }

    @Test
    fun sportsShowsTheAssignedCategoriesAndPlaysWithZapping() {
        quickAccess("cardSports")
        assertEquals("Eventos deportivos", device.text("txtQuickTitle"))
        // Category 998 is assigned but unknown to the provider.
        assertEquals(listOf("Liga MX y más", "DEPORTES | ESPN LATINOAMÉRICA", "Fútbol argentino"), device.texts("recyclerQuickCategories"))
        device.item("recyclerQuickCategories", 1)
        device.waitUntil(what = "ESPN") { device.texts("recyclerQuickChannels").firstOrNull() == "ESPN" }

        // Channel 1 plays as 702, and CHANNEL_UP must move to 703. After back, focus must be on
        // that channel, ESPN 3.
        device.item("recyclerQuickChannels", 1)
        device.waitForPlayback("702.")
        device.key(KeyEvent.KEYCODE_CHANNEL_UP)
        device.waitForPlayback("703.")
        device.back()
        device.pump(500)
        assertEquals("ESPN 3", device.texts(device.current.window.decorView.findFocus()).first())
    }

    @Test
    fun realityLeavesOutDisabledAssignments() {
        quickAccess("cardReality")
        assertEquals("Reality shows", device.text("txtQuickTitle"))
        // Disabled assignments must not appear, which leaves two categories.
        assertEquals(2, device.itemCount("recyclerQuickCategories"))
    }

    @Test
    fun withoutTheCmsTheCategoriesComeFromKeywords() {
        standIns.homeOf(device)
        // The server stops after home has loaded but before the sports card opens, so the
        // categories come from the fallback.
        standIns.supabase.stop()
        device.click("cardSports")
        device.waitUntil(what = "fallback") { device.itemCount("recyclerQuickCategories") > 0 }
        assertEquals(listOf("MÉXICO | DEPORTES", "ARGENTINA | FUTBOL", "DEPORTES | ESPN LATINOAMÉRICA"), device.texts("recyclerQuickCategories"))
    }

    @Test
    fun searchStaysInTheModesChannels() {
        quickAccess("cardSports")
        device.click("btnQuickSearch")
        assertTrue(device.current is LiveChannelSearchActivity)
        device.waitUntil(what = "catalogue") { device.text("txtCatalogSearchStatus").contains("canales preparados") }
        // gran hermano is outside the sports channels, so nothing matches, while espn matches
        // five.
        device.type("editCatalogSearch", "gran hermano")
        device.waitUntil(what = "no match") { device.text("txtCatalogSearchStatus") == "No se encontraron canales" }
        device.type("editCatalogSearch", "espn")
        device.waitUntil(what = "matches") { device.texts("recyclerCatalogSearchResults").size == 5 }
    }
}
