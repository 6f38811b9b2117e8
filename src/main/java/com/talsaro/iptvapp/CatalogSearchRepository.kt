/*
 * Keeps one shared, in-memory search index of movies and series, filled from the Xtream client and
 * pushed to listeners as snapshots. A preload first asks for the whole catalog in one request. If
 * that reply is missing, fails or looks truncated, it walks the categories one request at a time,
 * with a pause between replies. All state sits behind one lock, and a generation counter lets
 * clear() cut off any load chain already running. Listeners get a fresh snapshot after every
 * change.
 */
package com.talsaro.iptvapp

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object CatalogSearchRepository {

    private const val MAX_PARALLEL_REQUESTS  = 1
    /**
     * Pause in milliseconds, given to postDelayed after each category reply before the next
     * category request starts.
     */
    private const val DELAY_BETWEEN_REQUESTS = 150L
    private const val TYPE_MOVIES = "movies"
    private const val TYPE_SERIES = "series"

    /**
     * Per-type state: items are keyed by id in insertion order, so merging an id again replaces
     * its value but keeps its place. loading and complete gate preload, while loadedGroups and
     * totalGroups count progress in the per-category walk and stay 0 when the single bulk request
     * succeeds.
     */
    private data class CatalogState(
        val items: LinkedHashMap<String, CatalogSearchItem> = linkedMapOf(),
        var loading: Boolean = false,
        var complete: Boolean = false,
        var loadedGroups: Int = 0,
        var totalGroups: Int = 0
    )

    /**
     * complete is true only when the raw reply looked like a whole JSON array, which decides
     * whether the category walk is skipped.
     */
    private data class ParsedCatalog(
        val items: List<CatalogSearchItem>,
        val complete: Boolean
    )

    /**
     * Copy of a CatalogState made under the lock, so listeners can read it while loading goes on.
     */
    data class Snapshot(
        val items: List<CatalogSearchItem>,
        val loading: Boolean,
        val complete: Boolean,
        val loadedGroups: Int,
        val totalGroups: Int
    )

    private val movieState = CatalogState()
    private val seriesState = CatalogState()

    /** Bumped by clear(), so a load chain started before it stops and drops its replies. */
    @Volatile
    private var generation = 0

    private val lock = Any()
    /**
     * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<(String, Snapshot) -> Unit>()
    /**
     * Main-looper handler: each next category request is posted here, so the walk continues on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun addListener(listener: (String, Snapshot) -> Unit) {
        // Lambdas compare by reference here, so only the same instance is refused a second time.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: (String, Snapshot) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Any type other than series reads the movie state, through stateFor.
     */
    fun snapshot(type: String): Snapshot {
        synchronized(lock) {
            val state = stateFor(type)
            return Snapshot(
                items = state.items.values.toList(),
                loading = state.loading,
                complete = state.complete,
                loadedGroups = state.loadedGroups,
                totalGroups = state.totalGroups
            )
        }
    }

    /**
     * Entries with a blank id or name are skipped and an existing id is overwritten. This path
     * does not check the generation, so it applies even while a load runs. Listeners are notified
     * whenever the list is non-empty, even if every entry was skipped.
     */
    fun mergeMovies(movies: List<Movie>) {
        if (movies.isEmpty()) return
        synchronized(lock) {
            movies.forEach { movie ->
                if (movie.id.isNotBlank() && movie.name.isNotBlank()) {
                    movieState.items[movie.id] = CatalogSearchItem(
                        type  = TYPE_MOVIES,
                        id    = movie.id,
                        name  = movie.name,
                        image = movie.poster,
                        extension = movie.extension
                    )
                }
            }
        }
        notifyListeners(TYPE_MOVIES)
    }

    fun mergeSeries(series: List<SeriesItem>) {
        if (series.isEmpty()) return
        synchronized(lock) {
            series.forEach { item ->
                if (item.id.isNotBlank() && item.name.isNotBlank()) {
                    seriesState.items[item.id] = CatalogSearchItem(
                        type  = TYPE_SERIES,
                        id    = item.id,
                        name  = item.name,
                        image = item.cover,
                        extension = ""
                    )
                }
            }
        }
        notifyListeners(TYPE_SERIES)
    }

    /**
     * Any other type string is ignored.
     */
    fun preload(type: String) {
        when (type) {
            TYPE_MOVIES -> preloadMovies()
            TYPE_SERIES -> preloadSeries()
        }
    }

    fun preloadMovies() {
        val gen: Int
        synchronized(lock) {
            // A chain already running, or a finished complete load, makes this a no-op. After a
            // load ends with complete=false, loading is false again, so a later call retries.
            if (movieState.loading || movieState.complete) return
            movieState.loading = true
            // Every callback of this chain carries gen and drops its work once clear() has moved
            // generation on.
            gen = generation
            movieState.loadedGroups = 0
            movieState.totalGroups = 0
        }
        notifyListeners(TYPE_MOVIES)

        // Bulk request first; an error or a reply judged incomplete falls through to the category
        // walk.
        XtreamClient.obtenerTodasLasPeliculas(
            onSuccess = { response ->
                val parsed = parseMovies(response)
                mergeSearchItems(TYPE_MOVIES, parsed.items, gen)
                if (parsed.complete && parsed.items.isNotEmpty()) {
                    finishLoading(TYPE_MOVIES, complete = true, gen)
                } else {
                    loadMoviesByCategories(gen)
                }
            },
            onError = { loadMoviesByCategories(gen) }
        )
    }

    fun preloadSeries() {
        val gen: Int
        synchronized(lock) {
            if (seriesState.loading || seriesState.complete) return
            seriesState.loading = true
            gen = generation
            seriesState.loadedGroups = 0
            seriesState.totalGroups = 0
        }
        notifyListeners(TYPE_SERIES)

        XtreamClient.obtenerTodasLasSeries(
            onSuccess = { response ->
                val parsed = parseSeries(response)
                mergeSearchItems(TYPE_SERIES, parsed.items, gen)
                if (parsed.complete && parsed.items.isNotEmpty()) {
                    finishLoading(TYPE_SERIES, complete = true, gen)
                } else {
                    loadSeriesByCategories(gen)
                }
            },
            onError = { loadSeriesByCategories(gen) }
        )
    }

    /**
     * A category list that fails or parses to nothing ends the load with complete=false, so the
     * next preload tries again.
     */
    private fun loadMoviesByCategories(gen: Int) {
        XtreamClient.obtenerCategoriasPeliculas(
            onSuccess = { response ->
                val categories = parseCategories(response)
                if (categories.isEmpty()) {
                    finishLoading(TYPE_MOVIES, complete = false, gen)
                    return@obtenerCategoriasPeliculas
                }
                synchronized(lock) {
                    // Checked under the lock, so a list that arrives after clear() cannot write
                    // totals into the emptied state.
                    if (gen != generation) return@obtenerCategoriasPeliculas
                    movieState.totalGroups = categories.size
                    movieState.loadedGroups = 0
                }
                notifyListeners(TYPE_MOVIES)
                loadMovieCategory(categories, 0, 0, gen)
            },
            onError = { finishLoading(TYPE_MOVIES, complete = false, gen) }
        )
    }

    /**
     * Requests one category at a time: the next step is scheduled only after the current reply
     * plus the delay, so at most one category request of this chain is in flight. failures counts
     * error replies along the way.
     */
    private fun loadMovieCategory(
        categories: List<Pair<String, String>>,
        index: Int,
        failures: Int,
        gen: Int
    ) {
        // Generation is volatile, so a step posted before clear() sees the new value and ends the
        // chain without touching state.
        if (gen != generation) return
        if (index >= categories.size) {
            // With 3 categories where the second fails, loadedGroups ends at 3 of 3 but failures
            // is 1, so complete is false and a later preload starts over.
            finishLoading(TYPE_MOVIES, complete = failures == 0, gen)
            return
        }
        val categoryId = categories[index].first
        XtreamClient.obtenerPeliculas(
            categoryId = categoryId,
            onSuccess = { response ->
                mergeSearchItems(TYPE_MOVIES, parseMovies(response).items, gen)
                incrementLoadedGroup(TYPE_MOVIES, gen)
                handler.postDelayed(
                    { loadMovieCategory(categories, index + 1, failures, gen) },
                    DELAY_BETWEEN_REQUESTS
                )
            },
            onError = {
                incrementLoadedGroup(TYPE_MOVIES, gen)
                handler.postDelayed(
                    { loadMovieCategory(categories, index + 1, failures + 1, gen) },
                    DELAY_BETWEEN_REQUESTS
                )
            }
        )
    }

    /**
     * Same walk as the movie path, using the series endpoints and state.
     */
    private fun loadSeriesByCategories(gen: Int) {
        XtreamClient.obtenerCategoriasSeries(
            onSuccess = { response ->
                val categories = parseCategories(response)
                if (categories.isEmpty()) {
                    finishLoading(TYPE_SERIES, complete = false, gen)
                    return@obtenerCategoriasSeries
                }
                synchronized(lock) {
                    if (gen != generation) return@obtenerCategoriasSeries
                    seriesState.totalGroups = categories.size
                    seriesState.loadedGroups = 0
                }
                notifyListeners(TYPE_SERIES)
                loadSeriesCategory(categories, 0, 0, gen)
            },
            onError = { finishLoading(TYPE_SERIES, complete = false, gen) }
        )
    }

    private fun loadSeriesCategory(
        categories: List<Pair<String, String>>,
        index: Int,
        failures: Int,
        gen: Int
    ) {
        if (gen != generation) return
        if (index >= categories.size) {
            finishLoading(TYPE_SERIES, complete = failures == 0, gen)
            return
        }
        val categoryId = categories[index].first
        XtreamClient.obtenerSeries(
            categoryId = categoryId,
            onSuccess = { response ->
                mergeSearchItems(TYPE_SERIES, parseSeries(response).items, gen)
                incrementLoadedGroup(TYPE_SERIES, gen)
                handler.postDelayed(
                    { loadSeriesCategory(categories, index + 1, failures, gen) },
                    DELAY_BETWEEN_REQUESTS
                )
            },
            onError = {
                incrementLoadedGroup(TYPE_SERIES, gen)
                handler.postDelayed(
                    { loadSeriesCategory(categories, index + 1, failures + 1, gen) },
                    DELAY_BETWEEN_REQUESTS
                )
            }
        )
    }

    /**
     * Whitespace and a leading byte-order mark are removed first. complete only checks that the
     * text starts with [ and ends with ], which flags a cut-off reply. An entry is kept only if
     * both stream_id and name are non-blank.
     */
    private fun parseMovies(response: String): ParsedCatalog {
        val cleanResponse = response.trim()
            .removePrefix("\uFEFF")
        val complete = cleanResponse.startsWith("[") && cleanResponse.endsWith("]")
        val array = parseArrayRobust(cleanResponse)
        val items = mutableListOf<CatalogSearchItem>()

        for (i in 0 until array.length()) {
            // Array entries that are not objects are skipped.
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("stream_id")
            val name = obj.optString("name")
            if (id.isNotBlank() && name.isNotBlank()) {
                items += CatalogSearchItem(
                    type = TYPE_MOVIES,
                    id = id,
                    name = name,
                    image = obj.optString("stream_icon"),
                    extension = obj.optString("container_extension")
                )
            }
        }

        return ParsedCatalog(items, complete)
    }

    /**
     * Same as parseMovies but keyed by series_id, with the cover as image and no extension.
     */
    private fun parseSeries(response: String): ParsedCatalog {
        val cleanResponse = response.trim()
            .removePrefix("\uFEFF")
        val complete = cleanResponse.startsWith("[") && cleanResponse.endsWith("]")
        val array = parseArrayRobust(cleanResponse)
        val items = mutableListOf<CatalogSearchItem>()

        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("series_id")
            val name = obj.optString("name")
            if (id.isNotBlank() && name.isNotBlank()) {
                items += CatalogSearchItem(
                    type = TYPE_SERIES,
                    id = id,
                    name = name,
                    image = obj.optString("cover"),
                    extension = ""
                )
            }
        }

        return ParsedCatalog(items, complete)
    }

    /**
     * Entries without a category_id are dropped, while a blank name is kept. The loaders read only
     * the id.
     */
    private fun parseCategories(response: String): List<Pair<String, String>> {
        val array = parseArrayRobust(response.trim().removePrefix("\uFEFF"))
        val categories = mutableListOf<Pair<String, String>>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.optString("category_id")
            val name = obj.optString("category_name")
            if (id.isNotBlank()) categories += id to name
        }
        return categories
    }

    /**
     * A strict parse is tried first. On any failure, top-level objects are cut out of the text one
     * by one, so the result holds whatever survived and may be empty.
     */
    private fun parseArrayRobust(response: String): JSONArray {
        return try {
            JSONArray(response)
        } catch (_: Exception) {
            JSONArray().apply {
                extractJsonObjects(response).forEach { objectText ->
                    try {
                        put(JSONObject(objectText))
                    } catch (_: Exception) {
                        // Ignorar objetos corruptos y seguir rescatando el resto del catálogo.
                    }
                }
            }
        }
    }

    // Extrae los objetos JSON de primer nivel, ignorando llaves dentro de cadenas.
    private fun extractJsonObjects(text: String): List<String> {
        val objects = mutableListOf<String>()
        var depth = 0
        var start = -1
        var inString = false
        var escaped = false

        // For example, [{"n":"a}"},{"n":"b" gives one object: the } inside "a}" is ignored while
        // inString is set, and the second object never closes, so it is dropped.
        for (index in text.indices) {
            val char = text[index]
            if (inString) {
                // A backslash makes the next character inside a string count as plain text, so \"
                // does not end the string.
                if (escaped) {
                    escaped = false
                } else if (char == '\\') {
                    escaped = true
                } else if (char == '"') {
                    inString = false
                }
                continue
            }

            when (char) {
                '"' -> inString = true
                '{' -> {
                    if (depth == 0) start = index
                    depth++
                }
                '}' -> {
                    // A closing brace at depth 0 is ignored, so stray braces before the first
                    // object cannot make depth negative.
                    if (depth > 0) {
                        depth--
                        if (depth == 0 && start >= 0) {
                            objects += text.substring(start, index + 1)
                            start = -1
                        }
                    }
                }
            }
        }

        return objects
    }

    /**
     * Unlike mergeMovies and mergeSeries, this path checks the generation, so replies from a chain
     * cut off by clear() are discarded.
     */
    private fun mergeSearchItems(type: String, items: List<CatalogSearchItem>, gen: Int) {
        if (items.isEmpty()) return
        synchronized(lock) {
            if (gen != generation) return
            val state = stateFor(type)
            items.forEach { item ->
                if (item.id.isNotBlank()) state.items[item.id] = item
            }
        }
        notifyListeners(type)
    }

    /**
     * Called on both success and error, so loadedGroups still reaches totalGroups when some
     * categories fail.
     */
    private fun incrementLoadedGroup(type: String, gen: Int) {
        synchronized(lock) {
            if (gen != generation) return
            val state = stateFor(type)
            state.loadedGroups++
        }
        notifyListeners(type)
    }

    /**
     * complete=true blocks further preloads of this type until clear(), while complete=false
     * leaves the type ready to retry.
     */
    private fun finishLoading(type: String, complete: Boolean, gen: Int) {
        synchronized(lock) {
            if (gen != generation) return
            val state = stateFor(type)
            state.loading = false
            state.complete = complete
        }
        notifyListeners(type)
    }

    /**
     * Any string other than series falls back to the movie state.
     */
    private fun stateFor(type: String): CatalogState {
        return if (type == TYPE_SERIES) seriesState else movieState
    }

    /**
     * Every caller runs this after leaving its synchronized block, and each listener is called on
     * the caller's thread with a snapshot taken just now.
     */
    private fun notifyListeners(type: String) {
        val state = snapshot(type)
        listeners.forEach {
            try {
                it(type, state)
            } catch (_: Exception) {
                // Un listener que falla no impide notificar a los demás.
            }
        }
    }

    /**
     * The generation is bumped in the same locked block that empties both states, so pending
     * replies and posted steps from older chains find a mismatch and do nothing. Both types are
     * then reported as empty and idle.
     */
    fun clear() {
        synchronized(lock) {
            generation++
            movieState.items.clear()
            movieState.loading = false
            movieState.complete = false
            movieState.loadedGroups = 0
            movieState.totalGroups = 0

            seriesState.items.clear()
            seriesState.loading = false
            seriesState.complete = false
            seriesState.loadedGroups = 0
            seriesState.totalGroups = 0
        }
        notifyListeners(TYPE_MOVIES)
        notifyListeners(TYPE_SERIES)
    }
}
