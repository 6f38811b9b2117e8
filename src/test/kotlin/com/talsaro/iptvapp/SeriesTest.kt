/*
 * Checks the series screens through a TvDevice: series opens the grid from home, and detail opens
 * one series and waits until its episodes are listed. The tests cover category order, seasons and
 * D-pad focus, and Mi lista with confirmed removal. They also cover episode progress resumed from
 * Continuar viendo, a failing episode's direct source, a 404, and search.
 */
package com.talsaro.iptvapp

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeriesTest {

    @get:Rule
    val standIns = StandIns()

    private val device = TvDevice()

    /**
     * Takes the first text inside the view that holds focus, to check where the D-pad keys left
     * it.
     */
    private fun focused() = device.texts(device.current.window.decorView.findFocus()).first()

    private fun series() {
        standIns.homeOf(device)
        device.click("cardSeries")
        device.waitUntil(what = "series") { device.itemCount("recyclerSeries") > 0 }
    }

    /** Opens the detail of card [position] and waits for its episodes. */
    private fun detail(position: Int) {
        device.item("recyclerSeries", position)
        // Both conditions are checked, so a test never reads the previous screen's list or an
        // empty one.
        device.waitUntil(what = "episodes") {
            device.current is SeriesDetailActivity && device.itemCount("recyclerEpisodes") > 0
        }
    }

    @Test
    fun categoriesStartWithContinueAndMiListaThenTheServers() {
        series()
        // Two fixed lists come before the server's three categories, and the grid first shows
        // three series.
        assertEquals(listOf("▶ Continuar viendo", "★ Mi lista", "SERIES LATINAS", "TELENOVELAS", "SERIES DE ACCIÓN"),
            device.texts("recyclerSeriesCategories"))
        assertEquals(listOf("Barrio Bravo", "Los Hermanos Cárdenas", "Cartas desde Bogotá"), device.texts("recyclerSeries"))
        device.item("recyclerSeriesCategories", 3)
        device.waitUntil(what = "telenovelas") { device.texts("recyclerSeries").firstOrNull() == "Amor en la Hacienda" }
    }

    @Test
    fun seasonsListTheirEpisodesAndUpFromTheFirstGoesBackToTheSeasons() {
        series()
        detail(0)
        assertEquals("Barrio Bravo", device.text("txtSeriesDetailTitle"))
        assertEquals(listOf("Temporada 1", "Temporada 2"), device.texts("recyclerSeasons"))
        // Each episode row gives two texts, its label and its title, so index 1 is the first
        // episode's title.
        assertEquals("Barrio Bravo - T1 E1 - El regreso", device.texts("recyclerEpisodes")[1])

        device.item("recyclerSeasons", 1)
        assertEquals(listOf("E1", "Barrio Bravo - T2 E1 - Sin salida"), device.texts("recyclerEpisodes").take(2))
        // From the first episode of season 2, DPAD_UP must return focus to that season's tab.
        device.view<RecyclerView>("recyclerEpisodes").findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        device.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Temporada 2", focused())
    }

    @Test
    fun miListaAddsOnTheDetailAndRemovesAfterConfirming() {
        series()
        detail(1)
        device.click("btnFavoriteSeries")
        assertEquals("✓   EN MI LISTA", device.text("btnFavoriteSeries"))
        // Back on the grid, Mi lista at index 1 must hold only this series.
        device.back()
        device.item("recyclerSeriesCategories", 1)
        device.waitUntil(what = "Mi lista") { device.texts("recyclerSeries") == listOf("Los Hermanos Cárdenas") }

        device.click("btnRemoveFavoriteSeries")
        device.item("recyclerSeries", 0)
        assertEquals("¿Seguro que quieres quitar “Los Hermanos Cárdenas” de Mi lista?",
            device.texts(device.dialog()!!.window!!.decorView)[1])
        device.dialogButton(DialogInterface.BUTTON_POSITIVE)
        device.waitUntil(what = "removal") { device.text("txtSeriesStatus") == "Tu lista está vacía" }
    }

    @Test
    fun episodeProgressSavesAndTheSeriesReopensOnItToResume() {
        series()
        detail(0)
        device.item("recyclerEpisodes", 1)
        device.waitForPlayback("series/demo/demo123/30112.mp4")
        // Seven right presses move playback forward before leaving. The two backs then close the
        // player and the detail.
        repeat(7) { device.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        val left = device.player().currentPosition
        device.back()
        device.back()

        device.item("recyclerSeriesCategories", 0)
        device.waitUntil(what = "continue watching") { device.texts("recyclerSeries").firstOrNull() == "Barrio Bravo" }
        // The Continuar viendo card shows the series name, the episode, and a progress line with a
        // 1:xx time and a percent. It also shows one visible ProgressBar.
        assertEquals("T1 · E2", device.texts("recyclerSeries")[1])
        assertTrue(device.texts("recyclerSeries")[2], device.texts("recyclerSeries")[2].matches(Regex("Continuar en 1:\\d\\d  ·  \\d+%")))
        assertEquals(View.VISIBLE, device.allViews(device.view("recyclerSeries")).filterIsInstance<ProgressBar>().single().visibility)

        detail(0)
        // Reopening the series must focus episode 2, where viewing stopped. Center plays it, and
        // playback resumes within 1 000 ms of the saved spot.
        device.waitUntil(what = "resume episode") { focused() == "E2" }
        device.key(KeyEvent.KEYCODE_DPAD_CENTER)
        device.waitForPlayback("30112.mp4")
        device.waitUntil(what = "resume") { device.player().currentPosition >= left - 1000 }
    }

    @Test
    fun episodeWhoseFilesFailPlaysItsDirectSourceElseSaysSo() {
        series()
        detail(0)
        // The files of season 2's third episode fail, so playback is expected to use its direct
        // source.
        device.item("recyclerSeasons", 1)
        device.item("recyclerEpisodes", 2)
        device.waitForPlayback("direct/video.mp4")
        device.back()
        device.back()

        device.item("recyclerSeriesCategories", 4)
        device.waitUntil(what = "action series") { device.texts("recyclerSeries").firstOrNull() == "Frontera Norte" }
        detail(0)
        // The third episode of Frontera Norte's third season has no playable source, so the player
        // shows 404.
        device.item("recyclerSeasons", 2)
        device.item("recyclerEpisodes", 2)
        device.waitUntil(what = "404") { device.text("txtPlayerStatus") == "Este episodio no está disponible\n\nHTTP 404" }
    }

    @Test
    fun catalogueSearchOpensTheSeriesDetail() {
        series()
        // The search for fuego finds only Corazón de Fuego among series, and choosing it opens its
        // seasons.
        device.click("btnSearchSeries")
        assertTrue(device.current is CatalogSearchActivity)
        device.type("editCatalogSearch", "fuego")
        device.waitUntil(what = "results") { device.texts("recyclerCatalogSearchResults") == listOf("Corazón de Fuego") }
        device.item("recyclerCatalogSearchResults", 0)
        device.waitUntil(what = "seasons") {
            device.current is SeriesDetailActivity && device.itemCount("recyclerSeasons") > 0
        }
        assertEquals("Corazón de Fuego", device.text("txtSeriesDetailTitle"))
    }
}
