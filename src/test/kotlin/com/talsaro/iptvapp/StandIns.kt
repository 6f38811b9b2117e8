package com.talsaro.iptvapp

import com.talsaro.iptvapp.stubs.StubCodecs
import com.talsaro.iptvapp.stubs.SupabaseStub
import com.talsaro.iptvapp.stubs.XtreamStub
import org.junit.rules.ExternalResource
import java.io.File

/**
 * Starts the stand-in servers of stubs/ on loopback for one test (or the start command) and points
 * the app's settings at them. [dataDir] may be a changed copy of stubs/data.
 */
class StandIns(dataDir: File = File("stubs/data")) : ExternalResource() {
    val xtream = XtreamStub(dataDir, mediaDir = File("stubs/media"))
    val supabase = SupabaseStub(dataDir)

    public override fun before() {
        xtream.start()
        supabase.start()
        StubCodecs.install()
        System.setProperty("xtream.server", xtream.url)
        System.setProperty("supabase.url", supabase.url)
        System.setProperty("remote_ui.url", supabase.url)
        // The app's in-memory state lives as long as the process, which here spans tests.
        XtreamConfig.clearCredentials()
        LiveTvPreloadCache.clear()
        CatalogSearchRepository.clear()
        SeriesInfoCache.limpiar()
    }

    public override fun after() {
        xtream.stop()
        supabase.stop()
    }

    /** Opens the app with the demo account's session saved, as after an earlier login. */
    fun homeOf(device: TvDevice, username: String = "demo", password: String = "demo123"): MainActivity {
        SessionManager(org.robolectric.RuntimeEnvironment.getApplication()).saveSession(username, password)
        device.launch()
        return device.waitUntil(what = "home") { device.current is MainActivity } as MainActivity
    }
}
