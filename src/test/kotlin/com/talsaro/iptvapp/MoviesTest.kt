/*
 * Checks the movie screens through a TvDevice under Robolectric, with StandIns starting the Xtream
 * and Supabase servers before each test and stopping them after. Most tests go home, then movies,
 * then detail, then play, in that order. Each helper waits for the screen it opens, so the next
 * helper finds its views. The tests cover category order, per-account Mi lista, saved progress and
 * resume, the player's settings dialog, error texts, and catalogue search with its paging.
 */
package com.talsaro.iptvapp

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoviesTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * JUnit builds a new MoviesTest for each test method, so each test drives its own device.
     */
    private val device = TvDevice()


    /**
     * Returns only once the grid holds a poster, so later item positions exist.
     */
    private fun movies() {
        standIns.homeOf(device)
        device.click("cardMovies")
        device.waitUntil(what = "posters") { device.itemCount("recyclerMovies") > 0 }
    }

    /** Opens the detail of poster [position] of the grid on screen. */
    private fun detail(position: Int) {
        device.item("recyclerMovies", position)
        device.waitUntil(what = "detail") { device.current is MovieDetailActivity }
    }

    /**
     * PlayerActivity must be current right after the click, with no wait.
     */
    private fun play() {
        device.click("btnPlayMovie")
        assertTrue(device.current is PlayerActivity)
    }

    @Test
    fun categoriesStartWithContinueAndMiListaThenTheServers() {
        movies()
        // Only the first four categories are compared: the two fixed lists, then the server's
        // categories. The grid opens on ESTRENOS 2024.
        assertEquals(listOf("▶ Continuar viendo", "★ Mi lista", "ESTRENOS 2024", "ACCIÓN Y AVENTURA"),
            device.texts("recyclerCategories").take(4))
        assertEquals("ESTRENOS 2024", device.text("txtCurrentCategory"))
        assertEquals("El Último Guardián (2024)", device.texts("recyclerMovies").first())

        // Index 3 is ACCIÓN Y AVENTURA. The wait ends when that category's first film replaces the
        // previous grid.
        device.item("recyclerCategories", 3)
        device.waitUntil(what = "second category") { device.texts("recyclerMovies").firstOrNull() == "Persecución Final (2022)" }
        // Index 1, Mi lista, is expected to be empty here, so the status shows the empty text.
        device.item("recyclerCategories", 1)
        device.waitUntil(what = "empty list") { device.text("txtMoviesStatus") == "Tu lista está vacía" }
    }

    @Test
    fun detailShowsTheVodInfoAndKeepsMiListaPerAccount() {
        movies()
        detail(1)
        assertEquals("Sombras en la Ciudad (2024)", device.text("txtMovieDetailTitle"))
        assertEquals("2024   •   01:39:00   •   ★ 6.6", device.text("txtMovieMetadata"))
        assertEquals("Suspenso", device.text("txtMovieGenre"))
        assertEquals("Una detective de Monterrey sigue la pista de un asesino que deja acertijos.", device.text("txtMoviePlot"))

        // The favourite must not show under another account. The session goes back to demo before
        // the test goes on.
        device.click("btnFavoriteMovie")
        assertEquals("✓   EN MI LISTA", device.text("btnFavoriteMovie"))
        val session = SessionManager(device.current)
        session.saveSession("maria.lopez", "Clave2024")
        assertTrue(FavoritesManager.getMovies(device.current).isEmpty())
        session.saveSession("demo", "demo123")

        device.back()
        device.item("recyclerCategories", 1)
        device.waitUntil(what = "Mi lista") { device.texts("recyclerMovies") == listOf("Sombras en la Ciudad (2024)") }
        // After this button, choosing a poster is expected to ask for confirmation. Index 1 of the
        // dialog's texts is its message.
        device.click("btnRemoveFavoriteMovie")
        device.item("recyclerMovies", 0)
        assertEquals("¿Seguro que quieres quitar “Sombras en la Ciudad (2024)” de Mi lista?",
            device.texts(device.dialog()!!.window!!.decorView)[1])
        device.dialogButton(DialogInterface.BUTTON_POSITIVE)
        device.waitUntil(what = "removal") { device.text("txtMoviesStatus") == "Tu lista está vacía" }
        assertTrue(FavoritesManager.getMovies(device.current).isEmpty())
    }

    @Test
    fun progressSavesOnLeavingAndContinueResumesThere() {
        movies()
        detail(1)
        assertEquals("▶   REPRODUCIR", device.text("btnPlayMovie"))
        play()
        device.waitForPlayback("2002.mp4")
        val start = device.player().currentPosition
        // Each press must gain 10 s: from a start of 2 000 ms, seven presses must reach at least
        // 72 000.
        repeat(7) { device.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        val left = device.player().currentPosition
        assertTrue("each D-pad right seeks 10 s", left - start >= 70_000)

        // Two backs leave the player and the detail, and category index 0 is Continuar viendo.
        device.back()
        device.back()
        device.item("recyclerCategories", 0)
        device.waitUntil(what = "continue watching") { device.texts("recyclerMovies") == listOf("Sombras en la Ciudad (2024)") }
        detail(0)
        // The expected percent is left over 150 000 ms, truncated: left 75 500 gives 50, and the
        // button may read 49 to 51.
        val percent = (left * 100 / 150_000).toInt()
        assertTrue(device.text("btnPlayMovie"), device.text("btnPlayMovie").startsWith("▶   CONTINUAR · "))
        assertTrue(device.text("btnPlayMovie").removePrefix("▶   CONTINUAR · ").removeSuffix("%").toInt() in percent - 1..percent + 1)

        // Playing again must restart no more than 1 000 ms before the saved spot.
        play()
        device.waitForPlayback("2002.mp4")
        device.waitUntil(what = "resume") { device.player().currentPosition >= left - 1000 }
    }

    @Test
    fun settingsMenuOpensTheSpeedAndAudioLists() {
        movies()
        detail(0)
        play()
        device.waitForPlayback("2001.mp4")
        // exo_settings is the Media3 PlayerView settings button. The app's dialog must list its
        // title and three items.
        device.view<View>("exo_settings").performClick()
        device.pump()
        assertEquals(listOf("Reproductor", "Audio", "Velocidad de reproducción", "Cerrar"),
            device.texts(device.dialog()!!.window!!.decorView))

        // Item indexes skip the title Reproductor, so item 1 is the speed list: it has six speeds,
        // and index 4 is 1.5.
        device.dialogItem(1)
        assertEquals(6, (device.dialog() as AlertDialog).listView.adapter.count)
        device.dialogItem(4)
        assertEquals(1.5f, device.player().playbackParameters.speed)

        device.view<View>("exo_settings").performClick()
        device.pump()
        // Item 0 is Audio, and the wait gives its two-entry list time to appear.
        device.dialogItem(0)
        device.waitUntil(what = "audio list") { (device.dialog() as? AlertDialog)?.listView?.adapter?.count == 2 }
        assertEquals("Automático", device.texts((device.dialog() as AlertDialog).listView).first())
    }

    @Test
    fun missingFileAndRefusedAccountGiveTheirMessages() {
        movies()
        // Código Rojo is an .avi that the server doesn't have, and no other extension is known.
        detail(4)
        play()
        device.waitUntil(what = "404") { device.text("txtPlayerStatus") == "Esta película no está disponible\n\nHTTP 404" }
        device.back()

        // The account's password changed on the server after the session was saved.
        SessionManager(device.current).saveSession("demo", "old-password")
        // The saved password is now wrong, so the same film's stream must be refused with HTTP
        // 401.
        play()
        device.waitUntil(what = "401") { device.text("txtPlayerStatus") == "No autorizado por el servidor\n\nHTTP 401" }
    }

    @Test
    fun clearedCatalogueTakesNoReplyOfALoadStartedBefore() {
        standIns.homeOf(device)
        // Clearing right after starting a preload must drop that load's reply. 1500 ms later, the
        // snapshot is empty and neither loading nor complete.
        CatalogSearchRepository.preloadMovies()
        CatalogSearchRepository.clear()
        device.pump(1500)
        val movies = CatalogSearchRepository.snapshot("movies")
        assertTrue(movies.items.isEmpty())
        assertFalse(movies.loading || movies.complete)

        // A load started after the clear still completes.
        CatalogSearchRepository.preloadMovies()
        device.waitUntil(what = "catalogue") { CatalogSearchRepository.snapshot("movies").complete }
    }

    @Test
    fun catalogueSearchRanksPagesAndOpensTheDetail() {
        movies()
        device.click("btnSearchMovies")
        assertTrue(device.current is CatalogSearchActivity)
        device.type("editCatalogSearch", "fuego")
        device.waitUntil(what = "results") { device.texts("recyclerCatalogSearchResults").size == 5 }
        // The server lists the four "... de Fuego" first; the name that starts with the term wins.
        assertEquals("Fuego Cruzado (2023)", device.texts("recyclerCatalogSearchResults").first())

        // "19" starts a word of 32 names: the years of the CINE DE ORO titles.
        device.type("editCatalogSearch", "19")
        val results = device.view<RecyclerView>("recyclerCatalogSearchResults")
        // The first page holds 30 results. With the keyboard hidden and the first result focused,
        // five D-pad downs must load more.
        device.waitUntil(what = "first page") { results.adapter!!.itemCount == 30 }
        device.click("btnHideSearchKeyboard")
        results.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        repeat(5) { device.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        device.waitUntil(what = "next page") { results.adapter!!.itemCount > 30 }

        // A multi-word term must narrow the results to one film, and choosing it opens its detail.
        device.type("editCatalogSearch", "sombras en la")
        device.waitUntil(what = "one result") { device.texts("recyclerCatalogSearchResults") == listOf("Sombras en la Ciudad (2024)") }
        device.item("recyclerCatalogSearchResults", 0)
        device.waitUntil(what = "detail") { device.current is MovieDetailActivity }
        assertEquals("Una detective de Monterrey sigue la pista de un asesino que deja acertijos.", device.text("txtMoviePlot"))
    }
}
