/*
 * Home screen that sends users without a saved session to login, and otherwise calls
 * loadIntoXtreamConfig, binds the menu cards and starts LiveTvPreloadCache.prefetch. Every card
 * gets a click action that opens another screen plus a focus animation through configurarTarjeta.
 * The quick-access row (multiview, sports, reality) is refreshed from SupabaseApi on create and on
 * every resume. The CMS result can retitle, reimage, hide or reorder the sports and reality cards,
 * while multiview always stays. Logging out clears the caches and the session and restarts login
 * in a fresh task.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import coil.Coil
import coil.request.ImageRequest

class MainActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    /**
     * These views are bound in onCreate only when a session exists, and stay unset if onCreate
     * leaves early for login.
     */
    private lateinit var quickCardsContainer: LinearLayout
    private lateinit var cardMultiView: android.view.View
    private lateinit var cardSports: android.view.View
    private lateinit var cardReality: android.view.View
    private lateinit var imgSports: ImageView
    private lateinit var imgReality: ImageView
    private lateinit var txtSportsTitle: TextView
    private lateinit var txtRealityTitle: TextView
    private lateinit var txtQuickAccess: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionManager = SessionManager(this)

        // Without a session nothing is inflated: the activity hands off to login and returns
        // before any view or lateinit field below is set.
        if (!sessionManager.hasSession()) {
            abrirLogin()
            return
        }

        sessionManager.loadIntoXtreamConfig()
        setContentView(R.layout.activity_main)

        LiveTvPreloadCache.prefetch()

        val txtUsername = findViewById<TextView>(R.id.txtUsername)
        txtUsername.text = "Cuenta · ${sessionManager.getUsername()}"

        val btnSettings = findViewById<android.view.View>(R.id.btnSettings)
        val btnLogout = findViewById<android.view.View>(R.id.btnLogout)

        configurarTarjeta(btnSettings, 1.04f) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        btnLogout.setOnClickListener {
            cerrarSesion()
        }

        val cardLive = findViewById<android.view.View>(R.id.cardLive)
        val cardMovies = findViewById<android.view.View>(R.id.cardMovies)
        val cardSeries = findViewById<android.view.View>(R.id.cardSeries)
        cardMultiView = findViewById(R.id.cardMultiView)
        cardSports = findViewById(R.id.cardSports)
        cardReality = findViewById(R.id.cardReality)
        imgSports = findViewById(R.id.imgSports)
        imgReality = findViewById(R.id.imgReality)
        txtSportsTitle = findViewById(R.id.txtSportsTitle)
        txtRealityTitle = findViewById(R.id.txtRealityTitle)
        txtQuickAccess = findViewById(R.id.txtQuickAccess)
        quickCardsContainer = findViewById(R.id.quickCardsContainer)

        configurarTarjeta(cardLive, 1.03f) {
            startActivity(Intent(this, LiveTvActivity::class.java))
        }

        configurarTarjeta(cardMovies, 1.03f) {
            startActivity(Intent(this, MoviesActivity::class.java))
        }

        configurarTarjeta(cardSeries, 1.03f) {
            startActivity(Intent(this, SeriesActivity::class.java))
        }

        configurarTarjeta(cardMultiView, 1.02f) {
            startActivity(Intent(this, MultiViewActivity::class.java))
        }

        configurarTarjeta(cardSports, 1.02f) {
            val intent = Intent(this, QuickAccessActivity::class.java)
            intent.putExtra("QUICK_MODE", "sports")
            startActivity(intent)
        }

        configurarTarjeta(cardReality, 1.02f) {
            val intent = Intent(this, QuickAccessActivity::class.java)
            intent.putExtra("QUICK_MODE", "reality")
            startActivity(intent)
        }

        // The local card setup above stays in effect until the CMS answer arrives, and remains if
        // the request fails.
        cargarAccesosRapidosCms()

        // Posted so focus is requested once the view is attached and laid out, giving the Live
        // card initial focus for key navigation.
        cardLive.post {
            cardLive.requestFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards the lateinit views: if onCreate went to login they were never bound, and touching
        // them would throw.
        if (::quickCardsContainer.isInitialized) {
            cargarAccesosRapidosCms()
        }
    }

    private fun cargarAccesosRapidosCms() {
        // The result is moved to the UI thread and ignored if the activity is finishing or
        // destroyed by then, since its views would no longer be shown.
        SupabaseApi.obtenerAccesosRapidos(
            { sections ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        aplicarAccesosRapidosCms(sections)
                    }
                }
            },
            {
                // Si falla CMS, se mantienen las tarjetas locales ya configuradas.
            }
        )
    }

    /**
     * Sections are matched by key ignoring case; a missing section leaves its card's title and
     * image as they were.
     */
    private fun aplicarAccesosRapidosCms(sections: List<SupabaseQuickAccessSection>) {
        val sports = sections.find { it.key.equals("sports", ignoreCase = true) }
        val reality = sections.find { it.key.equals("reality", ignoreCase = true) }

        if (sports != null) {
            txtSportsTitle.text = sports.name.uppercase()
            cargarImagenCms(imgSports, sports.imageUrl, R.drawable.home_sports)
        }

        if (reality != null) {
            txtRealityTitle.text = reality.name.uppercase()
            cargarImagenCms(imgReality, reality.imageUrl, R.drawable.home_reality)
        }

        // Each entry is a sort key, a tag and the card view to place.
        val accessCards = mutableListOf<Triple<Int?, String, android.view.View>>()

        // Multiview queda permanente como acceso local.
        accessCards.add(Triple(0, "multiview", cardMultiView))

        // Sports se controla desde CMS; si no existe/no llega, se muestra por defecto.
        if (sports == null || sports.enabled) {
            // The CMS sortOrder decides the position; the defaults 1 and 2 keep sports before
            // reality when the CMS sends nothing.
            accessCards.add(Triple(sports?.sortOrder ?: 1, "sports", cardSports))
        }

        // Reality se controla desde CMS; si no existe/no llega, se muestra por defecto.
        if (reality == null || reality.enabled) {
            accessCards.add(Triple(reality?.sortOrder ?: 2, "reality", cardReality))
        }

        // sortedBy is stable, so equal keys keep insertion order: sports with sortOrder 0 ties
        // with multiview and stays after it. Example: sports 5 and reality 3 give multiview,
        // reality, sports.
        val ordered = accessCards.sortedBy { it.first }

        // Cards are detached and re-added in sorted order; a card disabled by the CMS is simply
        // not re-added, which hides it.
        quickCardsContainer.removeAllViews()

        ordered.forEachIndexed { index, entry ->
            val view = entry.third
            view.visibility = android.view.View.VISIBLE
            // Existing LinearLayout params are reused when present; -1 is MATCH_PARENT, and width
            // 0 with weight 1 splits the row equally among the cards.
            val params = (view.layoutParams as? android.widget.LinearLayout.LayoutParams)
                ?: android.widget.LinearLayout.LayoutParams(0, -1, 1f)

            params.width = 0
            params.height = -1
            params.weight = 1f
            // Outer edges get no margin and neighbours get 10dp each, so two adjacent cards sit
            // 20dp apart; with three cards the first has only an end margin and the last only a
            // start margin.
            params.marginStart = if (index == 0) 0 else dpToPx(10)
            params.marginEnd = if (index == ordered.lastIndex) 0 else dpToPx(10)
            view.layoutParams = params

            quickCardsContainer.addView(view)
        }

        txtQuickAccess.visibility = if (ordered.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        quickCardsContainer.visibility = if (ordered.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    private fun cargarImagenCms(imageView: ImageView, imageUrl: String, fallbackRes: Int) {
        // A blank URL skips Coil entirely and shows the bundled drawable.
        if (imageUrl.isBlank()) {
            imageView.setImageResource(fallbackRes)
            return
        }

        val imageLoader = Coil.imageLoader(imageView.context)

        // The fallback drawable is both the placeholder while loading and the image shown if the
        // request fails, so the card is never left empty.
        val request = ImageRequest.Builder(imageView.context)
            .data(imageUrl)
            .target(imageView)
            .crossfade(true)
            .placeholder(fallbackRes)
            .error(fallbackRes)
            .build()

        imageLoader.enqueue(request)
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: 10dp at density 1.5 gives 15px, and at density 1.33 gives 13px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun cerrarSesion() {
        // Caches are cleared and ParentalControlManager locks again before the session itself is
        // dropped, so nothing from this account carries into the next login.
        LiveTvPreloadCache.clear()
        CatalogSearchRepository.clear()
        SeriesInfoCache.limpiar()
        ParentalControlManager.lockAllForSession(this)
        sessionManager.clearSession()

        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards the whole back stack, so Back from login cannot return
        // here, and finish ends this instance too.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun abrirLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Same task reset as on logout, used when no session exists.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun configurarTarjeta(
        view: android.view.View,
        scaleFocused: Float,
        onClick: () -> Unit
    ) {
        view.setOnClickListener {
            onClick()
        }

        view.setOnFocusChangeListener { _, hasFocus ->
            val scale = if (hasFocus) scaleFocused else 1f
            view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(120)
                .start()
        }
    }
}
