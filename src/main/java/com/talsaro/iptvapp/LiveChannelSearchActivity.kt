/*
 * Builds a searchable catalog of live TV channels and shows matching channels in a five-column
 * grid, either to open the player or, in pick mode, to return the chosen channel to the caller.
 * Loading starts in cargarCatalogoActualizado and takes one of two paths: the quick-access chain
 * (cargarCatalogoQuick, then prepararQuick) or the preload snapshot (prepararSnapshot). Both build
 * a list of SearchCategory entries, and cargarCategoriaSecuencial then fetches them one at a time.
 * Each response is merged into allItems, and the current query is run again, so results grow while
 * loading continues. loadGeneration is shared by every async callback and drops responses that
 * belong to an earlier load or arrive after destroy.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale

class LiveChannelSearchActivity : AppCompatActivity() {
    /**
     * Scope values other than the three SCOPE_ constants are replaced with SCOPE_ALL in onCreate.
     */
    companion object {
        const val EXTRA_SCOPE = "LIVE_SEARCH_SCOPE"
        const val EXTRA_PICK_MODE = "LIVE_SEARCH_PICK_MODE"
        const val RESULT_STREAM_ID = "LIVE_SEARCH_RESULT_STREAM_ID"
        const val RESULT_CHANNEL_NAME = "LIVE_SEARCH_RESULT_CHANNEL_NAME"
        const val RESULT_CHANNEL_ICON = "LIVE_SEARCH_RESULT_CHANNEL_ICON"
        const val SCOPE_ALL = "all"
        const val SCOPE_SPORTS = "sports"
        const val SCOPE_REALITY = "reality"

        private const val TYPE_LIVE = "live"
        private const val SPAN_COUNT = 5
        /**
         * Matches beyond this count are still counted in txtCount, and txtMoreResults reports how
         * many are hidden.
         */
        private const val MAX_VISIBLE_RESULTS = 80
        /**
         * Measured after normalizar and trim, so accents and surrounding spaces do not count
         * toward the two characters.
         */
        private const val MIN_QUERY_LENGTH = 2
        /**
         * Pause after each category response before the next category request is sent.
         */
        private const val DELAY_BETWEEN_CATEGORIES_MS = 100L
    }

    /**
     * Schedules the next category step; onDestroy does not clear it, so those steps stop at the
     * generation check instead.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the debounced search runnable, so removeCallbacks on it cancels just the pending
     * search.
     */
    private val searchHandler = Handler(Looper.getMainLooper())

    private lateinit var editSearch: EditText
    private lateinit var btnHideKeyboard: TextView
    private lateinit var txtCount: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtMoreResults: TextView
    private lateinit var recyclerResults: RecyclerView
    private lateinit var adapter: CatalogSearchAdapter

    /**
     * Keyed by stream id and kept in load order, which is the order search walks before sorting.
     */
    private val allItems = LinkedHashMap<String, CatalogSearchItem>()
    /**
     * The adapter is given this list itself, and each search clears and refills it.
     */
    private val visibleResults = mutableListOf<CatalogSearchItem>()
    /**
     * Maps stream id to the normalized "name extension" text; it must lose an entry whenever that
     * item's extension changes and must be cleared on every reload.
     */
    private val normalizedSearchCache = mutableMapOf<String, String>()

    private var loading = false
    /**
     * Incremented by each prepare step and by onDestroy; callbacks compare the value they captured
     * and do nothing when it no longer matches.
     */
    private var loadGeneration = 0
    private var pickMode = false
    /**
     * openingPlayer blocks a second player launch until onResume; returningFromPlayer tells
     * onResume to restore focus in the grid.
     */
    private var openingPlayer = false
    private var returningFromPlayer = false
    private var focusedResultPosition = 0
    /**
     * loadedCategories counts failed categories too, so progress still reaches totalCategories
     * when some requests fail.
     */
    private var loadedCategories = 0
    private var totalCategories = 0
    private var failedCategories = 0
    private var searchRunnable: Runnable? = null
    private var searchScope = SCOPE_ALL

    /**
     * Lower score ranks first; normalizedName is kept for the tie-break sort.
     */
    data class RankedChannel(val item: CatalogSearchItem, val score: Int, val normalizedName: String)
    /**
     * id is the provider category id; context becomes the extension of each channel in that
     * category and is searched together with the name.
     */
    private data class SearchCategory(val id: String, val context: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_search)

        searchScope = intent.getStringExtra(EXTRA_SCOPE)?.takeIf {
            it == SCOPE_ALL || it == SCOPE_SPORTS || it == SCOPE_REALITY
        } ?: SCOPE_ALL
        pickMode = intent.getBooleanExtra(EXTRA_PICK_MODE, false)
        findViewById<TextView>(R.id.txtCatalogSearchTitle).text = if (pickMode) "Seleccionar canal" else when (searchScope) { SCOPE_SPORTS -> "Buscar en eventos deportivos"; SCOPE_REALITY -> "Buscar en Reality"; else -> "Buscar canales" }

        editSearch = findViewById(R.id.editCatalogSearch)
        btnHideKeyboard = findViewById(R.id.btnHideSearchKeyboard)
        txtCount = findViewById(R.id.txtCatalogSearchCount)
        txtStatus = findViewById(R.id.txtCatalogSearchStatus)
        txtMoreResults = findViewById(R.id.txtMoreSearchResults)
        recyclerResults = findViewById(R.id.recyclerCatalogSearchResults)
        editSearch.hint = if (pickMode) "Busca el canal para esta pantalla" else when (searchScope) { SCOPE_SPORTS -> "Buscar canal o evento deportivo"; SCOPE_REALITY -> "Buscar canal de Reality"; else -> "Escribe el nombre de un canal" }

        recyclerResults.layoutManager = GridLayoutManager(this, SPAN_COUNT)
        recyclerResults.itemAnimator = null
        recyclerResults.setItemViewCacheSize(24)

        /**
         * Clicks and focus changes both update focusedResultPosition, so keyboard navigation and
         * the return from the player reuse the last position.
         */
        adapter = CatalogSearchAdapter(
            spanCount = SPAN_COUNT,
            onItemClick = { item, position ->
                focusedResultPosition = position
                abrirCanal(item, position)
            },
            onItemFocused = { position ->
                focusedResultPosition = position
            },
            onMoveUp = {
                enfocarCampoBusqueda()
            }
        )
        recyclerResults.adapter = adapter

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit reschedules the search, so only the text present after typing pauses is
            // searched.
            override fun afterTextChanged(s: Editable?) {
                programarBusqueda(s?.toString().orEmpty())
            }
        })

        /**
         * DPAD down leaves the field only when there are results; returning false otherwise keeps
         * the default key handling.
         */
        editSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (visibleResults.isNotEmpty()) {
                        ocultarTeclado()
                        enfocarResultado(focusedResultPosition)
                        true
                    } else false
                }
                else -> false
            }
        }

        /**
         * The editor action is always consumed, even when there are no results to move to.
         */
        editSearch.setOnEditorActionListener { _, _, _ ->
            if (visibleResults.isNotEmpty()) {
                ocultarTeclado()
                enfocarResultado(focusedResultPosition)
            }
            true
        }

        btnHideKeyboard.setOnClickListener {
            ocultarTeclado()
            if (visibleResults.isNotEmpty()) {
                enfocarResultado(focusedResultPosition)
            } else {
                editSearch.requestFocus()
            }
        }

        cargarCatalogoActualizado()
        /**
         * Field focus and the soft keyboard are requested 180 ms later, after loading has begun.
         */
        editSearch.postDelayed({ enfocarCampoBusqueda() }, 180)
    }

    override fun onDestroy() {
        // Bumping the generation makes in-flight network callbacks and queued category steps exit
        // without touching the views.
        loadGeneration++
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Resets progress and status; non-all scopes use the quick-access path and return before the
     * preload cache is used.
     */
    private fun cargarCatalogoActualizado() {
        loading = true
        loadedCategories = 0
        totalCategories = 0
        failedCategories = 0
        mostrarEstado(if (searchScope == SCOPE_SPORTS) "Preparando buscador deportivo…" else if (searchScope == SCOPE_REALITY) "Preparando buscador de Reality…" else "Preparando buscador de canales…")
        txtCount.text = ""
        txtMoreResults.visibility = View.GONE

        if (searchScope != SCOPE_ALL) { cargarCatalogoQuick(searchScope); return }
        // Snapshot taken before the prefetch, used as a fallback if the refresh fails.
        val currentSnapshot = LiveTvPreloadCache.getSnapshotForCurrentAccount()
        LiveTvPreloadCache.prefetch(
            onReady = { snapshot ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) prepararSnapshot(snapshot)
                }
            },
            onError = { message ->
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    if (currentSnapshot != null) {
                        prepararSnapshot(currentSnapshot)
                    } else {
                        loading = false
                        mostrarEstado("No se pudo preparar el buscador\n$message")
                    }
                }
            }
        )
    }

    private fun cargarCatalogoQuick(scope: String) {
        // Chained requests: the provider category JSON, then quick-access sections matched as
        // enabled with a key equal to the scope ignoring case, then the assignments; each failure
        // ends loading with its own message.
        XtreamClient.obtenerCategoriasTv({ providerRawJson -> SupabaseApi.obtenerAccesosRapidos({ sections -> val section = sections.firstOrNull { it.enabled && it.key.equals(scope, true) }; if (section == null) { runOnUiThread { loading = false; mostrarEstado("Este acceso no está disponible") }; return@obtenerAccesosRapidos }
            SupabaseApi.obtenerAsignacionesAccesos({ assignments -> runOnUiThread { if (!isFinishing && !isDestroyed) prepararQuick(providerRawJson, section, assignments) } }, { m -> runOnUiThread { loading = false; mostrarEstado("No se pudieron cargar las asignaciones\n$m") } })
        }, { m -> runOnUiThread { loading = false; mostrarEstado("No se pudo cargar la configuración\n$m") } }) }, { m -> runOnUiThread { loading = false; mostrarEstado("No se pudo consultar el proveedor\n$m") } })
    }

    /**
     * Starts a new generation and clears items, results and cache before the category list is
     * built, so older callbacks cannot mix into this load.
     */
    private fun prepararQuick(rawJson: String, section: SupabaseQuickAccessSection, assignments: List<SupabaseQuickAccessAssignment>) { val generation = ++loadGeneration; allItems.clear(); visibleResults.clear(); normalizedSearchCache.clear(); adapter.submitList(emptyList()); val providerNames = parseProviderCategories(rawJson); if (providerNames.isEmpty()) { loading = false; mostrarEstado("La cuenta no devolvió categorías de TV"); return };
        // Keeps enabled assignments of this section whose category the provider returned, sorted
        // by sortOrder then display name. Name fallback is custom name, assignment name, provider
        // name, then "Categoría id". Section "Deportes" with category name "Fútbol" gives context
        // "Deportes · Fútbol". distinctBy keeps the first entry after sorting.
        val categories = assignments.asSequence().filter { it.enabled && it.quickAccessId == section.id && providerNames.containsKey(it.categoryId) }.sortedWith(compareBy<SupabaseQuickAccessAssignment> { it.sortOrder }.thenBy { it.customName.ifBlank { it.categoryName } }).map { SearchCategory(it.categoryId, listOf(section.name, it.customName.ifBlank { it.categoryName.ifBlank { providerNames[it.categoryId].orEmpty() } }.ifBlank { "Categoría ${it.categoryId}" }).filter { v -> v.isNotBlank() }.distinct().joinToString(" · ")) }.distinctBy { it.id }.toList()
        // Runs the current query at once, which clears stale results while allItems is empty, then
        // starts the sequential load at index 0.
        if (categories.isEmpty()) { loading = false; mostrarEstado(if (searchScope == SCOPE_REALITY) "No hay carpetas de Reality disponibles para esta cuenta" else "No hay carpetas deportivas disponibles para esta cuenta"); return }; loading = true; loadedCategories = 0; failedCategories = 0; totalCategories = categories.size; ejecutarBusqueda(editSearch.text?.toString().orEmpty()); actualizarEstadoCarga(); cargarCategoriaSecuencial(categories, 0, generation) }

    /**
     * Same preparation as prepararQuick, but categories come from the snapshot's sections, groups
     * and assignments.
     */
    private fun prepararSnapshot(snapshot: LiveTvPreloadCache.Snapshot) {
        val generation = ++loadGeneration
        allItems.clear()
        visibleResults.clear()
        normalizedSearchCache.clear()
        adapter.submitList(emptyList())

        val providerNames = parseProviderCategories(snapshot.providerCategoriesResponse)
        if (providerNames.isEmpty()) {
            loading = false
            mostrarEstado("La cuenta no devolvió categorías de TV")
            return
        }

        // Runs the migration before sections are filtered so that shouldExcludeFromSearch sees
        // migrated settings.
        ParentalControlManager.migrateV1IfNeeded(this, snapshot.liveSections)
        // Sections must be enabled and not excluded by parental control, and groups count only if
        // their section survived.
        val sections = snapshot.liveSections.filter { it.enabled }
            .filterNot { ParentalControlManager.shouldExcludeFromSearch(this, it) }
            .associateBy { it.id }
        val groups = snapshot.liveGroups.filter { it.enabled && sections.containsKey(it.sectionId) }
            .associateBy { it.id }
        // A provider category can be assigned to several groups. Sorting by section, group and
        // assignment order fixes both the order of contexts inside a category and the order in
        // which groupBy yields categories for loading. A category in groups "Noticias" and
        // "Nacionales" of section "TV" gets context "TV · Noticias · X | TV · Nacionales · X".
        val categoryContext = snapshot.groupAssignments.asSequence()
            .filter { it.enabled }
            .filter { providerNames.containsKey(it.categoryId) }
            .filter { groups.containsKey(it.groupId) }
            .sortedWith(
                compareBy<SupabaseLiveGroupAssignment> { sections[groups[it.groupId]?.sectionId]?.sortOrder ?: Int.MAX_VALUE }
                    .thenBy { groups[it.groupId]?.sortOrder ?: Int.MAX_VALUE }
                    .thenBy { it.sortOrder }
                    .thenBy { it.categoryId }
            )
            .groupBy { it.categoryId }
            .mapValues { entry ->
                entry.value.mapNotNull { assignment ->
                    val group = groups[assignment.groupId] ?: return@mapNotNull null
                    val section = sections[group.sectionId]
                    // Same name fallback chain as the quick path: custom name, assignment name,
                    // provider name, then a generic label with the id.
                    val categoryName = assignment.customName.ifBlank {
                        assignment.categoryName.ifBlank { providerNames[assignment.categoryId].orEmpty() }
                    }.ifBlank { "Categoría ${assignment.categoryId}" }
                    listOf(section?.name.orEmpty(), group.name, categoryName)
                        .filter { it.isNotBlank() }
                        .distinct()
                        .joinToString(" · ")
                }.distinct()
            }
            .map { (categoryId, contextParts) -> SearchCategory(categoryId, contextParts.joinToString(" | ")) }
        // Reached when every assignment was filtered out, for example when all sections are
        // disabled or excluded.
        if (categoryContext.isEmpty()) {
            loading = false
            mostrarEstado("No hay carpetas de TV disponibles para esta cuenta dentro del CMS")
            return
        }

        loading = true
        loadedCategories = 0
        failedCategories = 0
        totalCategories = categoryContext.size
        ejecutarBusqueda(editSearch.text?.toString().orEmpty())
        actualizarEstadoCarga()
        cargarCategoriaSecuencial(categories = categoryContext, index = 0, generation = generation)
    }

    /**
     * Keeps at most one channel request in flight per generation; each response, success or
     * failure, schedules the next index after DELAY_BETWEEN_CATEGORIES_MS.
     */
    private fun cargarCategoriaSecuencial(
        categories: List<SearchCategory>,
        index: Int,
        generation: Int
    ) {
        // Stops the chain once a newer load has started or the activity is closing.
        if (generation != loadGeneration || isFinishing || isDestroyed) return

        // Past the last index loading ends; loadedCategories is set to the total so the progress
        // text is complete.
        if (index >= categories.size) {
            loading = false
            loadedCategories = totalCategories
            ejecutarBusqueda(editSearch.text?.toString().orEmpty())
            actualizarEstadoCarga()
            return
        }

        val category = categories[index]

        XtreamClient.obtenerCanalesTv(
            categoryId = category.id,
            onSuccess = { channelsRawJson ->
                val channels = parseChannels(channelsRawJson, category.context)

                runOnUiThread {
                    if (generation != loadGeneration || isFinishing || isDestroyed) return@runOnUiThread
                    // Merging, counting and re-searching happen on the UI thread, where allItems
                    // and visibleResults are otherwise used.
                    mergeChannels(channels)
                    loadedCategories++
                    ejecutarBusqueda(editSearch.text?.toString().orEmpty())
                    actualizarEstadoCarga()
                    mainHandler.postDelayed({
                        cargarCategoriaSecuencial(categories, index + 1, generation)
                    }, DELAY_BETWEEN_CATEGORIES_MS)
                }
            },
            onError = { _ ->
                runOnUiThread {
                    if (generation != loadGeneration || isFinishing || isDestroyed) return@runOnUiThread
                    // A failed category is counted as both failed and loaded, so the chain moves
                    // on and the status can show the skipped count.
                    failedCategories++
                    loadedCategories++
                    ejecutarBusqueda(editSearch.text?.toString().orEmpty())
                    actualizarEstadoCarga()
                    mainHandler.postDelayed({
                        cargarCategoriaSecuencial(categories, index + 1, generation)
                    }, DELAY_BETWEEN_CATEGORIES_MS)
                }
            }
        )
    }

    /**
     * A stream that appears in several categories becomes one item. Its extension is the union of
     * contexts split on "|", trimmed, deduplicated and joined with " | ". Previous "A · B" plus
     * incoming "C · D" gives "A · B | C · D". The first non-blank image is kept.
     */
    private fun mergeChannels(incoming: List<CatalogSearchItem>) {
        incoming.forEach { channel ->
            val previous = allItems[channel.id]

            if (previous == null) {
                allItems[channel.id] = channel
            } else {
                val extension = (listOf(previous.extension, channel.extension))
                    .flatMap { value -> value.split("|").map { it.trim() } }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(" | ")

                allItems[channel.id] = previous.copy(
                    image = previous.image.ifBlank { channel.image },
                    extension = extension
                )
                // The cached search text still holds the old contexts.
                normalizedSearchCache.remove(channel.id)
            }
        }
    }

    /**
     * Debounce of 110 ms: each keystroke cancels the pending run, so a burst of typing leads to
     * one search.
     */
    private fun programarBusqueda(query: String) {
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        val runnable = Runnable { ejecutarBusqueda(query) }
        searchRunnable = runnable
        searchHandler.postDelayed(runnable, 110)
    }

    private fun ejecutarBusqueda(query: String) {
        // Query is normalized with the same rules as the catalog text, so "Fútbol" and "futbol"
        // match alike.
        val normalized = query.normalizar().trim()

        // Short queries clear the grid and show only a hint, with loading progress while
        // categories are still arriving.
        if (normalized.length < MIN_QUERY_LENGTH) {
            visibleResults.clear()
            adapter.submitList(emptyList())
            txtCount.text = ""
            txtMoreResults.visibility = View.GONE

            if (loading) {
                mostrarEstado("Escribe al menos $MIN_QUERY_LENGTH caracteres\n${progresoCargaTexto()}")
            } else {
                mostrarEstado("Escribe al menos $MIN_QUERY_LENGTH caracteres para buscar un canal")
            }
            return
        }

        // Terms are split on whitespace, and every term must be a substring of the normalized name
        // plus extension, so a term can match through a category context alone.
        val terms = normalized.split(Regex("\\s+")).filter { it.isNotBlank() }

        val ranked = allItems.values.asSequence()
            .mapNotNull { item ->
                val searchable = normalizedSearchCache.getOrPut(item.id) {
                    "${item.name} ${item.extension}".normalizar()
                }

                if (terms.any { term -> !searchable.contains(term) }) {
                    return@mapNotNull null
                }

                RankedChannel(
                    item = item,
                    score = scoreChannel(item.name.normalizar(), normalized, terms),
                    normalizedName = item.name.normalizar()
                )
            }
            .sortedWith(
                compareBy<RankedChannel> { it.score }
                    .thenBy { it.normalizedName }
                    .thenBy { it.item.name }
            )
            .toList()

        visibleResults.clear()
        // Only the first MAX_VISIBLE_RESULTS ranked items reach the adapter.
        ranked.take(MAX_VISIBLE_RESULTS).mapTo(visibleResults) { it.item }
        adapter.submitList(visibleResults)

        // Reports the total number of matches, including ones not shown.
        txtCount.text = when (ranked.size) {
            0 -> ""
            1 -> "1 resultado"
            else -> "${ranked.size} resultados"
        }

        // With 95 matches, 80 are shown and the hint reads "15 resultados más".
        val hiddenResults = ranked.size - visibleResults.size
        if (hiddenResults > 0) {
            txtMoreResults.text = "↓  $hiddenResults resultados más · afina la búsqueda"
            txtMoreResults.visibility = View.VISIBLE
        } else {
            txtMoreResults.visibility = View.GONE
        }

        if (visibleResults.isEmpty()) {
            if (loading) {
                mostrarEstado("Sin coincidencias todavía\n${progresoCargaTexto()}")
            } else {
                mostrarEstado("No se encontraron canales")
            }
        } else {
            ocultarEstado()
        }

        // Keeps the remembered focus inside the new result list; 0 is used when it falls outside,
        // including when the list is empty.
        if (focusedResultPosition !in visibleResults.indices) {
            focusedResultPosition = 0
        }
    }

    /**
     * Looks only at the channel name: 0 for an exact match, 1 for a prefix match, 2 when every
     * term starts some alphanumeric word, 3 otherwise. For the name "espn 2 hd", query "espn 2"
     * scores 1, "2 espn" scores 2 and "spn" scores 3.
     */
    private fun scoreChannel(
        normalizedName: String,
        query: String,
        terms: List<String>
    ): Int {
        return when {
            normalizedName == query -> 0
            normalizedName.startsWith(query) -> 1
            terms.all { term -> normalizedName.split(Regex("[^a-z0-9]+")).any { it.startsWith(term) } } -> 2
            else -> 3
        }
    }

    /**
     * In pick mode the chosen stream id, name and icon are returned as the result and the activity
     * finishes; it does not open the player.
     */
    private fun abrirCanal(item: CatalogSearchItem, position: Int) {
        if (pickMode) {
            ocultarTeclado(); val result = Intent().putExtra(RESULT_STREAM_ID, item.id).putExtra(RESULT_CHANNEL_NAME, item.name).putExtra(RESULT_CHANNEL_ICON, item.image); setResult(RESULT_OK, result); finish(); overridePendingTransition(0, 0); return
        }
        if (openingPlayer) {
            return
        }

        openingPlayer = true
        returningFromPlayer = true
        ocultarTeclado()

        // All visible results become the zapping session, and the clicked position is clamped into
        // it.
        val session = visibleResults.map {
            LiveChannel(
                id = it.id,
                name = it.name,
                icon = it.image
            )
        }
        val safePosition = position.coerceIn(0, (session.size - 1).coerceAtLeast(0))
        // The session key combines scope and trimmed query; the title depends on scope and on
        // whether the query is blank.
        if (session.isNotEmpty()) LivePlaybackSession.start("search:$searchScope:${editSearch.text?.toString().orEmpty().trim()}", if (searchScope == SCOPE_SPORTS && editSearch.text?.toString().orEmpty().trim().isBlank()) "Búsqueda en eventos deportivos" else if (searchScope == SCOPE_REALITY && editSearch.text?.toString().orEmpty().trim().isBlank()) "Búsqueda en Reality" else if (searchScope == SCOPE_SPORTS) "Eventos deportivos: ${editSearch.text?.toString().orEmpty().trim()}" else if (searchScope == SCOPE_REALITY) "Reality: ${editSearch.text?.toString().orEmpty().trim()}" else if (editSearch.text?.toString().orEmpty().trim().isBlank()) "Búsqueda de canales" else "Búsqueda: ${editSearch.text?.toString().orEmpty().trim()}", session, safePosition)

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_ID", item.id)
            putExtra("CHANNEL_NAME", item.name)
            putExtra("ENABLE_LIVE_ZAPPING", session.isNotEmpty())
            // Content type follows the scope: sports, reality, or live for the general search.
            putExtra("NEXPLAY_PLAYER_CONTENT_TYPE", if (searchScope == SCOPE_SPORTS) "sports" else if (searchScope == SCOPE_REALITY) "reality" else "live")
        }

        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * After coming back from the player the launch guard is released, and focus returns to the
     * last result once the grid has had 120 ms to lay out.
     */
    override fun onResume() {
        super.onResume()

        if (returningFromPlayer) {
            returningFromPlayer = false
            openingPlayer = false
            ocultarEstado()

            if (visibleResults.isNotEmpty()) {
                recyclerResults.postDelayed(
                    {
                        enfocarResultado(
                            focusedResultPosition.coerceIn(0, visibleResults.lastIndex)
                        )
                    },
                    120
                )
            }
        }
    }

    /**
     * Maps provider category id to name; entries without an id are skipped, and a repeated id
     * keeps the last name.
     */
    private fun parseProviderCategories(rawJson: String): Map<String, String> {
        val root = parseArrayRobust(
            rawJson = rawJson,
            wrapperKeys = listOf("categories", "live_categories", "data", "results", "items")
        )
        return buildMap {
            for (index in 0 until root.length()) {
                val item = root.optJSONObject(index) ?: continue
                val id = item.optString("category_id").trim()
                val name = item.optString("category_name").trim()
                if (id.isNotBlank()) put(id, name)
            }
        }
    }

    /**
     * categoryName receives the SearchCategory context and is stored as each channel's extension.
     * Rows without an id or name are dropped, and a stream id repeated within one response keeps
     * its first row.
     */
    private fun parseChannels(
        rawJson: String,
        categoryName: String
    ): List<CatalogSearchItem> {
        val root = parseArrayRobust(
            rawJson = rawJson,
            wrapperKeys = listOf("streams", "live_streams", "channels", "data", "results", "items")
        )

        val parsed = mutableListOf<CatalogSearchItem>()

        for (index in 0 until root.length()) {
            val item = root.optJSONObject(index) ?: continue
            val id = item.optString("stream_id").trim()
            val name = item.optString("name").trim()
            if (id.isBlank() || name.isBlank()) continue

            parsed.add(
                CatalogSearchItem(
                    type = TYPE_LIVE,
                    id = id,
                    name = name,
                    image = item.optString("stream_icon").trim(),
                    extension = categoryName
                )
            )
        }

        val seen = hashSetOf<String>()
        val unique = mutableListOf<CatalogSearchItem>()
        for (item in parsed) {
            if (seen.add(item.id)) unique.add(item)
        }
        return unique
    }

    /**
     * Tries three parses in turn: a bare array; an object holding an array under one of
     * wrapperKeys, directly or one level down; and finally a scan for brace-balanced objects. If
     * all fail it returns an empty array.
     */
    private fun parseArrayRobust(rawJson: String, wrapperKeys: List<String>): JSONArray {
        val clean = rawJson.trim().removePrefix("\uFEFF")
        try {
            return JSONArray(clean)
        } catch (_: Exception) {
        }

        try {
            val root = JSONObject(clean)
            for (key in wrapperKeys) {
                // Wrapper keys are checked in list order, and the first key whose value holds an
                // array wins.
                when (val value = root.opt(key)) {
                    is JSONArray -> return value
                    is JSONObject -> for (nested in wrapperKeys) {
                        val nestedArray = value.optJSONArray(nested)
                        if (nestedArray != null) return nestedArray
                    }
                }
            }
        } catch (_: Exception) {
        }

        // Objects that fail to parse on their own are skipped, so one bad fragment does not
        // discard the others.
        val result = JSONArray()
        extractJsonObjects(clean).forEach { objectText ->
            try { result.put(JSONObject(objectText)) } catch (_: Exception) {}
        }
        return result
    }

    /**
     * Collects top-level {...} substrings. Braces inside quoted strings, including escaped quotes,
     * are ignored, and nested objects stay inside their parent. For x{"a":"}"}y{"b":1} it returns
     * two objects. An object left open at the end is dropped, and a stray } at depth 0 is ignored.
     */
    private fun extractJsonObjects(text: String): List<String> {
        val objects = mutableListOf<String>()
        var depth = 0
        var start = -1
        var inString = false
        var escaped = false
        for (index in text.indices) {
            val c = text[index]
            if (inString) {
                if (escaped) { escaped = false } else if (c == '\\') { escaped = true } else if (c == '"') { inString = false }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> { if (depth == 0) start = index; depth++ }
                '}' -> if (depth > 0) { depth--; if (depth == 0 && start >= 0) { objects.add(text.substring(start, index + 1)); start = -1 } }
            }
        }
        return objects
    }

    /**
     * Changes the status only for short queries; for longer ones ejecutarBusqueda has already set
     * the status text.
     */
    private fun actualizarEstadoCarga() {
        if (loading) {
            if (visibleResults.isEmpty()) {
                val normalizedQuery = editSearch.text?.toString().orEmpty().normalizar().trim()
                if (normalizedQuery.length < MIN_QUERY_LENGTH) {
                    mostrarEstado("Escribe al menos $MIN_QUERY_LENGTH caracteres\n${progresoCargaTexto()}")
                }
            }
        } else {
            val normalizedQuery = editSearch.text?.toString().orEmpty().normalizar().trim()
            if (normalizedQuery.length < MIN_QUERY_LENGTH) {
                mostrarEstado(
                    if (allItems.isEmpty()) "No se encontraron canales disponibles"
                    else "${allItems.size} canales preparados\nEscribe al menos $MIN_QUERY_LENGTH caracteres"
                )
            }
        }
    }

    /**
     * With 10 categories, 4 loaded and 1 failed this gives "Preparando canales 4/10 · 1 omitidas".
     */
    private fun progresoCargaTexto(): String {
        val failureSuffix = if (failedCategories > 0) {
            " · $failedCategories omitidas"
        } else {
            ""
        }

        return if (totalCategories > 0) {
            "Preparando canales $loadedCategories/$totalCategories$failureSuffix"
        } else {
            "Preparando canales…"
        }
    }

    private fun mostrarEstado(message: String) {
        txtStatus.text = message
        txtStatus.visibility = View.VISIBLE
    }

    private fun ocultarEstado() {
        txtStatus.visibility = View.GONE
    }

    /**
     * Puts the caret at the end of the text and asks for the soft keyboard without forcing it.
     */
    private fun enfocarCampoBusqueda() {
        editSearch.requestFocus()
        editSearch.setSelection(editSearch.text?.length ?: 0)
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun ocultarTeclado() {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editSearch.windowToken, 0)
    }

    /**
     * Clamps the position, scrolls it into view 12 px from the top, then focuses its view after
     * layout. If the holder is not bound yet it retries once after 70 ms, and if it is still
     * missing focus stays where it was.
     */
    private fun enfocarResultado(position: Int) {
        if (visibleResults.isEmpty()) {
            return
        }

        val safePosition = position.coerceIn(0, visibleResults.lastIndex)
        focusedResultPosition = safePosition

        val layoutManager = recyclerResults.layoutManager as? GridLayoutManager ?: return

        layoutManager.scrollToPositionWithOffset(
            safePosition,
            12
        )

        recyclerResults.post {
            val holder =
                recyclerResults.findViewHolderForAdapterPosition(safePosition)

            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recyclerResults.postDelayed(
                    {
                        recyclerResults
                            .findViewHolderForAdapterPosition(
                                safePosition
                            )
                            ?.itemView
                            ?.requestFocus()
                    },
                    70
                )
            }
        }
    }

    /**
     * NFD splits accented letters into base letter plus mark, and the marks are removed: "Fútbol"
     * becomes "futbol" before lowercasing with the root locale.
     */
    private fun String.normalizar(): String {
        return Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .trim()
    }
}
