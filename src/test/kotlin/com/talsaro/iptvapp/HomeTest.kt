package com.talsaro.iptvapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val standIns = StandIns()

    @get:Rule
    val temp = TemporaryFolder()

    private val device = TvDevice()


    private fun quickCards(): List<String> {
        val container = device.view<LinearLayout>("quickCardsContainer")
        // Returns the resource entry names of the cards in on-screen order, so tests compare ids
        // such as "cardSports" rather than views.
        return (0 until container.childCount).map { container.resources.getResourceEntryName(container.getChildAt(it).id) }
    }

    /**
     * single() fails the test unless exactly one such background view is on screen.
     */
    private fun background() = device.allViews().filterIsInstance<RemoteAppBackgroundView>().single()

    @Test
    fun quickCardsAndBackgroundComeFromTheCms() {
        standIns.homeOf(device)
        device.waitUntil(what = "CMS titles") { device.text("txtSportsTitle") == "EVENTOS DEPORTIVOS" }
        assertEquals("REALITY SHOWS", device.text("txtRealityTitle"))
        assertEquals(listOf("cardMultiView", "cardSports", "cardReality"), quickCards())
        // The home background is expected at alpha 0.62, while the login screen expects 0.9 for
        // its own.
        device.waitUntil(what = "home alpha") { background().alpha == 0.62f }
        // The background URL from the CMS is cached in the "nexplay_remote_ui" preferences under
        // background_url.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nexplay_remote_ui", 0)
        assertEquals("${standIns.supabase.url}/images/fondo_app.png", prefs.getString("background_url", null))
    }

    @Test
    fun cmsHidesAndReordersTheQuickCards() {
        // Copies the stub data into a temporary folder so the edits below leave the shared files
        // untouched.
        val data = temp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        val sections = File(data, "supabase/quick_access_sections.json")
        val rows = JSONArray(sections.readText())
        // Disables the first quick-access section. It then gives the second a sort_order of -1 and
        // a new name, so that section should come first with its title in upper case.
        rows.getJSONObject(0).put("enabled", false)
        rows.getJSONObject(1).put("sort_order", -1).put("name", "Casa de los famosos")
        sections.writeText(rows.toString())
        val changed = StandIns(data)
        // The edited set is started with before() and stopped with after() in finally, even when
        // an assertion fails.
        changed.before()
        try {
            standIns.homeOf(device)
            // The disabled sports card is gone and the reality card now comes before multi view.
            device.waitUntil(what = "CMS order") { quickCards() == listOf("cardReality", "cardMultiView") }
            assertEquals("CASA DE LOS FAMOSOS", device.text("txtRealityTitle"))
        } finally {
            changed.after()
        }
    }

    @Test
    fun loginBackgroundTakesItsOwnAlpha() {
        device.launch()
        device.waitUntil(what = "login") { device.current is LoginActivity }
        device.waitUntil(what = "login alpha") { background().alpha == 0.9f }
    }

    @Test
    fun eachCardOpensItsScreen() {
        val home = standIns.homeOf(device)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((card, screen) in listOf(
            "cardLive" to LiveTvActivity::class, "cardMovies" to MoviesActivity::class,
            "cardSeries" to SeriesActivity::class, "cardMultiView" to MultiViewActivity::class,
            "cardSports" to QuickAccessActivity::class, "cardReality" to QuickAccessActivity::class,
            "btnSettings" to SettingsActivity::class
        )) {
            // Each click should start an activity that Robolectric records instead of showing.
            // nextStartedActivity takes it off the record, and home stays the current screen.
            device.view<View>(card).performClick()
            val started = app.nextStartedActivity
            assertEquals(screen.java.name, started.component!!.className)
            if (card == "cardSports" || card == "cardReality") {
                // The sports and reality cards open the same screen and differ only in the
                // QUICK_MODE extra, "sports" or "reality".
                assertEquals(card.removePrefix("card").lowercase(), started.getStringExtra("QUICK_MODE"))
            }
        }
        assertTrue(device.current === home)
    }

    @Test
    fun logoutClearsTheSessionAndTheCachesAndShowsTheForm() {
        standIns.homeOf(device)
        // Fills the search cache and the series info cache first, so the test can see logout empty
        // them.
        CatalogSearchRepository.mergeMovies(listOf(Movie("2001", "Película", "", "mp4")))
        SeriesInfoCache.guardar("301", "{}")

        device.click("btnLogout")
        device.waitUntil(what = "login form") { device.current is LoginActivity }

        // Fails if the login form's username field is not on screen.
        device.view<View>("editUsername")
        assertFalse(SessionManager(device.current).hasSession())
        assertFalse(XtreamConfig.hasCredentials())
        assertTrue(CatalogSearchRepository.snapshot("movies").items.isEmpty())
        assertNull(SeriesInfoCache.obtener("301"))
    }
}
