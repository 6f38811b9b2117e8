/*
 * Lets the user pick one live channel and hands it back to the calling activity as a result. Data
 * comes from two sources. One is a preloaded snapshot from LiveTvPreloadCache with sections,
 * groups, category assignments and provider categories. The other is quick-access sections and
 * assignments from SupabaseApi. Both are filtered against the category ids the provider actually
 * lists. For TV the path is section tab → group → folder → channel, while Sports and Reality list
 * folders directly. Folder channels come from XtreamClient and are cached per category id, and a
 * generation counter drops replies that arrive after the user has moved on. A pick from the grid
 * or from the search screen finishes the activity through devolverCanal.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Navigation is built for the D-pad. Header buttons, section tabs, the group list, the folder list
 * and the channel grid hand focus to each other through key listeners, focus callbacks and adapter
 * callbacks.
 */
class MultiViewChannelPickerActivity : AppCompatActivity() {

    /**
     * Which catalogue is browsed. TV uses the section/group tree from the snapshot, and the other
     * two use the quick-access section keyed "sports" or "reality".
     */
    private enum class Source { TV, SPORTS, REALITY }

    companion object {
        /**
         * Extra keys the caller reads from the result intent that devolverCanal builds.
         */
        const val RESULT_STREAM_ID = "MULTIVIEW_PICK_STREAM_ID"
        const val RESULT_CHANNEL_NAME = "MULTIVIEW_PICK_CHANNEL_NAME"
        const val RESULT_CHANNEL_ICON = "MULTIVIEW_PICK_CHANNEL_ICON"
        /**
         * Wait before a focused source button or section tab switches content, so sweeping focus
         * across several items only loads the one where focus stops.
         */
        private const val FOCUS_DELAY_MS = 120L
        private const val CHANNEL_SPAN_COUNT = 2
    }

    /**
     * Runs the delayed focus switches on the main thread, and onDestroy removes any still pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var btnTv: TextView
    private lateinit var btnSports: TextView
    private lateinit var btnReality: TextView
    private lateinit var btnSearch: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtBreadcrumb: TextView
    private lateinit var txtChannelCount: TextView
    private lateinit var sectionsStrip: View
    private lateinit var sectionsContainer: LinearLayout
    private lateinit var groupsPanel: View
    private lateinit var foldersPanel: View
    private lateinit var txtGroupsTitle: TextView
    private lateinit var txtFoldersTitle: TextView
    private lateinit var recyclerGroups: RecyclerView
    private lateinit var recyclerFolders: RecyclerView
    private lateinit var recyclerChannels: RecyclerView

    private var selectedSource = Source.TV
    /**
     * Current position in the TV tree. mostrarSeccion resets group and folder, and
     * limpiarContenido resets all three when the source changes.
     */
    private var selectedSection: SupabaseLiveSection? = null
    private var selectedGroup: SupabaseLiveGroup? = null
    private var selectedFolder: LiveCategory? = null
    /**
     * At most one pending switch of each kind: a new focus event removes the previous runnable
     * before posting its own.
     */
    private var delayedSourceRunnable: Runnable? = null
    private var delayedSectionRunnable: Runnable? = null

    /**
     * Null until the first snapshot is applied. TV rendering, mostrarSeccion and abrirGrupo show a
     * loading message or return early while it is null.
     */
    private var snapshot: LiveTvPreloadCache.Snapshot? = null
    /**
     * Provider category id → provider name. providerIds is its key set, and an assignment is shown
     * only if its category id is in that set.
     */
    private var providerNames: Map<String, String> = emptyMap()
    private var providerIds: Set<String> = emptySet()
    private var quickSections: List<SupabaseQuickAccessSection> = emptyList()
    private var quickAssignments: List<SupabaseQuickAccessAssignment> = emptyList()
    /**
     * quickReady becomes true only after both Supabase calls succeed. quickError keeps the last
     * failure message so renderizarQuick can tell "still loading" from "failed".
     */
    private var quickReady = false
    private var quickError = ""
    /**
     * Sections currently shown as tabs, in tab order. Tab child index and list index must match,
     * because actualizarSeleccionTabs and enfocarContenidoDesdeCabecera pair them by position.
     */
    private var visibleSections: List<SupabaseLiveSection> = emptyList()

    /**
     * These lists are handed to the adapters themselves, so they are cleared and refilled in
     * place, never reassigned.
     */
    private val groupItems = mutableListOf<LiveCategory>()
    private val folderItems = mutableListOf<LiveCategory>()
    private val channelItems = mutableListOf<LiveChannel>()
    /**
     * Channels per category id, kept for the life of the activity so a revisited folder shows
     * without a new request. Empty results are cached too, but failures are not.
     */
    private val channelCache = ConcurrentHashMap<String, List<LiveChannel>>()

    private lateinit var groupAdapter: LiveFolderAdapter
    private lateinit var folderAdapter: LiveFolderAdapter
    private lateinit var channelAdapter: LiveChannelGridAdapter
    /**
     * Incremented for each uncached folder load and in onDestroy, and a reply is dropped if its
     * captured value no longer matches. Example: focusing folder A claims 1, then folder B claims
     * 2, so A's late reply sees 1 ≠ 2 and is ignored.
     */
    private var channelLoadGeneration = 0

    /**
     * Opens the search screen in pick mode. A non-OK result, missing data or a blank stream id
     * leaves this picker open so the user can keep browsing.
     */
    private val searchPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val streamId = data.getStringExtra("LIVE_SEARCH_RESULT_STREAM_ID").orEmpty()
        val channelName = data.getStringExtra("LIVE_SEARCH_RESULT_CHANNEL_NAME").orEmpty()
        val channelIcon = data.getStringExtra("LIVE_SEARCH_RESULT_CHANNEL_ICON").orEmpty()
        if (streamId.isBlank()) return@registerForActivityResult
        // A blank name falls back to "Canal <id>", so stream 42 with no name is returned as "Canal
        // 42".
        devolverCanal(LiveChannel(streamId, channelName.ifBlank { "Canal $streamId" }, channelIcon))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Session values go into the Xtream config before anything below can trigger an
        // XtreamClient request.
        SessionManager(this).loadIntoXtreamConfig()
        setContentView(R.layout.activity_multiview_channel_picker)
        // Views are bound and the channel adapter is created before cargarDatos, because a cached
        // snapshot is applied synchronously and renders right away.
        enlazarVistas()
        configurarListas()
        configurarFuentes()
        configurarBusqueda()
        mostrarEstado("Preparando tus canales…")
        cargarDatos()
    }

    override fun onDestroy() {
        // Pending focus switches are removed and the generation is bumped, so channel replies
        // still in flight are ignored after destruction.
        delayedSourceRunnable?.let(handler::removeCallbacks)
        delayedSectionRunnable?.let(handler::removeCallbacks)
        channelLoadGeneration++
        super.onDestroy()
    }

    private fun enlazarVistas() {
        btnTv = findViewById(R.id.btnPickerTv)
        btnSports = findViewById(R.id.btnPickerSports)
        btnReality = findViewById(R.id.btnPickerReality)
        btnSearch = findViewById(R.id.btnPickerSearch)
        txtStatus = findViewById(R.id.txtPickerStatus)
        txtBreadcrumb = findViewById(R.id.txtPickerBreadcrumb)
        txtChannelCount = findViewById(R.id.txtPickerChannelCount)
        sectionsStrip = findViewById(R.id.pickerSectionsStrip)
        sectionsContainer = findViewById(R.id.pickerSectionsContainer)
        groupsPanel = findViewById(R.id.pickerGroupsPanel)
        foldersPanel = findViewById(R.id.pickerFoldersPanel)
        txtGroupsTitle = findViewById(R.id.txtPickerGroupsTitle)
        txtFoldersTitle = findViewById(R.id.txtPickerFoldersTitle)
        recyclerGroups = findViewById(R.id.recyclerPickerGroups)
        recyclerFolders = findViewById(R.id.recyclerPickerFolders)
        recyclerChannels = findViewById(R.id.recyclerPickerChannels)
    }

    private fun configurarListas() {
        recyclerGroups.layoutManager = LinearLayoutManager(this)
        recyclerFolders.layoutManager = LinearLayoutManager(this)
        recyclerChannels.layoutManager = GridLayoutManager(this, CHANNEL_SPAN_COUNT)

        // With no item animator, rows change at once when adapters are swapped or their data is
        // replaced.
        recyclerGroups.itemAnimator = null
        recyclerFolders.itemAnimator = null
        recyclerChannels.itemAnimator = null

        // Children may draw past the list bounds, so the focus scale-up from animarFoco is not
        // clipped at the edges.
        recyclerGroups.clipChildren = false
        recyclerFolders.clipChildren = false
        recyclerChannels.clipChildren = false

        // Created once over channelItems and updated in place. A click returns the channel, and
        // moving left off the grid goes back to the selected folder.
        channelAdapter = LiveChannelGridAdapter(
            channels = channelItems,
            spanCount = CHANNEL_SPAN_COUNT,
            onChannelClick = { channel, _ -> devolverCanal(channel) },
            onFocused = { },
            onMoveLeft = { enfocarCarpetaActual() }
        )
        recyclerChannels.adapter = channelAdapter
    }

    private fun configurarFuentes() {
        configurarBotonFuente(btnTv, Source.TV)
        configurarBotonFuente(btnSports, Source.SPORTS)
        configurarBotonFuente(btnReality, Source.REALITY)
        // TV starts selected, matching the initial value of selectedSource.
        btnTv.isSelected = true

        // D-pad down from any header button goes to the current section tab for TV, and to the
        // first folder otherwise.
        listOf(btnTv, btnSports, btnReality, btnSearch).forEach { button ->
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    enfocarContenidoDesdeCabecera()
                    true
                } else false
            }
        }
    }

    private fun configurarBotonFuente(button: TextView, target: Source) {
        button.setOnClickListener { seleccionarFuente(target) }
        // Focus alone switches the source after FOCUS_DELAY_MS, so no click is needed to browse a
        // source.
        button.setOnFocusChangeListener { view, hasFocus ->
            animarFoco(view, hasFocus)
            if (hasFocus) {
                delayedSourceRunnable?.let(handler::removeCallbacks)
                delayedSourceRunnable = Runnable {
                    // The switch happens only if this button still holds focus when the delay
                    // ends and its source is not the active one already, whose choices stay.
                    if (view.hasFocus() && target != selectedSource) seleccionarFuente(target)
                }.also { handler.postDelayed(it, FOCUS_DELAY_MS) }
            }
        }
    }

    private fun configurarBusqueda() {
        btnSearch.setOnFocusChangeListener { view, hasFocus -> animarFoco(view, hasFocus) }
        btnSearch.setOnClickListener {
            // The search scope follows the active source, and the picked channel comes back
            // through searchPicker.
            val scope = when (selectedSource) {
                Source.TV -> "all"
                Source.SPORTS -> "sports"
                Source.REALITY -> "reality"
            }
            val intent = Intent(this, LiveChannelSearchActivity::class.java)
                .putExtra("LIVE_SEARCH_SCOPE", scope)
                .putExtra("LIVE_SEARCH_PICK_MODE", true)
            searchPicker.launch(intent)
            overridePendingTransition(0, 0)
        }
    }

    private fun cargarDatos() {
        // A cached snapshot for the current account renders immediately. prefetch then forces a
        // refresh only when there was no cache, and its result re-renders the view when it
        // arrives.
        val cached = LiveTvPreloadCache.getSnapshotForCurrentAccount()
        cached?.let(::aplicarSnapshot)

        LiveTvPreloadCache.prefetch(
            forceRefresh = cached == null,
            onReady = { value ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) aplicarSnapshot(value)
                }
            },
            onError = { message ->
                runOnUiThread {
                    // The error shows only when nothing has rendered yet, so a failed refresh does
                    // not replace a cached view.
                    if (snapshot == null && !isFinishing && !isDestroyed) {
                        mostrarEstado("No se pudo cargar TV en vivo · $message")
                    }
                }
            }
        )

        // Quick-access data loads alongside the snapshot, and either may finish first, so both
        // render paths check what is ready.
        cargarQuickAccess()
    }

    /**
     * Stores the snapshot, rebuilds the provider maps, then re-renders the active source. Sports
     * and Reality also re-render because their folders are filtered by providerIds.
     */
    private fun aplicarSnapshot(value: LiveTvPreloadCache.Snapshot) {
        snapshot = value
        providerNames = value.providerCategoriesResponse.parseProviderCategories()
        providerIds = providerNames.keys
        // Parental settings are migrated against this snapshot's sections before any section is
        // checked for hiding or locking below.
        ParentalControlManager.migrateV1IfNeeded(this, value.liveSections)

        if (selectedSource == Source.TV) renderizarTv()
        else if (quickReady) renderizarQuick(selectedSource)
    }

    private fun cargarQuickAccess() {
        // The calls run in sequence: assignments are requested only after sections succeed, and
        // the fields are written together on the UI thread.
        SupabaseApi.obtenerAccesosRapidos(
            onSuccess = { sections ->
                SupabaseApi.obtenerAsignacionesAccesos(
                    onSuccess = { assignments ->
                        runOnUiThread {
                            quickSections = sections
                            quickAssignments = assignments
                            quickReady = true
                            quickError = ""
                            // Only Sports and Reality use this data, so the TV view is left as it
                            // is.
                            if (selectedSource != Source.TV) renderizarQuick(selectedSource)
                        }
                    },
                    onError = { message ->
                        runOnUiThread {
                            quickReady = false
                            quickError = message
                            if (selectedSource != Source.TV) {
                                mostrarEstado("No se pudieron cargar las categorías · $message")
                            }
                        }
                    }
                )
            },
            onError = { message ->
                runOnUiThread {
                    quickReady = false
                    quickError = message
                    if (selectedSource != Source.TV) {
                        mostrarEstado("No se pudo cargar la configuración · $message")
                    }
                }
            }
        )
    }

    /**
     * The old path and lists are wiped before rendering, so nothing from the previous source stays
     * on screen.
     */
    private fun seleccionarFuente(target: Source) {
        selectedSource = target
        btnTv.isSelected = target == Source.TV
        btnSports.isSelected = target == Source.SPORTS
        btnReality.isSelected = target == Source.REALITY
        limpiarContenido()
        when (target) {
            Source.TV -> renderizarTv()
            Source.SPORTS, Source.REALITY -> renderizarQuick(target)
        }
    }

    private fun renderizarTv() {
        val current = snapshot
        if (current == null) {
            // Without a snapshot, only the strip and panels are made visible and a loading message
            // is shown. aplicarSnapshot calls back here when data arrives.
            sectionsStrip.visibility = View.VISIBLE
            groupsPanel.visibility = View.VISIBLE
            mostrarEstado("Cargando TV en vivo…")
            return
        }

        sectionsStrip.visibility = View.VISIBLE
        groupsPanel.visibility = View.VISIBLE
        txtGroupsTitle.text = "GRUPOS"
        txtFoldersTitle.text = "CARPETAS"

        // Example: if the provider lists categories 3 and 5, a group whose only enabled assignment
        // is to category 7 is left out of this set.
        val enabledGroups = current.liveGroups.filter { it.enabled }
        val groupsById = enabledGroups.associateBy { it.id }
        val groupsWithVisibleCategories = current.groupAssignments
            .asSequence()
            .filter { it.enabled && it.categoryId in providerIds }
            .map { it.groupId }
            .filter { it in groupsById }
            .toSet()

        // A section gets a tab only if it is enabled, not hidden by parental control, and owns at
        // least one enabled group in the set above. Tabs are then ordered by sortOrder.
        visibleSections = current.liveSections
            .asSequence()
            .filter { it.enabled }
            .filterNot { ParentalControlManager.shouldHideSection(this, it) }
            .filter { section ->
                enabledGroups.any { group -> group.sectionId == section.id && group.id in groupsWithVisibleCategories }
            }
            .sortedBy { it.sortOrder }
            .toList()

        renderizarTabsSecciones()
        if (visibleSections.isEmpty()) {
            mostrarEstado("No hay secciones de TV disponibles para esta cuenta")
            return
        }
        // After a refresh the chosen section is kept if it is still visible. Otherwise the first
        // section by sortOrder is shown.
        val previous = selectedSection?.takeIf { selected -> visibleSections.any { it.id == selected.id } }
        mostrarSeccion(previous ?: visibleSections.first())
    }

    /**
     * Builds one focusable tab per visible section, in the same order as visibleSections. Locked
     * sections get a lock prefix.
     */
    private fun renderizarTabsSecciones() {
        sectionsContainer.removeAllViews()
        visibleSections.forEachIndexed { index, section ->
            val tab = TextView(this).apply {
                id = View.generateViewId()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    dp(44)
                ).apply { marginStart = dp(5); marginEnd = dp(5) }
                minWidth = dp(118)
                gravity = Gravity.CENTER
                setPadding(dp(18), 0, dp(18), 0)
                setTextColor(Color.WHITE)
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.catalog_category_selector)
                isFocusable = true
                isFocusableInTouchMode = true
                text = if (ParentalControlManager.isSectionLocked(this@MultiViewChannelPickerActivity, section)) {
                    "🔒 ${section.name}"
                } else section.name
                isSelected = selectedSection?.id == section.id
            }

            // Focus opens the section after the delay, but only if the tab still holds focus by
            // then.
            tab.setOnFocusChangeListener { view, hasFocus ->
                animarFoco(view, hasFocus, 1.015f)
                if (hasFocus) {
                    delayedSectionRunnable?.let(handler::removeCallbacks)
                    delayedSectionRunnable = Runnable {
                        if (tab.hasFocus()) mostrarSeccion(section)
                    }.also { handler.postDelayed(it, FOCUS_DELAY_MS) }
                }
            }
            // OK on a locked tab asks for the PIN. On an open tab it shows the section and moves
            // focus into the groups.
            tab.setOnClickListener {
                if (ParentalControlManager.isSectionLocked(this, section)) {
                    solicitarDesbloqueo(section, tab)
                } else {
                    mostrarSeccion(section)
                    enfocarPrimerGrupo()
                }
            }
            tab.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        botonFuenteActual().requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Down on a locked tab is not consumed, leaving the default focus search
                        // to move.
                        if (!ParentalControlManager.isSectionLocked(this, section)) {
                            enfocarPrimerGrupo()
                            true
                        } else false
                    }
                    else -> false
                }
            }

            sectionsContainer.addView(tab)
            // Before any section has been chosen, the first tab is marked selected.
            if (index == 0 && selectedSection == null) tab.isSelected = true
        }
    }

    /**
     * Resets group and folder, refreshes the tab states, then lists the section's groups that have
     * at least one valid category, and opens the first.
     */
    private fun mostrarSeccion(section: SupabaseLiveSection) {
        selectedSection = section
        selectedGroup = null
        selectedFolder = null
        actualizarSeleccionTabs()

        // A locked section shows only an unlock prompt. Its groups and channels stay hidden until
        // a correct PIN.
        if (ParentalControlManager.isSectionLocked(this, section)) {
            limpiarListas()
            txtBreadcrumb.text = section.name
            txtChannelCount.text = ""
            mostrarEstado("🔒 Sección protegida · presiona OK sobre ${section.name} para desbloquear")
            return
        }

        val current = snapshot ?: return
        val validCategoriesByGroup = current.groupAssignments
            .asSequence()
            .filter { it.enabled && it.categoryId in providerIds }
            .groupBy { it.groupId }

        val groups = current.liveGroups
            .asSequence()
            .filter { it.enabled && it.sectionId == section.id }
            .filter { validCategoriesByGroup[it.id].orEmpty().isNotEmpty() }
            .sortedBy { it.sortOrder }
            .toList()

        groupItems.clear()
        groups.forEach { group -> groupItems += LiveCategory(group.id, group.name) }
        // A new adapter per section. Focusing a group opens its folders without moving focus,
        // while selecting it or entering from the tabs also moves focus into the folders.
        groupAdapter = LiveFolderAdapter(
            items = groupItems,
            onSelected = { item, _ -> abrirGrupo(item.id, focusFolders = true) },
            onFocused = { item, _ -> abrirGrupo(item.id, focusFolders = false) },
            onEnteredFromPreviousPanel = { item, _ -> abrirGrupo(item.id, focusFolders = true) }
        )
        recyclerGroups.adapter = groupAdapter
        txtBreadcrumb.text = section.name

        if (groupItems.isEmpty()) {
            limpiarCarpetasYCanales()
            mostrarEstado("No hay grupos disponibles en ${section.name}")
            return
        }

        // The first group opens without moving focus, so focus stays where it was, such as on the
        // tab.
        abrirGrupo(groupItems.first().id, focusFolders = false)
        mostrarEstado("Elige un grupo, una carpeta y después un canal")
    }

    private fun solicitarDesbloqueo(section: SupabaseLiveSection, tab: TextView) {
        ParentalPinDialog.requestPin(
            activity = this,
            title = section.name,
            message = "Ingresa tu PIN para abrir esta sección"
        ) {
            // After a correct PIN, the section stays unlocked for the session, its tab drops the
            // lock mark, and focus returns to the tab.
            ParentalControlManager.unlockSectionForSession(this, section)
            tab.text = section.name
            mostrarSeccion(section)
            tab.requestFocus()
        }
    }

    /**
     * Folders of a group are its enabled assignments whose category exists at the provider,
     * ordered by sortOrder.
     */
    private fun abrirGrupo(groupId: String, focusFolders: Boolean) {
        val current = snapshot ?: return
        val group = current.liveGroups.firstOrNull { it.id == groupId } ?: return
        selectedGroup = group

        val folders = current.groupAssignments
            .asSequence()
            .filter { it.enabled && it.groupId == group.id && it.categoryId in providerIds }
            .sortedBy { it.sortOrder }
            .map { assignment ->
                val name = assignment.customName.ifBlank { assignment.categoryName.ifBlank { providerNames[assignment.categoryId].orEmpty() } }
                    .ifBlank { "Categoría ${assignment.categoryId}" }
                LiveCategory(assignment.categoryId, name)
            }
            .distinctBy { it.id }
            .toList()

        folderItems.clear()
        folderItems += folders
        folderAdapter = LiveFolderAdapter(
            items = folderItems,
            onSelected = { item, _ -> seleccionarCarpeta(item, enterChannels = true) },
            onFocused = { item, _ -> seleccionarCarpeta(item, enterChannels = false) },
            onEnteredFromPreviousPanel = { item, _ -> seleccionarCarpeta(item, enterChannels = true) }
        )
        recyclerFolders.adapter = folderAdapter
        txtBreadcrumb.text = listOfNotNull(selectedSection?.name, group.name).joinToString(" · ")

        if (folderItems.isEmpty()) {
            limpiarCanales()
            mostrarEstado("No hay carpetas disponibles en ${group.name}")
            return
        }

        // The first folder's channels load without moving focus. Focus moves to the folder list
        // only when focusFolders asks for it.
        seleccionarCarpeta(folderItems.first(), enterChannels = false)
        if (focusFolders) enfocarPrimeraCarpeta()
    }

    /**
     * For Sports and Reality the section strip and groups panel are hidden, and folders come from
     * the matching quick-access section.
     */
    private fun renderizarQuick(target: Source) {
        sectionsStrip.visibility = View.GONE
        groupsPanel.visibility = View.GONE
        foldersPanel.visibility = View.VISIBLE
        txtFoldersTitle.text = "CARPETAS"

        if (!quickReady) {
            limpiarListas()
            mostrarEstado(
                if (quickError.isBlank()) "Cargando ${nombreFuente(target)}…"
                else "No se pudo cargar ${nombreFuente(target)} · $quickError"
            )
            return
        }

        val key = when (target) {
            Source.SPORTS -> "sports"
            Source.REALITY -> "reality"
            // Callers only reach here for Sports or Reality, so this branch just satisfies the
            // exhaustive when.
            Source.TV -> return
        }
        // The key match ignores case, so "Sports" matches "sports". Disabled sections are skipped.
        val section = quickSections.firstOrNull { it.enabled && it.key.equals(key, ignoreCase = true) }
        if (section == null) {
            limpiarListas()
            mostrarEstado("${nombreFuente(target)} no está disponible")
            return
        }

        // Same filtering, ordering, naming and de-duplication as the TV folders, but taken from
        // quick-access assignments.
        val folders = quickAssignments
            .asSequence()
            .filter { it.enabled && it.quickAccessId == section.id && it.categoryId in providerIds }
            .sortedBy { it.sortOrder }
            .map { assignment ->
                val name = assignment.customName.ifBlank { assignment.categoryName.ifBlank { providerNames[assignment.categoryId].orEmpty() } }
                    .ifBlank { "Categoría ${assignment.categoryId}" }
                LiveCategory(assignment.categoryId, name)
            }
            .distinctBy { it.id }
            .toList()

        folderItems.clear()
        folderItems += folders
        folderAdapter = LiveFolderAdapter(
            items = folderItems,
            onSelected = { item, _ -> seleccionarCarpeta(item, enterChannels = true) },
            onFocused = { item, _ -> seleccionarCarpeta(item, enterChannels = false) },
            onEnteredFromPreviousPanel = { item, _ -> seleccionarCarpeta(item, enterChannels = true) }
        )
        recyclerFolders.adapter = folderAdapter
        txtBreadcrumb.text = section.name

        if (folderItems.isEmpty()) {
            limpiarCanales()
            mostrarEstado("No hay categorías disponibles en ${section.name} para esta cuenta")
            return
        }

        seleccionarCarpeta(folderItems.first(), enterChannels = false)
        mostrarEstado("Elige una carpeta y después un canal")
    }

    /**
     * Updates the breadcrumb, then shows cached channels at once or starts a load. enterChannels
     * moves focus to the first channel once the channels are shown.
     */
    private fun seleccionarCarpeta(folder: LiveCategory, enterChannels: Boolean) {
        selectedFolder = folder
        val parts = when (selectedSource) {
            Source.TV -> listOfNotNull(selectedSection?.name, selectedGroup?.name, folder.name)
            else -> listOf(nombreFuente(selectedSource), folder.name)
        }
        txtBreadcrumb.text = parts.joinToString(" · ")

        val cached = channelCache[folder.id]
        if (cached != null) {
            aplicarCanales(cached)
            mostrarEstado(
                if (cached.isEmpty()) "Esta carpeta no tiene canales disponibles"
                else "Selecciona un canal para esta pantalla"
            )
            if (enterChannels) enfocarPrimerCanal()
            return
        }

        // The new generation is claimed before the request, so any earlier pending reply becomes
        // stale.
        val generation = ++channelLoadGeneration
        limpiarCanales()
        txtChannelCount.text = ""
        mostrarEstado("Cargando ${folder.name}…")

        XtreamClient.obtenerCanalesTv(
            categoryId = folder.id,
            onSuccess = { response ->
                val channels = response.parseChannels()
                runOnUiThread {
                    // The reply is applied only if it is still the latest load, the activity is
                    // alive and the same folder is still selected. A dropped reply is not cached,
                    // so that folder is fetched again on its next visit.
                    if (generation != channelLoadGeneration || isFinishing || isDestroyed) return@runOnUiThread
                    if (selectedFolder?.id != folder.id) return@runOnUiThread
                    channelCache[folder.id] = channels
                    aplicarCanales(channels)
                    mostrarEstado(
                        if (channels.isEmpty()) "Esta carpeta no tiene canales disponibles"
                        else "Selecciona un canal para esta pantalla"
                    )
                    if (enterChannels) enfocarPrimerCanal()
                }
            },
            onError = { message ->
                runOnUiThread {
                    // Errors are not cached, so reselecting the folder tries the request again.
                    if (generation != channelLoadGeneration || selectedFolder?.id != folder.id) return@runOnUiThread
                    limpiarCanales()
                    mostrarEstado("No se pudieron cargar los canales · $message")
                }
            }
        )
    }

    private fun aplicarCanales(items: List<LiveChannel>) {
        channelItems.clear()
        channelItems += items
        channelAdapter.actualizar(channelItems)
        // Count label: 0 shows nothing, 1 shows "1 canal", and 12 shows "12 canales".
        txtChannelCount.text = when (channelItems.size) {
            0 -> ""
            1 -> "1 canal"
            else -> "${channelItems.size} canales"
        }
    }

    /**
     * Returns RESULT_OK with id, name and icon under the companion keys, then closes with no
     * transition.
     */
    private fun devolverCanal(channel: LiveChannel) {
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(RESULT_STREAM_ID, channel.id)
                .putExtra(RESULT_CHANNEL_NAME, channel.name)
                .putExtra(RESULT_CHANNEL_ICON, channel.icon)
        )
        finish()
        overridePendingTransition(0, 0)
    }

    private fun enfocarContenidoDesdeCabecera() {
        if (selectedSource == Source.TV && sectionsContainer.childCount > 0) {
            // indexOfFirst gives -1 when no section is selected, which is raised to 0 so the first
            // tab takes focus.
            val index = visibleSections.indexOfFirst { it.id == selectedSection?.id }.coerceAtLeast(0)
            sectionsContainer.getChildAt(index)?.requestFocus()
        } else {
            enfocarPrimeraCarpeta()
        }
    }

    private fun enfocarPrimerGrupo() {
        // Posted so focus is requested after the list lays out its new adapter. It does nothing if
        // the list has no children.
        recyclerGroups.post { recyclerGroups.getChildAt(0)?.requestFocus() }
    }

    private fun enfocarPrimeraCarpeta() {
        recyclerFolders.post { recyclerFolders.getChildAt(0)?.requestFocus() }
    }

    private fun enfocarCarpetaActual() {
        recyclerFolders.post {
            // The selected folder's row may be off-screen and have no holder. In that case focus
            // goes to the first attached child.
            val index = folderItems.indexOfFirst { it.id == selectedFolder?.id }.coerceAtLeast(0)
            val holder = recyclerFolders.findViewHolderForAdapterPosition(index)
            holder?.itemView?.requestFocus() ?: recyclerFolders.getChildAt(0)?.requestFocus()
        }
    }

    private fun enfocarPrimerCanal() {
        // With no channels, the focus request is skipped.
        if (channelItems.isEmpty()) return
        recyclerChannels.post {
            val holder = recyclerChannels.findViewHolderForAdapterPosition(0)
            holder?.itemView?.requestFocus() ?: recyclerChannels.getChildAt(0)?.requestFocus()
        }
    }

    private fun botonFuenteActual(): TextView = when (selectedSource) {
        Source.TV -> btnTv
        Source.SPORTS -> btnSports
        Source.REALITY -> btnReality
    }

    private fun animarFoco(view: View, hasFocus: Boolean, scale: Float = 1.02f) {
        // Cancels a running animation so quick focus changes do not stack. A focused view scales
        // up and lifts by 4 dp over 100 ms, and returns to normal on blur.
        view.animate().cancel()
        view.animate()
            .scaleX(if (hasFocus) scale else 1f)
            .scaleY(if (hasFocus) scale else 1f)
            .translationZ(if (hasFocus) dp(4).toFloat() else 0f)
            .setDuration(100)
            .start()
    }

    /**
     * Clears the whole path and removes all tabs, leaving only the source name in the breadcrumb.
     */
    private fun limpiarContenido() {
        selectedSection = null
        selectedGroup = null
        selectedFolder = null
        sectionsContainer.removeAllViews()
        limpiarListas()
        txtBreadcrumb.text = nombreFuente(selectedSource)
    }

    /**
     * Detaching the adapters empties the group and folder panels. The channel adapter stays and is
     * only given an empty list.
     */
    private fun limpiarListas() {
        groupItems.clear()
        folderItems.clear()
        recyclerGroups.adapter = null
        recyclerFolders.adapter = null
        limpiarCanales()
    }

    /**
     * Keeps the groups so the user can still move to another group.
     */
    private fun limpiarCarpetasYCanales() {
        folderItems.clear()
        recyclerFolders.adapter = null
        limpiarCanales()
    }

    private fun limpiarCanales() {
        channelItems.clear()
        channelAdapter.actualizar(emptyList())
        txtChannelCount.text = ""
    }

    private fun mostrarEstado(message: String) {
        txtStatus.text = message
    }

    private fun nombreFuente(source: Source): String = when (source) {
        Source.TV -> "TV en vivo"
        Source.SPORTS -> "Eventos deportivos"
        Source.REALITY -> "Reality"
    }

    /**
     * Refreshes each tab's selected state and lock label, pairing tab children with
     * visibleSections by index.
     */
    private fun actualizarSeleccionTabs() {
        for (index in 0 until sectionsContainer.childCount) {
            val view = sectionsContainer.getChildAt(index) as? TextView ?: continue
            val section = visibleSections.getOrNull(index) ?: continue
            view.isSelected = section.id == selectedSection?.id
            view.text = if (ParentalControlManager.isSectionLocked(this, section)) "🔒 ${section.name}" else section.name
        }
    }

    /**
     * Maps each provider category id to its trimmed name. Entries with a blank id are skipped, and
     * a repeated id keeps its last name.
     */
    private fun String.parseProviderCategories(): Map<String, String> {
        val array = parseArrayRobust(this)
        val out = mutableMapOf<String, String>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("category_id").trim()
            val name = item.optString("category_name").trim()
            if (id.isNotBlank()) out[id] = name
        }
        return out
    }

    /**
     * A channel needs both a stream id and a name. If ids repeat, the first entry is kept.
     */
    private fun String.parseChannels(): List<LiveChannel> {
        val array = parseArrayRobust(this)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("stream_id").trim()
                val name = item.optString("name").trim()
                val icon = item.optString("stream_icon").trim()
                if (id.isNotBlank() && name.isNotBlank()) {
                    add(LiveChannel(id = id, name = name, icon = icon))
                }
            }
        }.distinctBy { it.id }
    }

    /**
     * Tolerant parse tried in this order: strip a leading BOM, read a plain array, then an object
     * holding an array under a known key or any key, then the text from the first '[' to the last
     * ']'. An empty array is returned otherwise, so {"data":[…]} yields the data array.
     */
    private fun parseArrayRobust(raw: String): JSONArray {
        val text = raw.trim().removePrefix("\uFEFF")
        try {
            return JSONArray(text)
        } catch (_: Exception) {
            // Algunos proveedores devuelven el arreglo dentro de un objeto.
        }

        try {
            val obj = JSONObject(text)
            // The known keys are tried in this order before any other key, so "data" wins when
            // several arrays are present.
            listOf("data", "results", "items", "channels", "streams", "categories").forEach { key ->
                obj.optJSONArray(key)?.let { return it }
            }
            val keys = obj.keys()
            while (keys.hasNext()) {
                obj.optJSONArray(keys.next())?.let { return it }
            }
        } catch (_: Exception) {
            // Continúa con extracción heurística.
        }

        val first = text.indexOf('[')
        val last = text.lastIndexOf(']')
        if (first >= 0 && last > first) {
            try {
                return JSONArray(text.substring(first, last + 1))
            } catch (_: Exception) {
                // Sin JSON recuperable.
            }
        }
        return JSONArray()
    }

    /**
     * Converts dp to pixels and truncates the result. At density 2.0, dp(44) is 88, and at 1.5,
     * dp(5) is 7.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
