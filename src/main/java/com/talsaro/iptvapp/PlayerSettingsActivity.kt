/*
 * Lets the user pick a playback engine mode for each content category, apply one mode to every
 * category, and switch the FFmpeg fallback on or off. onCreate binds eight rows, gives each a
 * click action and a focus animation through configurarFila, lays out D-pad focus, then draws the
 * rows. Each change is written straight to PlaybackEnginePreferences and then refrescar rereads
 * the stored values to rebuild every row's text, so the screen keeps no selection state of its
 * own. onResume redraws again so values changed elsewhere show up.
 */
package com.talsaro.iptvapp

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PlayerSettingsActivity : AppCompatActivity() {
    private lateinit var rowPlayerAll: TextView
    private lateinit var rowPlayerLive: TextView
    private lateinit var rowPlayerSports: TextView
    private lateinit var rowPlayerReality: TextView
    private lateinit var rowPlayerMovies: TextView
    private lateinit var rowPlayerSeries: TextView
    private lateinit var rowPlayerMultiview: TextView
    private lateinit var rowPlayerFallback: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_player_settings)

        rowPlayerAll = findViewById(R.id.rowPlayerAll)
        rowPlayerLive = findViewById(R.id.rowPlayerLive)
        rowPlayerSports = findViewById(R.id.rowPlayerSports)
        rowPlayerReality = findViewById(R.id.rowPlayerReality)
        rowPlayerMovies = findViewById(R.id.rowPlayerMovies)
        rowPlayerSeries = findViewById(R.id.rowPlayerSeries)
        rowPlayerMultiview = findViewById(R.id.rowPlayerMultiview)
        rowPlayerFallback = findViewById(R.id.rowPlayerFallback)

        configurarFila(rowPlayerAll) { mostrarSelectorGlobal() }
        configurarFila(rowPlayerLive) { mostrarSelectorReproductor("live", "TV en vivo") }
        configurarFila(rowPlayerSports) { mostrarSelectorReproductor("sports", "Eventos deportivos") }
        configurarFila(rowPlayerReality) { mostrarSelectorReproductor("reality", "Reality") }
        configurarFila(rowPlayerMovies) { mostrarSelectorReproductor("movie", "Películas") }
        configurarFila(rowPlayerSeries) { mostrarSelectorReproductor("series", "Series") }
        configurarFila(rowPlayerMultiview) { mostrarSelectorReproductor("multiview", "Pantalla múltiple") }
        // Toggles by reading the stored flag and writing its inverse, then redraws so the row
        // shows the new state at once.
        configurarFila(rowPlayerFallback) {
            val activo = PlaybackEnginePreferences.fallbackEnabled(this)
            PlaybackEnginePreferences.setFallbackEnabled(this, !activo)
            refrescar()
        }

        configurarNavegacion()
        refrescar()
        // Posting defers the focus request until the view is attached and laid out, so initial
        // D-pad focus lands on the global row.
        rowPlayerAll.post { rowPlayerAll.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Guards against touching lateinit rows before onCreate has bound them, which would throw
        // UninitializedPropertyAccessException.
        if (::rowPlayerAll.isInitialized) refrescar()
    }

    /**
     * Rows form a two-column grid: All|Live, Sports|Reality, Movies|Series, Multiview|Fallback.
     * Left and right move across a pair, and up and down stay within a column, e.g. Reality goes
     * up to Live and down to Series.
     */
    private fun configurarNavegacion() {
        rowPlayerAll.nextFocusRightId = rowPlayerLive.id
        rowPlayerAll.nextFocusDownId = rowPlayerSports.id

        rowPlayerLive.nextFocusLeftId = rowPlayerAll.id
        rowPlayerLive.nextFocusDownId = rowPlayerReality.id

        rowPlayerSports.nextFocusUpId = rowPlayerAll.id
        rowPlayerSports.nextFocusRightId = rowPlayerReality.id
        rowPlayerSports.nextFocusDownId = rowPlayerMovies.id

        rowPlayerReality.nextFocusUpId = rowPlayerLive.id
        rowPlayerReality.nextFocusLeftId = rowPlayerSports.id
        rowPlayerReality.nextFocusDownId = rowPlayerSeries.id

        rowPlayerMovies.nextFocusUpId = rowPlayerSports.id
        rowPlayerMovies.nextFocusRightId = rowPlayerSeries.id
        rowPlayerMovies.nextFocusDownId = rowPlayerMultiview.id

        rowPlayerSeries.nextFocusUpId = rowPlayerReality.id
        rowPlayerSeries.nextFocusLeftId = rowPlayerMovies.id
        rowPlayerSeries.nextFocusDownId = rowPlayerFallback.id

        rowPlayerMultiview.nextFocusUpId = rowPlayerMovies.id
        rowPlayerMultiview.nextFocusRightId = rowPlayerFallback.id

        rowPlayerFallback.nextFocusUpId = rowPlayerSeries.id
        rowPlayerFallback.nextFocusLeftId = rowPlayerMultiview.id
    }

    private fun mostrarSelectorReproductor(
        contentType: String,
        nombre: String
    ) {
        // Parallel to labels: the item index picked in the dialog selects the stored value at the
        // same index.
        val values = arrayOf(
            "auto",
            "media3_enhanced",
            "media3_native"
        )
        val labels = arrayOf(
            "Automático · recomendado",
            "Media3 mejorado · FFmpeg",
            "Media3 nativo"
        )
        // A stored mode not in values gives indexOf -1, which coerceAtLeast turns into 0, so
        // "auto" is preselected. For example, an unknown stored string is shown as Automático.
        val current = values.indexOf(PlaybackEnginePreferences.getMode(this, contentType)).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Reproductor · $nombre")
            .setSingleChoiceItems(labels, current) { dialog, which ->
                PlaybackEnginePreferences.setMode(this, contentType, values[which])
                // Saving happens on tap, before dismissing; Cancel leaves the stored mode
                // untouched.
                refrescar()
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * setItems shows no preselection and closes the dialog after a tap. Index 0, and any index
     * other than 1 or 2, writes "auto".
     */
    private fun mostrarSelectorGlobal() {
        val labels = arrayOf(
            "Automático · recomendado",
            "Media3 mejorado en todo",
            "Media3 nativo en todo"
        )
        AlertDialog.Builder(this)
            .setTitle("Aplicar modo de reproducción a todo")
            .setItems(labels) { _, which ->
                when (which) {
                    1 -> PlaybackEnginePreferences.setAll(this, "media3_enhanced")
                    2 -> PlaybackEnginePreferences.setAll(this, "media3_native")
                    else -> PlaybackEnginePreferences.setAll(this, "auto")
                }
                refrescar()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * The global row's text is fixed; each category row shows resolvedLabel for its content type
     * key, which must match the keys passed to mostrarSelectorReproductor.
     */
    private fun refrescar() {
        rowPlayerAll.text = settingText(
            "Aplicar modo a todo",
            "Mejorado / Nativo / Automático"
        )
        rowPlayerLive.text = settingText("TV en vivo", PlaybackEnginePreferences.resolvedLabel(this, "live"))
        rowPlayerSports.text = settingText("Eventos deportivos", PlaybackEnginePreferences.resolvedLabel(this, "sports"))
        rowPlayerReality.text = settingText("Reality", PlaybackEnginePreferences.resolvedLabel(this, "reality"))
        rowPlayerMovies.text = settingText("Películas", PlaybackEnginePreferences.resolvedLabel(this, "movie"))
        rowPlayerSeries.text = settingText("Series", PlaybackEnginePreferences.resolvedLabel(this, "series"))
        rowPlayerMultiview.text = settingText("Pantalla múltiple", PlaybackEnginePreferences.resolvedLabel(this, "multiview"))
        rowPlayerFallback.text = settingText(
            "Fallback a FFmpeg",
            if (PlaybackEnginePreferences.fallbackEnabled(this)) "Sí · si Media3 nativo falla" else "No"
        )
    }

    /**
     * Puts the title and state on two lines, e.g. "Fallback a FFmpeg\nNo".
     */
    private fun settingText(
        titulo: String,
        estado: String
    ): String = "$titulo\n$estado"

    private fun configurarFila(
        view: View,
        onActivate: () -> Unit
    ) {
        view.setOnClickListener { onActivate() }
        // Focus changes drive only the scale and elevation animation; activation comes from the
        // click listener, which D-pad center also fires.
        view.setOnFocusChangeListener { currentFocus, hasFocus ->
            animarFoco(currentFocus, hasFocus)
        }
    }

    private fun animarFoco(
        view: View,
        hasFocus: Boolean
    ) {
        // Cancelling first stops rapid focus changes from stacking animations, so the next one
        // starts from the current scale.
        view.animate().cancel()
        view.animate()
            .scaleX(if (hasFocus) FOCUS_GROUP_SCALE else 1f)
            .scaleY(if (hasFocus) FOCUS_GROUP_SCALE else 1f)
            .translationZ(if (hasFocus) dp(3).toFloat() else 0f)
            .setDuration(100L)
            .start()
    }

    /**
     * Converts dp to pixels and truncates, e.g. dp(3) at density 2.0 gives 6, and at density 1.5
     * gives 4 (4.5 truncated).
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Focused rows grow by 1 percent on each axis.
        private const val FOCUS_GROUP_SCALE = 1.01f
    }
}
