/*
 * Shows one series' details and lets a D-pad user move between a favorite button, a horizontal
 * season row and a vertical episode list. onCreate reads the series and resume-target extras from
 * the launching Intent and loads the images. cargarInformacion then gets the series JSON from
 * SeriesInfoCache or XtreamClient and hands it to procesarRespuesta. That parser fills seasons and
 * episodesBySeason, falling back to scanning the raw text for balanced brackets when the response
 * is malformed or truncated. mostrarTemporada must run for a season before enfocarEpisodioActual
 * can focus it, because it sets currentSeasonNumber and clamps the remembered position in
 * episodeFocusBySeason. Clicking an episode launches PlayerActivity, and onResume refocuses that
 * episode when the user comes back.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * All screen state lives in these fields, and savedInstanceState is only passed to super, so a
 * recreated activity rebuilds everything from the Intent and the cache.
 */
class SeriesDetailActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IPTV_SERIES_DETAIL"
    }

    private lateinit var backdrop: ImageView
    private lateinit var cover: ImageView
    private lateinit var title: TextView
    private lateinit var metadata: TextView
    private lateinit var genre: TextView
    private lateinit var plot: TextView
    private lateinit var favoriteButton: TextView

    private lateinit var recyclerSeasons: RecyclerView
    private lateinit var recyclerEpisodes: RecyclerView

    private lateinit var seasonAdapter: SeasonAdapter
    private lateinit var episodeAdapter: EpisodeAdapter

    private var seriesId: String = ""
    private var seriesName: String = ""
    private var seriesCover: String = ""
    private var seriesBackdrop: String = ""

    /**
     * Resume target from the Intent: the episode id is tried first, then the season and episode
     * numbers, and -1 means the number was not supplied.
     */
    private var resumeEpisodeId: String = ""
    private var resumeSeasonNumber: Int = -1
    private var resumeEpisodeNumber: Int = -1
    /**
     * Set once the resume jump has been applied, so later calls to enfocarDestinoContinuar do
     * nothing.
     */
    private var resumeTargetApplied: Boolean = false

    /**
     * Index into seasons (the adapter position), not a season number.
     */
    private var selectedSeasonPosition: Int = 0
    /**
     * Season number currently shown in the episode list; it stays null until mostrarTemporada
     * first runs, and the focus helpers return early while it is null.
     */
    private var currentSeasonNumber: Int? = null

    private val seasons = mutableListOf<SeriesSeason>()
    /**
     * Keyed by season number; agregarEpisodios only adds a key when at least one episode with a
     * non-blank id was parsed.
     */
    private val episodesBySeason = mutableMapOf<Int, List<SeriesEpisode>>()
    /**
     * Last focused episode position per season number, so switching seasons and coming back
     * restores the same row.
     */
    private val episodeFocusBySeason = mutableMapOf<Int, Int>()

    /**
     * Set when an episode is launched; onResume clears it and refocuses the remembered episode.
     */
    private var returningFromPlayer: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)

        backdrop = findViewById(R.id.imgSeriesBackdrop)
        cover = findViewById(R.id.imgSeriesDetailCover)
        title = findViewById(R.id.txtSeriesDetailTitle)
        metadata = findViewById(R.id.txtSeriesMetadata)
        genre = findViewById(R.id.txtSeriesGenre)
        plot = findViewById(R.id.txtSeriesPlot)
        favoriteButton = findViewById(R.id.btnFavoriteSeries)

        recyclerSeasons = findViewById(R.id.recyclerSeasons)
        recyclerEpisodes = findViewById(R.id.recyclerEpisodes)

        recyclerSeasons.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        recyclerEpisodes.layoutManager =
            LinearLayoutManager(this)

        // Without item animators, adapter updates replace rows at once instead of animating them.
        recyclerSeasons.itemAnimator = null
        recyclerEpisodes.itemAnimator = null

        // The adapter starts empty because data arrives later through mostrarTemporada. Both click
        // and focus record the row position under the current season, so the position survives a
        // trip to the player or a season switch.
        episodeAdapter = EpisodeAdapter(
            items = mutableListOf(),
            onClick = { episode, position ->
                currentSeasonNumber?.let { seasonNumber ->
                    episodeFocusBySeason[seasonNumber] = position
                }

                returningFromPlayer = true
                reproducirEpisodio(episode)
            },
            onFocus = { position ->
                currentSeasonNumber?.let { seasonNumber ->
                    episodeFocusBySeason[seasonNumber] = position
                }
            },
            onBackToSeasons = {
                enfocarTemporadaSeleccionada()
            }
        )

        recyclerEpisodes.adapter = episodeAdapter

        // A missing SERIES_ID leaves seriesId blank, which makes the favorite button do nothing
        // and makes the cache and XtreamClient lookups use an empty id.
        seriesId = intent.getStringExtra("SERIES_ID") ?: ""
        seriesName = intent.getStringExtra("SERIES_NAME") ?: "Serie"
        seriesCover = intent.getStringExtra("SERIES_COVER") ?: ""
        seriesBackdrop = intent.getStringExtra("SERIES_BACKDROP") ?: ""

        resumeEpisodeId = intent.getStringExtra("RESUME_EPISODE_ID") ?: ""
        // -1 matches the "absent" value checked in tieneDestinoContinuar and
        // enfocarDestinoContinuar.
        resumeSeasonNumber = intent.getIntExtra("RESUME_SEASON_NUMBER", -1)
        resumeEpisodeNumber = intent.getIntExtra("RESUME_EPISODE_NUMBER", -1)

        title.text = seriesName
        configurarBotonFavorito()
        actualizarBotonFavorito()

        // The same placeholder is shown while loading, on a load error and when no cover URL was
        // passed.
        if (seriesCover.isNotBlank()) {
            cover.load(seriesCover) {
                crossfade(false)
                placeholder(R.drawable.catalog_poster_placeholder)
                error(R.drawable.catalog_poster_placeholder)
            }
        } else {
            cover.setImageResource(R.drawable.catalog_poster_placeholder)
        }

        if (seriesBackdrop.isNotBlank()) {
            backdrop.load(seriesBackdrop) {
                crossfade(false)
            }
        } else {
            // No backdrop URL leaves the backdrop view empty rather than showing a placeholder.
            backdrop.setImageDrawable(null)
        }

        // Runs last so every view and the episode adapter exist before parsed data is applied to
        // them.
        cargarInformacion()
    }

    private fun configurarBotonFavorito() {
        favoriteButton.setOnClickListener {
            // Without an id there is nothing to store, so the click is ignored.
            if (seriesId.isBlank()) return@setOnClickListener

            FavoritesManager.toggleSeries(
                this,
                SeriesItem(
                    id = seriesId,
                    name = seriesName,
                    cover = seriesCover
                )
            )

            // Re-reads the stored state so the label matches what toggleSeries saved.
            actualizarBotonFavorito()
        }

        // Cancelling first stops a running grow or shrink animation before the next one starts. On
        // focus the button grows to 1.06 scale and gains 9dp of elevation in 120 ms, and it
        // returns to normal in 100 ms.
        favoriteButton.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()

            if (hasFocus) {
                view.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .translationZ(9f.dpToPxFloat())
                    .setDuration(120)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            } else {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(100)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        // D-pad down from the button jumps straight to the selected season chip. Returning true
        // consumes the key so the default focus search does not also move focus.
        favoriteButton.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                enfocarTemporadaSeleccionada()
                true
            } else {
                false
            }
        }
    }

    /**
     * Label reflects FavoritesManager. It is called on create, after each toggle and in onResume,
     * so a change made while another screen was in front is shown on return.
     */
    private fun actualizarBotonFavorito() {
        val activo = FavoritesManager.isSeriesFavorite(this, seriesId)
        favoriteButton.text = if (activo) {
            "✓   EN MI LISTA"
        } else {
            "+   MI LISTA"
        }
    }

    /**
     * Arriba en Temporadas -> Mi Lista
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are inspected, and only DPAD_UP is handled.
        // encontrarPosicionRecycler walks up the ancestors, so focus on any descendant of a season
        // item counts as being in the season row, and that event is consumed. Every other key goes
        // to the normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val focused = currentFocus

            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val seasonPosition =
                        encontrarPosicionRecycler(focused, recyclerSeasons)

                    if (seasonPosition >= 0) {
                        favoriteButton.requestFocus()
                        return true
                    }
                }

            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * A cached response is processed right away and the network is skipped. On a miss, the raw
     * response is cached before parsing, so the next open of this series reuses it even if parsing
     * fails. On error, a message replaces the plot and focus goes to the favorite button so the
     * D-pad still has a target.
     */
    private fun cargarInformacion() {
        SeriesInfoCache.obtener(seriesId)?.let { cached ->
            procesarRespuesta(cached)
            return
        }

        XtreamClient.obtenerInfoSerie(
            seriesId = seriesId,
            onSuccess = { response ->
                SeriesInfoCache.guardar(seriesId, response)
                procesarRespuesta(response)
            },
            onError = { error ->
                Log.e(TAG, "Error cargando información: $error")

                runOnUiThread {
                    plot.text = "No se pudo cargar la información"
                    favoriteButton.requestFocus()
                }
            }
        )
    }

    /**
     * Parses the series info into seasons, episodes and header text, then applies it on the UI
     * thread. Any exception inside is caught at the bottom, which shows an error message instead
     * of crashing.
     */
    private fun procesarRespuesta(respuesta: String) {
        try {
            // Leading whitespace and a byte order mark would make JSONObject reject the text.
            val limpio = respuesta.trim().removePrefix("\uFEFF")

            // root is null when the whole text is not valid JSON, for example a truncated
            // response.
            val root = try {
                JSONObject(limpio)
            } catch (exception: Exception) {
                null
            }

            var info: JSONObject? = null
            var allEpisodesArrayRaw: JSONArray? = null
            var allEpisodesObjectRaw: JSONObject? = null

            if (root != null) {
                info = root.optJSONObject("info")
                allEpisodesArrayRaw = root.optJSONArray("seasons")
                allEpisodesObjectRaw = root.optJSONObject("episodes")
            }

            // Each section missing from a full parse is looked up separately in the raw text, so a
            // response cut off inside "episodes" can still supply "info" and "seasons".
            if (info == null) {
                info = extraerObjetoPorClave(limpio, "info")
            }
            if (allEpisodesArrayRaw == null) {
                allEpisodesArrayRaw = extraerArrayPorClave(limpio, "seasons")
            }
            if (allEpisodesObjectRaw == null) {
                allEpisodesObjectRaw = extraerObjetoPorClave(limpio, "episodes")
            }

            // optString gives "null" for a JSON null; the UI hides the genre in that case.
            val genreText = info?.optString("genre").orEmpty()

            // A blank plot or a literal "null" falls back to a fixed message.
            val plotText =
                info?.optString("plot")
                    ?.takeIf {
                        it.isNotBlank() && !it.equals("null", true)
                    }
                    ?: "Sin sinopsis disponible"

            val rating = info?.optString("rating").orEmpty()

            // Only the year is kept, e.g. "2019-05-01" becomes "2019". A JSON null read as "null"
            // stays "null" after take(4), which the check below catches.
            var year = info?.optString("releaseDate").orEmpty()
            if (year.length >= 4) {
                year = year.take(4)
            }

            // release_date is read only when releaseDate gave nothing, or a JSON null.
            if (year.isBlank() || year.equals("null", true)) {
                year = info?.optString("release_date").orEmpty()

                if (year.length >= 4) {
                    year = year.take(4)
                }
            }

            // Raw value; formatearRuntime decides how it is shown.
            val runtime = info?.optString("episode_run_time").orEmpty()

            // Seasons come from the "seasons" array. Entries without a season_number of 0 or more
            // are skipped, and a blank name becomes "Temporada N".
            seasons.clear()

            if (allEpisodesArrayRaw != null) {
                for (i in 0 until allEpisodesArrayRaw.length()) {
                    val seasonObject = allEpisodesArrayRaw.optJSONObject(i) ?: continue

                    val seasonNumber =
                        seasonObject.optInt("season_number", -1)

                    if (seasonNumber < 0) continue

                    val seasonName =
                        seasonObject.optString("name").ifBlank {
                            "Temporada $seasonNumber"
                        }

                    seasons.add(
                        SeriesSeason(
                            number = seasonNumber,
                            name = seasonName
                        )
                    )
                }
            }

            // Keys of the "episodes" object are season numbers as strings. Non-numeric keys and
            // values that are not arrays are skipped.
            episodesBySeason.clear()

            if (allEpisodesObjectRaw != null) {
                val keys = allEpisodesObjectRaw.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    val seasonNumber = key.toIntOrNull() ?: continue
                    val episodesArray =
                        allEpisodesObjectRaw.optJSONArray(key) ?: continue

                    agregarEpisodios(seasonNumber, episodesArray)
                }
            } else {
                // The "episodes" object could not be parsed at all, so complete per-season arrays
                // are recovered from the raw text.
                val episodiosRecuperados = recuperarEpisodesTruncados(limpio)

                for ((seasonNumber, episodesArray) in episodiosRecuperados) {
                    agregarEpisodios(seasonNumber, episodesArray)
                }
            }

            // With no usable "seasons" array, seasons are built from the episode keys in ascending
            // order.
            if (seasons.isEmpty()) {
                val keys = episodesBySeason.keys.sorted()

                for (seasonNumber in keys) {
                    seasons.add(
                        SeriesSeason(
                            number = seasonNumber,
                            name = "Temporada $seasonNumber"
                        )
                    )
                }
            }

            // Keeps only seasons with episodes, drops repeated numbers (the first is kept) and
            // sorts by number. For example, seasons 2, 1, 1, 3 with episodes only for 1 and 2
            // become 1, 2.
            val seasonsConEpisodios = seasons
                .filter { !episodesBySeason[it.number].isNullOrEmpty() }
                .distinctBy { it.number }
                .sortedBy { it.number }

            seasons.clear()
            seasons.addAll(seasonsConEpisodios)

            // Views are only touched inside runOnUiThread.
            runOnUiThread {
                genre.text = genreText

                genre.visibility =
                    if (genreText.isBlank() || genreText.equals("null", true)) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }

                plot.text = plotText

                val metadataText =
                    construirMetadata(rating, year, runtime)

                metadata.text = metadataText

                metadata.visibility =
                    if (metadataText.isNotBlank()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                // A new SeasonAdapter is built on every parse and receives the same seasons list
                // object this activity mutates.
                seasonAdapter = SeasonAdapter(
                    seasons = seasons,
                    onSeasonSelected = { season, position ->
                        selectedSeasonPosition = position
                        mostrarTemporada(season)
                    },
                    onMoveDown = {
                        recyclerEpisodes.post {
                            enfocarEpisodioActual()
                        }
                    }
                )

                recyclerSeasons.adapter = seasonAdapter

                // With no seasons, the episode list is cleared and the favorite button is the only
                // focus target.
                if (seasons.isEmpty()) {
                    episodeAdapter.actualizar(emptyList())
                    favoriteButton.requestFocus()
                    return@runOnUiThread
                }

                // Opens on the resume season when it exists, otherwise on the first one. For
                // example, resumeSeasonNumber 3 with seasons 1, 2, 3 gives position 2, and -1
                // gives 0.
                selectedSeasonPosition =
                    seasons.indexOfFirst {
                        it.number == resumeSeasonNumber
                    }.takeIf { index ->
                        index >= 0
                    } ?: 0

                seasonAdapter.seleccionar(selectedSeasonPosition)
                mostrarTemporada(seasons[selectedSeasonPosition])

                // The 100 ms delay gives the freshly filled episode list time to bind rows before
                // the resume episode is focused. Without a resume target, focus goes to the
                // selected season chip.
                if (tieneDestinoContinuar()) {
                    recyclerEpisodes.postDelayed({
                        enfocarDestinoContinuar()
                    }, 100)
                } else {
                    recyclerSeasons.post {
                        enfocarTemporadaSeleccionada()
                    }
                }
            }
        } catch (exception: Exception) {
            // Anything thrown while parsing or building the lists lands here, and the plot shows
            // an error instead.
            Log.e(TAG, "Error procesando serie", exception)

            runOnUiThread {
                plot.text = "No se pudo procesar la información"
                favoriteButton.requestFocus()
            }
        }
    }

    /**
     * A resume target exists if an episode id was given, or if both the season and episode numbers
     * were given.
     */
    private fun tieneDestinoContinuar(): Boolean {
        return resumeEpisodeId.isNotBlank() ||
                (resumeSeasonNumber >= 0 && resumeEpisodeNumber >= 0)
    }

    /**
     * Applies the resume target once, within whatever season is currently shown. That is the
     * resume season only if it was found; otherwise it is the first season. The episode is matched
     * by id first, then by episode number, and otherwise the first row is used. The result is
     * written into episodeFocusBySeason so later refocusing returns to it.
     */
    private fun enfocarDestinoContinuar() {
        if (resumeTargetApplied) return

        val seasonNumber = currentSeasonNumber ?: return
        val episodes = episodesBySeason[seasonNumber] ?: return

        if (episodes.isEmpty()) return

        var targetPosition = -1

        if (resumeEpisodeId.isNotBlank()) {
            targetPosition = episodes.indexOfFirst {
                it.id == resumeEpisodeId
            }
        }

        if (targetPosition < 0 && resumeEpisodeNumber >= 0) {
            targetPosition = episodes.indexOfFirst {
                it.episodeNumber == resumeEpisodeNumber
            }
        }

        if (targetPosition < 0) {
            targetPosition = 0
        }

        targetPosition = targetPosition.coerceIn(0, episodes.lastIndex)

        episodeFocusBySeason[seasonNumber] = targetPosition
        resumeTargetApplied = true

        enfocarEpisodioActual()
    }

    /**
     * Builds the episode list for one season. Entries without an id are dropped. A missing
     * episode_num defaults to the entry's index in the raw array plus one, so a third element
     * without it gets 3 even if an earlier entry was skipped. The list is only stored when
     * non-empty, and it replaces any earlier list for that season.
     */
    private fun agregarEpisodios(
        seasonNumber: Int,
        array: JSONArray
    ) {
        val lista = mutableListOf<SeriesEpisode>()

        for (i in 0 until array.length()) {
            val episodeObject = array.optJSONObject(i) ?: continue
            val id = episodeObject.optString("id")

            if (id.isBlank()) continue

            val episodeNumber =
                episodeObject.optInt("episode_num", i + 1)

            val title =
                episodeObject.optString("title").ifBlank {
                    "Episodio $episodeNumber"
                }

            // A JSON null read as "null" becomes an empty extension; a blank value passes through
            // as blank.
            val extension =
                episodeObject
                    .optString("container_extension")
                    .takeUnless {
                        it.equals("null", true)
                    }.orEmpty()

            // An empty direct source is sent to the player when the field is blank or null.
            val directSource =
                episodeObject
                    .optString("direct_source")
                    .takeIf {
                        it.isNotBlank() && !it.equals("null", true)
                    }.orEmpty()

            lista.add(
                SeriesEpisode(
                    id = id,
                    episodeNumber = episodeNumber,
                    title = title,
                    extension = extension,
                    season = seasonNumber,
                    directSource = directSource
                )
            )
        }

        if (lista.isNotEmpty()) {
            episodesBySeason[seasonNumber] = lista
        }
    }

    /**
     * Sets currentSeasonNumber, swaps the episode data and clamps the saved focus to the new list
     * without requesting focus. For example, a saved position of 12 in a season with 8 episodes
     * becomes 7.
     */
    private fun mostrarTemporada(season: SeriesSeason) {
        currentSeasonNumber = season.number

        val episodes =
            episodesBySeason[season.number] ?: emptyList()

        episodeAdapter.actualizar(episodes)

        val savedFocus =
            episodeFocusBySeason[season.number] ?: 0

        val targetFocus =
            if (episodes.isEmpty()) {
                0
            } else {
                savedFocus.coerceIn(0, episodes.lastIndex)
            }

        episodeFocusBySeason[season.number] = targetFocus
    }

    /**
     * Scrolls first so the chip's view holder exists, then requests focus on the next frame. If
     * the holder is still not bound, focus is left where it was.
     */
    private fun enfocarTemporadaSeleccionada() {
        if (seasons.isEmpty()) {
            favoriteButton.requestFocus()
            return
        }

        // Clamped because the seasons list can change after selectedSeasonPosition was set.
        val position =
            selectedSeasonPosition.coerceIn(0, seasons.lastIndex)

        recyclerSeasons.scrollToPosition(position)

        recyclerSeasons.post {
            val holder =
                recyclerSeasons.findViewHolderForAdapterPosition(position)

            holder?.itemView?.requestFocus()
        }
    }

    /**
     * Focuses the remembered episode of the current season, placing it 8dp below the top of the
     * list. If its row is not bound on the next frame, it tries once more 60 ms later and then
     * gives up.
     */
    private fun enfocarEpisodioActual() {
        val seasonNumber = currentSeasonNumber ?: return
        val episodes = episodesBySeason[seasonNumber] ?: return

        if (episodes.isEmpty()) return

        val target =
            (episodeFocusBySeason[seasonNumber] ?: 0)
                .coerceIn(0, episodes.lastIndex)

        val layoutManager =
            recyclerEpisodes.layoutManager as? LinearLayoutManager ?: return

        layoutManager.scrollToPositionWithOffset(
            target,
            dpToPx(8)
        )

        recyclerEpisodes.post {
            val holder =
                recyclerEpisodes.findViewHolderForAdapterPosition(target)

            if (holder != null) {
                holder.itemView.requestFocus()
                return@post
            }

            recyclerEpisodes.postDelayed({
                recyclerEpisodes
                    .findViewHolderForAdapterPosition(target)
                    ?.itemView
                    ?.requestFocus()
            }, 60)
        }
    }

    /**
     * Passes the ids, extension and direct source the player needs, plus the series, season and
     * episode numbers. The cover URL goes under both CONTENT_POSTER and SERIES_COVER.
     */
    private fun reproducirEpisodio(episode: SeriesEpisode) {
        if (episode.id.isBlank()) return

        returningFromPlayer = true

        val intent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("EPISODE_ID", episode.id)
            putExtra("EPISODE_EXTENSION", episode.extension)
            putExtra("EPISODE_DIRECT_SOURCE", episode.directSource)
            putExtra("CHANNEL_NAME", episode.title)
            putExtra("CONTENT_POSTER", seriesCover)

            putExtra("SERIES_ID", seriesId)
            putExtra("SERIES_NAME", seriesName)
            putExtra("SERIES_COVER", seriesCover)

            putExtra("SEASON_NUMBER", episode.season)
            putExtra("EPISODE_NUMBER", episode.episodeNumber)
        }

        startActivity(intent)
    }

    /**
     * Refreshes the favorite label, since it may have changed on another screen. After returning
     * from the player, it waits 120 ms before refocusing the last episode so the list can lay out
     * again.
     */
    override fun onResume() {
        super.onResume()

        if (::favoriteButton.isInitialized) {
            actualizarBotonFavorito()
        }

        if (returningFromPlayer) {
            returningFromPlayer = false

            recyclerEpisodes.postDelayed({
                enfocarEpisodioActual()
            }, 120)
        }
    }

    /**
     * Joins year, runtime and rating in that order, skipping missing or "null" parts. For example,
     * "2019", "45" and "7.5" give "2019   •   45 min   •   ★ 7.5". An all-empty result hides the
     * metadata view.
     */
    private fun construirMetadata(
        rating: String,
        year: String,
        runtime: String
    ): String {
        val partes = mutableListOf<String>()

        if (
            year.isNotBlank() &&
            !year.equals("null", true)
        ) {
            partes.add(year)
        }

        val runtimeFormateado =
            formatearRuntime(runtime)

        if (runtimeFormateado.isNotBlank()) {
            partes.add(runtimeFormateado)
        }

        if (
            rating.isNotBlank() &&
            !rating.equals("null", true)
        ) {
            partes.add("★ $rating")
        }

        return partes.joinToString("   •   ")
    }

    private fun formatearRuntime(
        runtime: String
    ): String {
        val limpio =
            runtime.trim().lowercase(Locale.ROOT)

        if (
            limpio.isBlank() ||
            limpio == "0" ||
            limpio == "0 min" ||
            limpio == "0.0" ||
            limpio == "null"
        ) {
            return ""
        }

        limpio.toDoubleOrNull()?.let { minutos ->
            if (minutos <= 0.0) return ""

            val entero =
                if (minutos % 1.0 == 0.0) {
                    minutos.toInt().toString()
                } else {
                    minutos.toString()
                }

            return "$entero min"
        }

        return runtime.trim()
    }

    /**
     * Climbs from the focused view until it reaches a direct child of the recycler. It returns
     * that child's adapter position, which can itself be -1 (NO_POSITION), or -1 when the view is
     * outside the recycler.
     */
    private fun encontrarPosicionRecycler(
        focused: View?,
        recycler: RecyclerView
    ): Int {
        if (focused == null) return -1

        var current: View? = focused

        while (current != null) {
            val parent = current.parent

            if (parent == recycler) {
                return recycler.getChildAdapterPosition(current)
            }

            current = parent as? View
        }

        return -1
    }

    /**
     * Null when the key or a balanced object is not found, or when the extracted text is not valid
     * JSON.
     */
    private fun extraerObjetoPorClave(
        texto: String,
        clave: String
    ): JSONObject? {
        val valor =
            extraerValorBalanceado(
                texto = texto,
                clave = clave,
                apertura = '{',
                cierre = '}'
            ) ?: return null

        return try {
            JSONObject(valor)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Same as extraerObjetoPorClave but for arrays, so a "seasons" array can be salvaged from text
     * that failed to parse as a whole.
     */
    private fun extraerArrayPorClave(
        texto: String,
        clave: String
    ): JSONArray? {
        val valor =
            extraerValorBalanceado(
                texto = texto,
                clave = clave,
                apertura = '[',
                cierre = ']'
            ) ?: return null

        return try {
            JSONArray(valor)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Finds the first occurrence of the quoted key at any nesting level, then the first opening
     * character after it. It counts depth until that bracket closes. Characters inside strings,
     * including escaped quotes, are ignored, so in "info":{"a":"}"} the quoted brace does not
     * close the object. It returns null when the text ends before the depth returns to zero, as in
     * a truncated response.
     */
    private fun extraerValorBalanceado(
        texto: String,
        clave: String,
        apertura: Char,
        cierre: Char
    ): String? {
        val claveIndex =
            texto.indexOf("\"$clave\"")

        if (claveIndex == -1) return null

        val inicio =
            texto.indexOf(apertura, claveIndex)

        if (inicio == -1) return null

        var profundidad = 0
        var enString = false
        var escapado = false

        for (i in inicio until texto.length) {
            val caracter = texto[i]

            if (enString) {
                when {
                    escapado -> escapado = false
                    caracter == '\\' -> escapado = true
                    caracter == '"' -> enString = false
                }

                continue
            }

            when (caracter) {
                '"' -> enString = true
                apertura -> profundidad++

                cierre -> {
                    profundidad--

                    if (profundidad == 0) {
                        return texto.substring(
                            inicio,
                            i + 1
                        )
                    }
                }
            }
        }

        return null
    }

    // Recupera los arrays de episodios completos por temporada aunque la respuesta venga truncada.
    private fun recuperarEpisodesTruncados(
        texto: String
    ): Map<Int, JSONArray> {
        val recuperados =
            mutableMapOf<Int, JSONArray>()

        val episodesIndex =
            texto.indexOf("\"episodes\"")

        if (episodesIndex == -1) {
            return recuperados
        }

        val episodesObject =
            texto.indexOf('{', episodesIndex)

        if (episodesObject == -1) {
            return recuperados
        }

        // Starts at 1 because scanning begins just after the object's opening brace.
        var profundidad = 1
        var inString = false
        var escapado = false

        var i = episodesObject + 1

        while (
            i < texto.length &&
            profundidad > 0
        ) {
            val c = texto[i]

            if (inString) {
                if (escapado) {
                    escapado = false
                } else if (c == '\\') {
                    escapado = true
                } else if (c == '"') {
                    inString = false
                }

                i++
                continue
            }

            when {
                // At depth 1 a quote begins a key, or a string value treated the same way; deeper
                // strings only toggle inString.
                c == '"' && profundidad == 1 -> {
                    val finClave =
                        encontrarFinString(texto, i)

                    // An unterminated key means the text ends inside it, so the rest is consumed
                    // as string content.
                    if (finClave == -1) {
                        inString = true
                        i++
                        continue
                    }

                    val seasonNumber =
                        texto
                            .substring(i + 1, finClave)
                            .toIntOrNull()

                    // A non-numeric key is treated as an ordinary string and skipped character by
                    // character.
                    if (seasonNumber == null) {
                        inString = true
                        i++
                        continue
                    }

                    var cursor = finClave + 1

                    while (
                        cursor < texto.length &&
                        (
                                texto[cursor].isWhitespace() ||
                                        texto[cursor] == ':'
                                )
                    ) {
                        cursor++
                    }

                    if (
                        cursor < texto.length &&
                        texto[cursor] == '['
                    ) {
                        // Yields null when the array never closes, which leaves this season out.
                        val valor =
                            extraerBalanceadoDesde(
                                texto = texto,
                                inicio = cursor,
                                apertura = '[',
                                cierre = ']'
                            )

                        // A balanced array that still fails to parse is skipped silently, but the
                        // scan still jumps past it.
                        if (valor != null) {
                            try {
                                recuperados[seasonNumber] =
                                    JSONArray(valor)
                            } catch (_: Exception) {
                            }

                            // Lands on the character right after the closing bracket, since valor
                            // starts at cursor.
                            i = cursor + valor.length
                            continue
                        }
                    }

                    // Without a usable array after the key, the key is re-read as a plain string
                    // from its first character, and the scan continues after its closing quote.
                    inString = true
                }

                c == '"' -> {
                    inString = true
                }

                // Braces at other depths are counted so keys inside nested objects are never taken
                // as season numbers.
                c == '{' -> {
                    profundidad++
                }

                c == '}' -> {
                    profundidad--
                }
            }

            i++
        }

        return recuperados
    }

    /**
     * Returns the index of the quote that closes the string opened at inicio, skipping
     * backslash-escaped characters, or -1 when the text ends first.
     */
    private fun encontrarFinString(
        texto: String,
        inicio: Int
    ): Int {
        var escapado = false

        for (i in inicio + 1 until texto.length) {
            val c = texto[i]

            if (escapado) {
                escapado = false
                continue
            }

            if (c == '\\') {
                escapado = true
                continue
            }

            if (c == '"') {
                return i
            }
        }

        return -1
    }

    /**
     * Same depth counting as extraerValorBalanceado, but starting exactly at inicio instead of
     * searching for a key. For example, [{"t":"a]"}] is returned whole because the bracket inside
     * the string is ignored.
     */
    private fun extraerBalanceadoDesde(
        texto: String,
        inicio: Int,
        apertura: Char,
        cierre: Char
    ): String? {
        var profundidad = 0
        var enString = false
        var escapado = false

        for (i in inicio until texto.length) {
            val c = texto[i]

            if (enString) {
                when {
                    escapado -> escapado = false
                    c == '\\' -> escapado = true
                    c == '"' -> enString = false
                }

                continue
            }

            when (c) {
                '"' -> enString = true
                apertura -> profundidad++

                cierre -> {
                    profundidad--

                    if (profundidad == 0) {
                        return texto.substring(
                            inicio,
                            i + 1
                        )
                    }
                }
            }
        }

        return null
    }

    /**
     * The result is truncated toward zero; at density 1.5, 8dp gives 12px.
     */
    private fun dpToPx(
        dp: Int
    ): Int {
        return (
                dp * resources.displayMetrics.density
                ).toInt()
    }

    /**
     * The float version keeps the fraction and is used for the animated elevation.
     */
    private fun Float.dpToPxFloat(): Float {
        return this * resources.displayMetrics.density
    }
}
