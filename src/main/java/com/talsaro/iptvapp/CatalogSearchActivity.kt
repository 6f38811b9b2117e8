/*
 * Runs an incremental title search over a movie or series catalog, built for D-pad navigation.
 * Catalog snapshots from CatalogSearchRepository are copied into allItems, and each name is
 * accent-stripped and lowercased. Names are then filtered term by term and ranked, and the ranked
 * matches reach the adapter in pages of 30. The screen switches between a keyboard mode, with a
 * compact horizontal row above the soft keyboard, and a results mode, with a five-column grid. The
 * navigationFrozen flag holds catalog refreshes back while the user browses, and one deferred
 * refresh is replayed when browsing ends. Picking a result fetches its details through
 * XtreamClient and preloads the backdrop with Coil before the detail activity starts.
 */
package com.talsaro.iptvapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.text.Normalizer
import java.util.Locale
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The repository listener is registered in onStart and removed in onStop, so catalog updates only
 * arrive while the activity is started. Both debounce runnables are cancelled in onDestroy.
 */
class CatalogSearchActivity : AppCompatActivity() {

    private lateinit var searchRoot: View
    private lateinit var brandContainer: View

    private lateinit var txtTitle: TextView
    private lateinit var editSearch: EditText
    private lateinit var btnHideKeyboard: TextView
    private lateinit var txtCount: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtMoreResults: TextView
    private lateinit var searchResultsViewport: View
    private lateinit var recyclerResults: RecyclerView

    private lateinit var adapter: CatalogSearchAdapter

    /**
     * Holds the item list of the most recently applied snapshot. Every search scans this list, and
     * nothing else holds the full catalog.
     */
    private val allItems = mutableListOf<CatalogSearchItem>()
    /**
     * Holds every item that matched the current query, sorted by ascending score. visibleResults
     * is always a prefix of this list.
     */
    private val allMatches = mutableListOf<CatalogSearchItem>()
    /**
     * Mirrors the list last submitted to the adapter, so an adapter position indexes straight into
     * this list.
     */
    private val visibleResults = mutableListOf<CatalogSearchItem>()
    /**
     * Keyed by construirCacheId (type:id:name), so an item whose name changes gets a new entry.
     * Entries are never removed while the activity lives.
     */
    private val normalizedNameCache = mutableMapOf<String, String>()
    private val wordsCache = mutableMapOf<String, List<String>>()

    /**
     * Both the search debounce and the cache-refresh debounce are posted here, so they run on the
     * main thread.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    private var cacheRefreshRunnable: Runnable? = null
    /**
     * Set while a result's details are being fetched, so a second click cannot start another open.
     * abrirDetallePelicula, abrirDetalleSerie and onResume reset it.
     */
    private var openingDetail = false
    /**
     * Tells onResume to restore focus to the last focused result after a detail screen closes.
     */
    private var returningFromDetail = false
    private var keyboardMode = false
    /**
     * Keeps the IME visibility from the previous inset pass, so a change from visible to hidden
     * can be detected.
     */
    private var lastImeVisible = false
    /**
     * True while the horizontal LinearLayoutManager is installed and false while the grid is.
     * actualizarModoResultados keeps it in sync.
     */
    private var resultsCompactMode = false
    /**
     * While true, catalog updates only set pendingCatalogRefresh and the visible list stays stable
     * under the user's focus.
     */
    private var navigationFrozen = false
    private var pendingCatalogRefresh = false
    /**
     * Adapter position to return focus to. It is reset to 0 when the query changes or when it
     * falls outside the new match count.
     */
    private var focusedResultPosition = 0

    /**
     * Compared with each new normalized query. Paging and focus are reset only when the text
     * actually differs.
     */
    private var lastNormalizedQuery = ""

    private var contentType: String = TYPE_MOVIES
    /**
     * Number of matches handed to the adapter. It starts at PAGE_SIZE and grows by PAGE_SIZE as
     * focus nears the end of the list.
     */
    private var visibleLimit = PAGE_SIZE

    /**
     * Updates for the other content type are dropped. While frozen, an update only marks a refresh
     * as pending. Otherwise it hops to the UI thread and schedules a debounced re-search.
     */
    private val catalogListener: (String, CatalogSearchRepository.Snapshot) -> Unit =
        listener@{ type, _ ->
            if (type != contentType || isFinishing || isDestroyed) {
                return@listener
            }

            if (navigationFrozen) {
                pendingCatalogRefresh = true
                return@listener
            }

            runOnUiThread {
                programarActualizacionCache()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_search)

        // A missing or unrecognised extra falls back to movies, so contentType is always one of
        // the two companion constants.
        contentType = intent.getStringExtra(EXTRA_TYPE)
            ?.takeIf { it == TYPE_MOVIES || it == TYPE_SERIES }
            ?: TYPE_MOVIES

        searchRoot = findViewById(R.id.catalogSearchRoot)
        brandContainer = findViewById(R.id.searchBrandContainer)

        txtTitle = findViewById(R.id.txtCatalogSearchTitle)
        editSearch = findViewById(R.id.editCatalogSearch)
        btnHideKeyboard = findViewById(R.id.btnHideSearchKeyboard)
        txtCount = findViewById(R.id.txtCatalogSearchCount)
        txtStatus = findViewById(R.id.txtCatalogSearchStatus)
        txtMoreResults = findViewById(R.id.txtMoreSearchResults)
        searchResultsViewport = findViewById(R.id.searchResultsViewport)
        recyclerResults = findViewById(R.id.recyclerCatalogSearchResults)

        txtTitle.text = if (contentType == TYPE_MOVIES) {
            "Buscar películas"
        } else {
            "Buscar series"
        }

        editSearch.hint = if (contentType == TYPE_MOVIES) {
            "Escribe el nombre de una película"
        } else {
            "Escribe el nombre de una serie"
        }

        // The grid has SPAN_COUNT columns. With the item animator removed, resubmitted lists show
        // up without change animations.
        recyclerResults.layoutManager = GridLayoutManager(this, SPAN_COUNT)
        recyclerResults.itemAnimator = null
        recyclerResults.setItemViewCacheSize(20)

        // A click records the position, freezes updates and opens the item. Focus records the
        // position but freezes only outside keyboard mode, so results keep refreshing while the
        // user types. Focus also extends paging, and the indicator is updated after layout. Moving
        // up returns to the search field.
        adapter = CatalogSearchAdapter(
            spanCount = SPAN_COUNT,

            onItemClick = { item, position ->
                focusedResultPosition = position
                congelarNavegacion()
                abrirResultado(item)
            },

            onItemFocused = { position ->
                focusedResultPosition = position

                if (!keyboardMode) {
                    congelarNavegacion()
                }

                cargarMasSiHaceFalta(position)
                recyclerResults.post {
                    actualizarIndicadorMasResultados()
                }
            },

            onMoveUp = {
                enfocarCampoBusqueda()
            }
        )

        recyclerResults.adapter = adapter

        recyclerResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // GridLayoutManager extends LinearLayoutManager, so this cast succeeds in both
                // grid and compact mode.
                val layoutManager = recyclerView.layoutManager
                    as? androidx.recyclerview.widget.LinearLayoutManager
                val lastVisible = layoutManager?.findLastVisibleItemPosition() ?: -1

                if (lastVisible != RecyclerView.NO_POSITION) {
                    // Scrolling near the end of the loaded page appends the next page, just as
                    // focus does.
                    cargarMasSiHaceFalta(lastVisible)
                }

                actualizarIndicadorMasResultados()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A drag or fling freezes updates, so a catalog refresh cannot reshuffle the list
                // under a moving scroll.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    congelarNavegacion()
                }
                actualizarIndicadorMasResultados()
            }
        })

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Clears the freeze before scheduling, because the debounced runnable skips its
                // search if navigation is frozen when it runs.
                navigationFrozen = false
                programarBusqueda(s?.toString().orEmpty())
            }
        })

        editSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            when (keyCode) {
                // Consuming DPAD_UP keeps focus from leaving the field upward.
                KeyEvent.KEYCODE_DPAD_UP -> true

                // DPAD_DOWN leaves keyboard mode and moves focus to a result when any exist.
                // Otherwise focus goes to the toggle button.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    minimizarTeclado(enfocarResultado = visibleResults.isNotEmpty())
                    true
                }

                else -> false
            }
        }

        // Any editor action, whatever its id, leaves keyboard mode the same way DPAD_DOWN does.
        editSearch.setOnEditorActionListener { _, _, _ ->
            minimizarTeclado(enfocarResultado = visibleResults.isNotEmpty())
            true
        }

        // The same button toggles between the two modes. Its label is set in enfocarCampoBusqueda
        // and minimizarTeclado.
        btnHideKeyboard.setOnClickListener {
            if (keyboardMode) {
                minimizarTeclado(enfocarResultado = visibleResults.isNotEmpty())
            } else {
                enfocarCampoBusqueda()
            }
        }

        btnHideKeyboard.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    enfocarCampoBusqueda()
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    minimizarTeclado(enfocarResultado = visibleResults.isNotEmpty())
                    true
                }

                else -> false
            }
        }

        configurarInsetsTeclado()
        configurarBotonAtras()

        // Shows whatever the repository already holds first, then asks it to preload the rest.
        cargarCatalogo()

        // The delay gives the layout time to settle before the field takes focus and the keyboard
        // opens.
        editSearch.postDelayed({
            enfocarCampoBusqueda()
        }, 180L)
    }

    override fun onStart() {
        super.onStart()

        CatalogSearchRepository.addListener(catalogListener)

        // On return to the started state, the list is rebuilt unless the user is browsing results
        // that are already loaded. That list is kept as it is.
        if (!navigationFrozen || allItems.isEmpty()) {
            aplicarSnapshot(
                CatalogSearchRepository.snapshot(contentType),
                forceSearch = true
            )
        }
    }

    override fun onStop() {
        CatalogSearchRepository.removeListener(catalogListener)
        super.onStop()
    }

    override fun onDestroy() {
        // Pending debounced work is cancelled so that no runnable touches views after destruction.
        searchRunnable?.let {
            searchHandler.removeCallbacks(it)
        }

        cacheRefreshRunnable?.let {
            searchHandler.removeCallbacks(it)
        }

        super.onDestroy()
    }

    private fun congelarNavegacion() {
        navigationFrozen = true
    }

    /**
     * Unfreezing replays, at most once, a refresh that was deferred while frozen. It is forced, so
     * it cannot be deferred again.
     */
    private fun descongelarNavegacion() {
        navigationFrozen = false

        if (pendingCatalogRefresh) {
            pendingCatalogRefresh = false
            aplicarSnapshot(
                CatalogSearchRepository.snapshot(contentType),
                forceSearch = true
            )
        }
    }

    private fun cargarCatalogo() {
        // Applies the repository's current snapshot and runs a search with the field's current
        // text, even if navigation is frozen.
        aplicarSnapshot(
            CatalogSearchRepository.snapshot(contentType),
            forceSearch = true
        )

        CatalogSearchRepository.preload(contentType)
    }

    /**
     * Coalesces bursts of repository notifications. Each call cancels the previous runnable, so
     * only the last notification within 100 ms rebuilds the list.
     */
    private fun programarActualizacionCache() {
        if (navigationFrozen) {
            pendingCatalogRefresh = true
            return
        }

        cacheRefreshRunnable?.let {
            searchHandler.removeCallbacks(it)
        }

        val runnable = Runnable {
            // forceSearch is false, so if navigation froze during the 100 ms wait the refresh is
            // deferred again instead of applied.
            aplicarSnapshot(
                CatalogSearchRepository.snapshot(contentType),
                forceSearch = false
            )
        }

        cacheRefreshRunnable = runnable
        searchHandler.postDelayed(runnable, 100L)
    }

    private fun aplicarSnapshot(
        snapshot: CatalogSearchRepository.Snapshot,
        forceSearch: Boolean
    ) {
        // A non-forced snapshot that arrives while frozen is remembered and not applied. Forced
        // callers bypass the freeze.
        if (navigationFrozen && !forceSearch) {
            pendingCatalogRefresh = true
            return
        }

        allItems.clear()
        allItems.addAll(snapshot.items)

        // The query is read from the field, not from a cached value, so a refresh always matches
        // what the user currently sees typed.
        ejecutarBusqueda(
            query = editSearch.text?.toString().orEmpty(),
            snapshot = snapshot
        )
    }

    /**
     * Debounces typing by 120 ms. Each keystroke cancels the previous runnable, so only the last
     * text is searched.
     */
    private fun programarBusqueda(query: String) {
        searchRunnable?.let {
            searchHandler.removeCallbacks(it)
        }

        val runnable = Runnable {
            // If navigation froze during the wait, this search is skipped. Later forced calls to
            // aplicarSnapshot re-read the field text.
            if (navigationFrozen) {
                return@Runnable
            }

            ejecutarBusqueda(
                query = query,
                snapshot = CatalogSearchRepository.snapshot(contentType)
            )
        }

        searchRunnable = runnable
        searchHandler.postDelayed(runnable, 120L)
    }

    private fun ejecutarBusqueda(
        query: String,
        snapshot: CatalogSearchRepository.Snapshot =
            CatalogSearchRepository.snapshot(contentType)
    ) {
        // normalizar already trims, so for example "  Amélie " becomes "amelie".
        val normalizedQuery = normalizar(query).trim()

        // A catalog refresh with unchanged text keeps the current page size and focus. Only new
        // text starts again from the first page.
        if (normalizedQuery != lastNormalizedQuery) {
            lastNormalizedQuery = normalizedQuery
            visibleLimit = PAGE_SIZE
            focusedResultPosition = 0
        }

        // Queries under two characters show no results. The message is load progress if nothing is
        // loaded yet, a prompt for empty text, or "one more letter" when one character, such as
        // "a", was typed.
        if (normalizedQuery.length < 2) {
            allMatches.clear()
            visibleResults.clear()

            adapter.submitList(emptyList())
            txtCount.text = ""
            ocultarIndicadorMasResultados()

            mostrarEstado(
                when {
                    allItems.isEmpty() && snapshot.loading ->
                        progresoCarga(snapshot)

                    normalizedQuery.isEmpty() ->
                        "Escribe al menos 2 letras para buscar"

                    else ->
                        "Escribe una letra más"
                }
            )

            return
        }

        // A valid query against an empty catalog shows load progress while loading, and otherwise
        // a load-failure message.
        if (allItems.isEmpty()) {
            allMatches.clear()
            visibleResults.clear()

            adapter.submitList(emptyList())
            txtCount.text = ""
            ocultarIndicadorMasResultados()

            mostrarEstado(
                if (snapshot.loading) {
                    progresoCarga(snapshot)
                } else {
                    "No se pudo cargar el catálogo"
                }
            )

            return
        }

        // Splits on runs of whitespace. For example, "la casa" gives the terms "la" and "casa".
        val terms = normalizedQuery
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }

        // Keeps the items that satisfy every term and scores them. The sort puts lower scores
        // first, then shorter names, then names in alphabetical order.
        val results = allItems.mapNotNull { item ->
            val cacheId = construirCacheId(item)

            val normalizedName = normalizedNameCache.getOrPut(cacheId) {
                normalizar(item.name)
            }

            // Words are runs of a–z and 0–9 in the normalized name. For example, "spider-man 2"
            // gives spider, man and 2. Any other character counts as a separator.
            val nameWords = wordsCache.getOrPut(cacheId) {
                normalizedName
                    .split(Regex("[^a-z0-9]+"))
                    .filter { it.isNotBlank() }
            }

            // Terms are combined with AND: an item matches only if every term matches.
            val matches = terms.all { term ->
                coincideTermino(
                    normalizedName = normalizedName,
                    nameWords = nameWords,
                    term = term,
                    totalTerms = terms.size
                )
            }

            if (!matches) {
                null
            } else {
                RankedResult(
                    item = item,
                    score = puntuarResultado(
                        normalizedName = normalizedName,
                        nameWords = nameWords,
                        query = normalizedQuery,
                        terms = terms
                    ),
                    normalizedName = normalizedName
                )
            }
        }.sortedWith(
            compareBy<RankedResult> { it.score }
                .thenBy { it.normalizedName.length }
                .thenBy { it.normalizedName }
        )

        allMatches.clear()
        // Results are copied into the shared list. Paging and the "more results" indicator count
        // against this full list.
        allMatches.addAll(results.map { it.item })

        val totalMatches = allMatches.size

        // Keeps the remembered focus valid for the new result set. For example, position 12 with
        // only 5 matches resets to 0.
        if (focusedResultPosition !in 0 until totalMatches) {
            focusedResultPosition = 0
        }

        actualizarResultadosVisibles()

        txtCount.text = construirTextoResultados(
            total = allMatches.size,
            loading = snapshot.loading
        )

        // The status line is hidden when there are matches. With none, it shows progress while
        // loading, or quotes the trimmed raw query once loading has finished.
        when {
            allMatches.isNotEmpty() -> {
                ocultarEstado()
            }

            snapshot.loading -> {
                mostrarEstado(
                    "Sin coincidencias todavía · ${progresoCarga(snapshot)}"
                )
            }

            else -> {
                mostrarEstado(
                    "Sin resultados para “${query.trim()}”"
                )
            }
        }
    }

    private fun actualizarResultadosVisibles() {
        // Builds a new list for the adapter, separate from visibleResults, which the next lines
        // clear and refill.
        val newVisibleResults = allMatches
            .take(min(visibleLimit, allMatches.size))
            .toList()

        visibleResults.clear()
        visibleResults.addAll(newVisibleResults)

        adapter.submitList(newVisibleResults)

        // Posted so the indicator reads item positions after the new list is laid out.
        recyclerResults.post {
            actualizarIndicadorMasResultados()
        }
    }

    private fun cargarMasSiHaceFalta(currentPosition: Int) {
        // No paging in compact mode, or when there is no list yet, or when all matches are already
        // shown.
        if (resultsCompactMode || visibleResults.isEmpty() || visibleResults.size >= allMatches.size) {
            return
        }

        // With 30 items shown and a threshold of 10, focus or scroll at position 20 or later
        // triggers the next page.
        val nearVisibleEnd = currentPosition >= visibleResults.size - LOAD_MORE_THRESHOLD

        if (!nearVisibleEnd) {
            return
        }

        // The limit is capped at the match count. For example, with 45 matches it goes from 30 to
        // 45, and the next call returns early because the limit would not change.
        val nextLimit = min(visibleLimit + PAGE_SIZE, allMatches.size)

        if (nextLimit == visibleLimit) {
            return
        }

        visibleLimit = nextLimit
        actualizarResultadosVisibles()
    }

    private fun actualizarIndicadorMasResultados() {
        // The indicator only appears in grid mode with matches. It counts against allMatches, so
        // items not yet paged in count as hidden.
        if (keyboardMode || resultsCompactMode || allMatches.isEmpty()) {
            ocultarIndicadorMasResultados()
            return
        }

        val layoutManager = recyclerResults.layoutManager as? GridLayoutManager
            ?: run {
                ocultarIndicadorMasResultados()
                return
            }

        // A partially visible last item is used only when no item is fully visible.
        val lastComplete = layoutManager.findLastCompletelyVisibleItemPosition()
        val lastVisible = if (lastComplete != RecyclerView.NO_POSITION) {
            lastComplete
        } else {
            layoutManager.findLastVisibleItemPosition()
        }

        if (lastVisible == RecyclerView.NO_POSITION) {
            ocultarIndicadorMasResultados()
            return
        }

        // For example, 100 matches with position 14 as the last complete item gives 85 more
        // results.
        val hiddenBelow = allMatches.size - (lastVisible + 1)

        if (hiddenBelow > 0) {
            txtMoreResults.text = if (hiddenBelow == 1) {
                "↓  1 resultado más"
            } else {
                "↓  $hiddenBelow resultados más"
            }

            txtMoreResults.visibility = View.VISIBLE
        } else {
            ocultarIndicadorMasResultados()
        }
    }

    private fun ocultarIndicadorMasResultados() {
        txtMoreResults.visibility = View.GONE
    }

    /**
     * Including the name means a renamed item gets a new cache key.
     */
    private fun construirCacheId(item: CatalogSearchItem): String {
        return buildString {
            append(item.type)
            append(":")
            append(item.id)
            append(":")
            append(item.name)
        }
    }

    /**
     * A term matches if it equals the whole name. A term of two characters or fewer must prefix a
     * longer word; when there are several terms, an exact word also counts. A longer term matches
     * anywhere in the name: "cas" matches "la casa". With the single term "up", "up 2" does not
     * match, because "up" is not a longer word and "2" does not start with it.
     */
    private fun coincideTermino(
        normalizedName: String,
        nameWords: List<String>,
        term: String,
        totalTerms: Int
    ): Boolean {
        if (normalizedName == term) {
            return true
        }

        if (term.length <= 2) {
            return nameWords.any { word ->
                if (totalTerms > 1) {
                    word == term || (word.length > term.length && word.startsWith(term))
                } else {
                    word.length > term.length && word.startsWith(term)
                }
            }
        }

        return normalizedName.contains(term)
    }

    /**
     * Lower is better, and the result is clamped at 0. For example, query "papel" and name "la
     * casa de papel": 100, minus 45 for the exact word, minus 20 for containment, minus 8 for one
     * started word, gives 27. "casa de papel" with query "casa" clamps to 0 and ties with an exact
     * match; the tie is then broken by length.
     */
    private fun puntuarResultado(
        normalizedName: String,
        nameWords: List<String>,
        query: String,
        terms: List<String>
    ): Int {
        if (normalizedName == query) {
            return 0
        }

        var score = if (
            normalizedName.startsWith(query) &&
            normalizedName.length > query.length
        ) {
            45
        } else {
            100
        }

        if (nameWords.any { it == query }) {
            score -= 45
        }

        if (nameWords.any { it.startsWith(query) && it.length > query.length }) {
            score -= 35
        }

        if (normalizedName.contains(query)) {
            score -= 20
        }

        val startedWords = terms.count { term ->
            nameWords.any { word -> word.startsWith(term) }
        }

        score -= startedWords * 8

        return score.coerceAtLeast(0)
    }

    private fun construirTextoResultados(
        total: Int,
        loading: Boolean
    ): String {
        // Zero or negative totals clear the count text.
        if (total <= 0) {
            return ""
        }

        val totalText = if (total == 1) {
            "1 resultado total"
        } else {
            "$total resultados totales"
        }

        // The loading suffix is left out while frozen, because deferred refreshes will not update
        // the list then.
        return if (loading && !navigationFrozen) {
            "$totalText · completando catálogo"
        } else {
            totalText
        }
    }

    private fun progresoCarga(
        snapshot: CatalogSearchRepository.Snapshot
    ): String {
        // The fraction is shown only when the group counts are consistent, for example "3/12".
        // Otherwise only the plain label is shown.
        return if (
            snapshot.totalGroups > 0 &&
            snapshot.loadedGroups <= snapshot.totalGroups
        ) {
            "Preparando catálogo… ${snapshot.loadedGroups}/${snapshot.totalGroups}"
        } else {
            "Preparando catálogo…"
        }
    }

    /**
     * NFD decomposition splits accented letters into a base letter and combining marks (category
     * Mn), which are then removed. For example, "Pokémon" becomes "pokemon". Lowercasing uses
     * Locale.ROOT, so the result does not depend on the device language.
     */
    private fun normalizar(texto: String): String {
        val normalized = Normalizer.normalize(
            texto,
            Normalizer.Form.NFD
        )

        val withoutAccents = normalized.replace(
            Regex("\\p{Mn}+"),
            ""
        )

        return withoutAccents
            .lowercase(Locale.ROOT)
            .trim()
    }

    private fun enfocarCampoBusqueda() {
        // Entering keyboard mode unfreezes first, which replays any deferred refresh.
        descongelarNavegacion()

        keyboardMode = true
        btnHideKeyboard.text = "OCULTAR TECLADO"

        actualizarModoResultados(
            enableCompact = true
        )

        ocultarIndicadorMasResultados()

        searchResultsViewport.visibility = View.VISIBLE
        editSearch.requestFocus()
        editSearch.setSelection(editSearch.text?.length ?: 0)

        // Forced, so the compact row reflects the latest catalog and the current text at once.
        aplicarSnapshot(
            CatalogSearchRepository.snapshot(contentType),
            forceSearch = true
        )

        // showSoftInput needs the field to hold focus, so the request waits until the focus change
        // above has been processed.
        editSearch.postDelayed({
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager

            imm.showSoftInput(
                editSearch,
                InputMethodManager.SHOW_IMPLICIT
            )
        }, 100L)
    }

    private fun minimizarTeclado(
        enfocarResultado: Boolean
    ) {
        // The refresh must run before the freeze below. With the flag cleared, the count text can
        // also include the loading suffix.
        navigationFrozen = false

        aplicarSnapshot(
            CatalogSearchRepository.snapshot(contentType),
            forceSearch = true
        )

        // After this, results stay fixed while the user browses them, until typing or
        // enfocarCampoBusqueda unfreezes.
        congelarNavegacion()

        keyboardMode = false
        btnHideKeyboard.text = "EDITAR BÚSQUEDA"

        ocultarTeclado()

        editSearch.clearFocus()

        restablecerMargenTeclado()

        actualizarModoResultados(
            enableCompact = false
        )

        searchResultsViewport.visibility = View.VISIBLE

        // These delays run after the post queued by actualizarModoResultados, so the grid has been
        // laid out when the indicator and focus are updated.
        recyclerResults.postDelayed({
            actualizarIndicadorMasResultados()
        }, 80L)

        // With no results, focus goes to the toggle button so D-pad input still has a target.
        if (enfocarResultado && visibleResults.isNotEmpty()) {
            recyclerResults.postDelayed({
                val target = focusedResultPosition.coerceIn(
                    0,
                    visibleResults.lastIndex
                )

                enfocarResultado(target)
            }, 120L)
        } else {
            btnHideKeyboard.requestFocus()
        }
    }

    private fun actualizarModoResultados(
        enableCompact: Boolean
    ) {
        // Returns early when nothing changes, so repeated inset passes do not replace the layout
        // manager and reset scrolling.
        if (resultsCompactMode == enableCompact) {
            return
        }

        resultsCompactMode = enableCompact
        adapter.setCompactMode(enableCompact)

        brandContainer.visibility = if (enableCompact) {
            View.GONE
        } else {
            View.VISIBLE
        }

        txtTitle.visibility = if (enableCompact) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Captured before the swap, because replacing the layout manager loses the scroll
        // position.
        val preservedFocus = focusedResultPosition.coerceAtLeast(0)

        // Compact mode uses a single horizontal row that fits above the keyboard. Results mode
        // uses the SPAN_COUNT grid.
        recyclerResults.layoutManager = if (enableCompact) {
            androidx.recyclerview.widget.LinearLayoutManager(
                this,
                RecyclerView.HORIZONTAL,
                false
            )
        } else {
            GridLayoutManager(this, SPAN_COUNT)
        }

        if (enableCompact) {
            ocultarIndicadorMasResultados()
        }

        if (visibleResults.isNotEmpty()) {
            // Posted so the scroll runs after the new layout manager is attached. The offset is 6
            // dp in the row and 16 dp in the grid.
            recyclerResults.post {
                val safePosition = preservedFocus
                    .coerceIn(0, visibleResults.lastIndex)

                val layoutManager = recyclerResults.layoutManager
                    as? androidx.recyclerview.widget.LinearLayoutManager

                layoutManager?.scrollToPositionWithOffset(
                    safePosition,
                    if (enableCompact) {
                        dpToPx(6)
                    } else {
                        dpToPx(16)
                    }
                )

                if (!enableCompact) {
                    actualizarIndicadorMasResultados()
                }
            }
        }
    }

    /**
     * Scrolls to the target, then focuses its view. If the view is not bound yet, one retry runs
     * 60 ms later.
     */
    private fun enfocarResultado(position: Int) {
        if (visibleResults.isEmpty()) {
            return
        }

        congelarNavegacion()

        val safePosition = position.coerceIn(
            0,
            visibleResults.lastIndex
        )

        focusedResultPosition = safePosition
        // Focusing near the end of the loaded page appends the next page before scrolling.
        cargarMasSiHaceFalta(safePosition)

        val layoutManager = recyclerResults.layoutManager
            as? androidx.recyclerview.widget.LinearLayoutManager
            ?: return

        layoutManager.scrollToPositionWithOffset(
            safePosition,
            if (resultsCompactMode) {
                dpToPx(6)
            } else {
                dpToPx(16)
            }
        )

        // Posted because the view holder for a freshly scrolled position exists only after layout.
        recyclerResults.post {
            val holder = recyclerResults
                .findViewHolderForAdapterPosition(safePosition)

            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recyclerResults.postDelayed({
                    recyclerResults
                        .findViewHolderForAdapterPosition(safePosition)
                        ?.itemView
                        ?.requestFocus()
                }, 60L)
            }

            actualizarIndicadorMasResultados()
        }
    }

    private fun ocultarTeclado() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager

        imm.hideSoftInputFromWindow(
            editSearch.windowToken,
            0
        )
    }

    /**
     * The results area gets a bottom margin equal to the keyboard height plus 8 dp. In keyboard
     * mode with no reported height it gets 260 dp, otherwise 0. For example, at density 2.0 an IME
     * inset of 600 px gives 616 px.
     */
    private fun configurarInsetsTeclado() {
        ViewCompat.setOnApplyWindowInsetsListener(searchRoot) { _, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Without a reported keyboard height, reserve a fixed space for it
            val imeHeight = when {
                !(imeVisible || keyboardMode) -> 0
                imeInsets.bottom > 0 -> imeInsets.bottom + dpToPx(8)
                else -> dpToPx(260)
            }

            val layoutParams =
                searchResultsViewport.layoutParams as? ViewGroup.MarginLayoutParams

            if (layoutParams != null && layoutParams.bottomMargin != imeHeight) {
                layoutParams.bottomMargin = imeHeight
                searchResultsViewport.layoutParams = layoutParams
            }

            // Compact mode follows the keyboard: a visible IME or keyboard mode selects the row.
            actualizarModoResultados(
                enableCompact = imeVisible || keyboardMode
            )

            searchResultsViewport.visibility = View.VISIBLE

            // The keyboard went from shown to hidden while still in keyboard mode, meaning it was
            // dismissed outside this screen's controls. The screen then switches to results mode
            // outside the insets callback.
            if (lastImeVisible && !imeVisible && keyboardMode) {
                searchRoot.post {
                    minimizarTeclado(
                        enfocarResultado = visibleResults.isNotEmpty()
                    )
                }
            }

            lastImeVisible = imeVisible
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Forces a first inset pass, so the margin and mode are set before any keyboard change
        // occurs.
        ViewCompat.requestApplyInsets(searchRoot)
    }

    private fun restablecerMargenTeclado() {
        val layoutParams =
            searchResultsViewport.layoutParams as? ViewGroup.MarginLayoutParams

        // Only writes layout params when the margin is not already zero, which avoids an extra
        // layout pass.
        if (layoutParams != null && layoutParams.bottomMargin != 0) {
            layoutParams.bottomMargin = 0
            searchResultsViewport.layoutParams = layoutParams
        }
    }

    private fun configurarBotonAtras() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first leaves keyboard mode. Only when the user is not editing does the
                    // callback disable itself and pass Back on to the default handling.
                    if (keyboardMode || editSearch.hasFocus()) {
                        minimizarTeclado(
                            enfocarResultado = visibleResults.isNotEmpty()
                        )
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        )
    }

    private fun abrirResultado(item: CatalogSearchItem) {
        // Ignores clicks while a detail open is in progress.
        if (openingDetail) {
            return
        }

        congelarNavegacion()

        openingDetail = true
        // onResume uses this flag to restore focus to the chosen result after the detail screen
        // closes.
        returningFromDetail = true
        keyboardMode = false

        ocultarTeclado()
        editSearch.clearFocus()

        restablecerMargenTeclado()
        actualizarModoResultados(
            enableCompact = false
        )

        mostrarEstado("Abriendo ${item.name}…")

        // Items whose type is not TYPE_MOVIES take the series path.
        if (item.type == TYPE_MOVIES) {
            abrirPelicula(item)
        } else {
            abrirSerie(item)
        }
    }

    private fun abrirPelicula(item: CatalogSearchItem) {
        // The callbacks hand their work to the UI thread with runOnUiThread. On error, the movie
        // still opens, with placeholder text and the item's own extension.
        XtreamClient.obtenerInfoPelicula(
            movieId = item.id,

            onSuccess = { respuesta ->
                val details = extraerDetallesPelicula(
                    respuesta = respuesta,
                    item = item
                )

                runOnUiThread {
                    precargarBackdropPeliculaYAbrir(item, details)
                }
            },

            onError = {
                runOnUiThread {
                    abrirDetallePelicula(
                        item = item,
                        details = MovieDetails(
                            plot = "Sin sinopsis disponible",
                            genre = "",
                            rating = "",
                            year = "",
                            duration = "",
                            backdrop = "",
                            extension = item.extension
                        )
                    )
                }
            }
        )
    }

    private fun abrirSerie(item: CatalogSearchItem) {
        XtreamClient.obtenerInfoSerie(
            seriesId = item.id,

            onSuccess = { respuesta ->
                SeriesInfoCache.guardar(item.id, respuesta)

                val backdrop = obtenerBackdropSerie(respuesta)

                runOnUiThread {
                    precargarBackdropSerieYAbrir(item, backdrop)
                }
            },

            onError = {
                runOnUiThread {
                    abrirDetalleSerie(
                        item = item,
                        backdrop = ""
                    )
                }
            }
        )
    }

    /**
     * Opens the detail screen only after Coil has attempted the backdrop. The screen opens on
     * success and on failure alike, and at once when no URL is present.
     */
    private fun precargarBackdropPeliculaYAbrir(
        item: CatalogSearchItem,
        details: MovieDetails
    ) {
        if (details.backdrop.isBlank()) {
            abrirDetallePelicula(item, details)
            return
        }

        val request = ImageRequest.Builder(this)
            .data(details.backdrop)
            .listener(
                onSuccess = { _, _ ->
                    runOnUiThread {
                        abrirDetallePelicula(item, details)
                    }
                },

                onError = { _, _ ->
                    runOnUiThread {
                        abrirDetallePelicula(item, details)
                    }
                }
            )
            .build()

        Coil.imageLoader(this).enqueue(request)
    }

    private fun precargarBackdropSerieYAbrir(
        item: CatalogSearchItem,
        backdrop: String
    ) {
        if (backdrop.isBlank()) {
            abrirDetalleSerie(item, "")
            return
        }

        val request = ImageRequest.Builder(this)
            .data(backdrop)
            .listener(
                onSuccess = { _, _ ->
                    runOnUiThread {
                        abrirDetalleSerie(
                            item = item,
                            backdrop = backdrop
                        )
                    }
                },

                onError = { _, _ ->
                    runOnUiThread {
                        abrirDetalleSerie(
                            item = item,
                            backdrop = backdrop
                        )
                    }
                }
            )
            .build()

        Coil.imageLoader(this).enqueue(request)
    }

    fun abrirDetallePelicula(
        item: CatalogSearchItem,
        details: MovieDetails
    ) {
        // The fetch is asynchronous. If the activity finished in the meantime, the open flag is
        // released without navigating.
        if (isFinishing || isDestroyed) {
            openingDetail = false
            return
        }

        startActivity(
            Intent(
                this,
                MovieDetailActivity::class.java
            ).apply {
                putExtra(
                    "MOVIE_ID",
                    item.id
                )

                putExtra(
                    "MOVIE_NAME",
                    item.name
                )

                putExtra(
                    "MOVIE_POSTER",
                    item.image
                )

                putExtra(
                    "MOVIE_EXTENSION",
                    details.extension
                )

                putExtra(
                    "MOVIE_BACKDROP",
                    details.backdrop
                )

                putExtra(
                    "MOVIE_PLOT",
                    details.plot
                )

                putExtra(
                    "MOVIE_GENRE",
                    details.genre
                )

                putExtra(
                    "MOVIE_RATING",
                    details.rating
                )

                putExtra(
                    "MOVIE_YEAR",
                    details.year
                )

                putExtra(
                    "MOVIE_DURATION",
                    details.duration
                )
            }
        )

        // Zero animation resources turn off the transition animation. openingDetail is released
        // once the intent has been sent.
        overridePendingTransition(0, 0)
        openingDetail = false
    }

    fun abrirDetalleSerie(
        item: CatalogSearchItem,
        backdrop: String
    ) {
        // The same guard and extras pattern as abrirDetallePelicula, with the four series keys.
        if (isFinishing || isDestroyed) {
            openingDetail = false
            return
        }

        startActivity(
            Intent(
                this,
                SeriesDetailActivity::class.java
            ).apply {
                putExtra(
                    "SERIES_ID",
                    item.id
                )

                putExtra(
                    "SERIES_NAME",
                    item.name
                )

                putExtra(
                    "SERIES_COVER",
                    item.image
                )

                putExtra(
                    "SERIES_BACKDROP",
                    backdrop
                )
            }
        )

        overridePendingTransition(0, 0)
        openingDetail = false
    }

    override fun onResume() {
        super.onResume()

        if (returningFromDetail) {
            returningFromDetail = false
            openingDetail = false

            ocultarEstado()

            // Waits 120 ms so the list is laid out again before focus returns to the remembered
            // position, clamped to the current page.
            if (visibleResults.isNotEmpty()) {
                recyclerResults.postDelayed({
                    val target = focusedResultPosition.coerceIn(
                        0,
                        visibleResults.lastIndex
                    )

                    enfocarResultado(target)
                }, 120L)
            }
        }
    }

    private fun extraerDetallesPelicula(
        respuesta: String,
        item: CatalogSearchItem
    ): MovieDetails {
        // Strips surrounding whitespace and a leading U+FEFF byte-order mark, which would
        // otherwise make JSONObject fail to parse.
        val respuestaLimpia = respuesta
            .trim()
            .removePrefix("\uFEFF")

        // A parse failure leaves root null. Every field below then falls back to scanning the raw
        // text.
        val root = runCatching {
            JSONObject(respuestaLimpia)
        }.getOrNull()

        val info = root?.optJSONObject("info")
        val movieData = root?.optJSONObject("movie_data")

        val plotExac =
            obtenerCampo(
                info,
                respuestaLimpia,
                "plot",
                "Sin sinopsis disponible"
            )

        val genre =
            obtenerCampo(
                info,
                respuestaLimpia,
                "genre",
                ""
            )

        val rating =
            obtenerCampo(
                info,
                respuestaLimpia,
                "rating",
                ""
            )

        val duration =
            obtenerCampo(
                info,
                respuestaLimpia,
                "duration",
                ""
            )

        val yearQuery =
            obtenerCampo(
                info,
                respuestaLimpia,
                "year",
                ""
            )

        // When "year" is missing, the first non-blank release-date key is used, cut to its first
        // four characters. For example, "2019-05-03" becomes "2019", and a value shorter than four
        // characters gives "".
        val year =
            yearQuery.ifBlank {
                val releaseDate = listOf(
                    "releasedate",
                    "release_date",
                    "releaseDate"
                ).firstNotNullOfOrNull { key ->
                    obtenerCampo(
                        info,
                        respuestaLimpia,
                        key,
                        ""
                    ).takeIf { it.isNotBlank() }
                } ?: ""

                releaseDate
                    .takeIf { it.length >= 4 }
                    ?.take(4)
                    ?: ""
            }

        // A backdrop from info is preferred. Otherwise the first "backdrop_path" in the raw text
        // is used.
        val backdrop =
            obtenerBackdrop(info)
                .ifBlank {
                    extraerPrimerElementoArray(
                        respuestaLimpia,
                        "backdrop_path"
                    )
                }

        // Order of preference: movie_data.container_extension, then a text scan, then the catalog
        // item's own extension.
        val extension =
            movieData
                ?.optString("container_extension")
                .orEmpty()
                .ifBlank {
                    extraerValorJson(
                        respuestaLimpia,
                        "container_extension"
                    )
                }
                .ifBlank {
                    item.extension
                }

        return MovieDetails(
            plot = plotExac,
            genre = genre,
            rating = rating,
            year = year,
            duration = duration,
            backdrop = backdrop,
            extension = extension
        )
    }

    /**
     * Treats blank values and the literal text "null", which optString returns for a JSON null, as
     * absent. It then tries the first occurrence of the key anywhere in the raw text, and finally
     * returns the default.
     */
    private fun obtenerCampo(
        info: JSONObject?,
        respuesta: String,
        campo: String,
        defecto: String
    ): String {
        return info
            ?.optString(campo)
            .orEmpty()
            .takeIf {
                it.isNotBlank() &&
                        !it.equals("null", ignoreCase = true)
            }
            ?: extraerValorJson(
                respuesta,
                campo
            ).takeIf {
                it.isNotBlank() &&
                        !it.equals("null", ignoreCase = true)
            }
            ?: defecto
    }

    private fun obtenerBackdrop(
        info: JSONObject?
    ): String {
        val backdropJson = info?.opt("backdrop_path")

        // An array yields its first element. A string is returned as is, even when blank, so the
        // caller's ifBlank fallback applies. Any other type yields "".
        when (backdropJson) {
            is JSONArray -> {
                return if (backdropJson.length() > 0) {
                    backdropJson.optString(0)
                } else {
                    ""
                }
            }

            is String -> {
                return backdropJson
            }
        }

        return ""
    }

    private fun obtenerBackdropSerie(
        respuesta: String
    ): String {
        val unsafeResponse = respuesta
            .trim()
            .removePrefix("\uFEFF")

        val root = runCatching {
            JSONObject(unsafeResponse)
        }.getOrNull()

        val info = root?.optJSONObject("info")

        // Unlike obtenerBackdrop, a blank string falls through to the raw-text scan.
        when (val backdropJson = info?.opt("backdrop_path")) {
            is JSONArray -> {
                if (backdropJson.length() > 0) {
                    return backdropJson.optString(0)
                }
            }

            is String -> {
                if (backdropJson.isNotBlank()) {
                    return backdropJson
                }
            }
        }

        return extraerPrimerElementoArray(
            unsafeResponse,
            "backdrop_path"
        )
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, then the '[' that opens
     * its value. Whitespace and commas are skipped, and the first element is returned only if it
     * is a string. When the value is not an array, a plain value is read instead.
     */
    private fun extraerPrimerElementoArray(
        texto: String,
        campo: String
    ): String {
        val clave = "\"$campo\""
        val pos = texto.indexOf(clave)

        if (pos == -1) {
            return ""
        }

        val inicioArray = texto.indexOf(
            '[',
            pos + clave.length
        )

        // Only a colon may sit between the key and '['. For example, in
        // "backdrop_path":"x","tags":["y"] the text in between is more than a colon, so the plain
        // value "x" is read instead.
        if (inicioArray == -1 || texto.substring(pos + clave.length, inicioArray).trim() != ":") {
            return extraerValorJson(texto, campo)
        }

        var i = inicioArray + 1

        while (i < texto.length) {
            val c = texto[i]

            if (!c.isWhitespace() && c != ',') {
                break
            }

            i++
        }

        // An empty array, or one that starts with a non-string such as null, yields "".
        if (i >= texto.length || texto[i] != '"') {
            return ""
        }

        return leerCadenaJson(texto, i)
    }

    /**
     * Reads the first occurrence of a key in raw text. A quoted value is decoded, and an unquoted
     * one runs up to a comma, brace, bracket or newline. For example, "rating": 7.5, gives "7.5",
     * and null gives "".
     */
    private fun extraerValorJson(
        texto: String,
        campo: String
    ): String {
        val clave = "\"$campo\""
        val pos = texto.indexOf(clave)

        if (pos == -1) {
            return ""
        }

        var i = pos + clave.length

        while (i < texto.length && texto[i].isWhitespace()) {
            i++
        }

        // If that first occurrence is not followed by a colon (for example, the key appears as a
        // value), "" is returned and no later occurrence is tried.
        if (i >= texto.length || texto[i] != ':') {
            return ""
        }

        i++

        while (i < texto.length && texto[i].isWhitespace()) {
            i++
        }

        if (i >= texto.length) {
            return ""
        }

        if (texto[i] == '"') {
            return leerCadenaJson(texto, i)
        }

        val inicio = i

        while (
            i < texto.length &&
            texto[i] != ',' &&
            texto[i] != '}' &&
            texto[i] != ']' &&
            texto[i] != '\n'
        ) {
            i++
        }

        return texto
            .substring(inicio, i)
            .trim()
            .takeUnless { it.equals("null", ignoreCase = true) }
            .orEmpty()
    }

    /**
     * inicio must point at the opening quote. Escaped characters are skipped, so "a\"b" ends at
     * the final quote and decodes to a"b. An unterminated string gives "".
     */
    private fun leerCadenaJson(
        texto: String,
        inicio: Int
    ): String {
        var i = inicio + 1
        var escaping = false

        while (i < texto.length) {
            val c = texto[i]

            when {
                escaping -> {
                    escaping = false
                }

                c == '\\' -> {
                    escaping = true
                }

                c == '"' -> {
                    val json = texto.substring(inicio, i + 1)

                    // Wrapping the quoted literal in an array lets JSONArray unescape it
                    return runCatching {
                        JSONArray("[$json]").optString(0)
                    }.getOrElse {
                        // If decoding fails, the raw text between the quotes is returned, with
                        // escapes left as they are.
                        texto.substring(inicio + 1, i)
                    }
                }
            }

            i++
        }

        return ""
    }

    private fun mostrarEstado(mensaje: String) {
        txtStatus.text = mensaje
        txtStatus.visibility = View.VISIBLE
    }

    private fun ocultarEstado() {
        txtStatus.visibility = View.GONE
    }

    /**
     * Truncates toward zero. For example, 8 dp at density 2.625 gives 21 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Every field is plain text, and blank means unknown. Each one is passed unchanged as a
     * MOVIE_* extra.
     */
    data class MovieDetails(
        val plot: String,
        val genre: String,
        val rating: String,
        val year: String,
        val duration: String,
        val backdrop: String,
        val extension: String
    )

    /**
     * The normalized name is kept for the length and alphabetical tie-breaks in the sort.
     */
    data class RankedResult(
        val item: CatalogSearchItem,
        val score: Int,
        val normalizedName: String
    )

    companion object {
        const val EXTRA_TYPE = "CATALOG_SEARCH_TYPE"

        /**
         * These values are accepted for EXTRA_TYPE and compared against item.type to choose
         * between the movie and series detail paths.
         */
        const val TYPE_MOVIES = "movies"
        const val TYPE_SERIES = "series"

        /**
         * Matches are paged 30 at a time. The next page loads once the focused position is within
         * 10 of the end of the loaded page.
         */
        private const val PAGE_SIZE = 30
        private const val LOAD_MORE_THRESHOLD = 10
        private const val SPAN_COUNT = 5
    }
}
