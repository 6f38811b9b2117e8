/*
 * Drives a remote-controlled live TV browser with three levels: a horizontal row of sections, a
 * left panel that shows either a grid of groups (held as countries) or a list of folders, and a
 * channel grid on the right. A preloaded snapshot is parsed off the main thread, filtered and
 * sorted, and aplicarConfiguracionCms then builds the groups of the selected section by joining
 * CMS group assignments with the provider's categories. Focusing a folder schedules a short
 * delayed load whose result is cached by folder id. The counter loadChannelsVersion lets every
 * later navigation step discard replies that arrive late. Positions and the left mode survive
 * recreation and are restored through the same build path.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * All fields are read and written on the main thread, except channelCache, which the channel reply
 * callback also writes, and the local lists built inside the parsing thread of
 * aplicarSnapshotPrecargado.
 */
class LiveTvActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IPTV_LIVE"
        private const val TAG_SUPABASE = "SUPABASE_LIVE"
        private const val CHANNEL_SPAN_COUNT = 2
        private const val COUNTRY_SPAN_COUNT = 4
        /**
         * Debounce for folder previews: a folder must keep focus this long before its channels are
         * requested, so scrolling quickly through a list does not start one request per folder
         * passed.
         */
        private const val FOLDER_PREVIEW_DELAY_MS = 180L
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate. The mode is stored
         * by enum name, and any other value, including a missing one, restores COUNTRIES.
         */
        private const val STATE_SECTION = "live_section_position"
        private const val STATE_COUNTRY = "live_country_position"
        private const val STATE_FOLDER = "live_folder_position"
        private const val STATE_CHANNEL = "live_channel_position"
        private const val STATE_MODE = "live_left_mode"
    }

    /**
     * COUNTRIES shows the group grid across the full width. FOLDERS shows the selected group's
     * folders in a narrow list beside the channel grid. Back navigation and focus handling branch
     * on this value.
     */
    private enum class LeftMode { COUNTRIES, FOLDERS }

    private lateinit var recyclerSections: RecyclerView
    private lateinit var recyclerLeft: RecyclerView
    private lateinit var recyclerChannels: RecyclerView
    private lateinit var liveLeftPanel: LinearLayout
    private lateinit var liveRightPanel: LinearLayout
    private lateinit var txtStatus: TextView
    private lateinit var txtCurrentCountry: TextView
    private lateinit var txtChannelCount: TextView
    private lateinit var txtLeftPanelTitle: TextView
    private lateinit var searchButton: TextView
    private lateinit var sectionsLeftIndicator: ImageView
    private lateinit var sectionsRightIndicator: ImageView
    private lateinit var sectionsLeftFade: View
    private lateinit var sectionsRightFade: View

    /**
     * Raw lists copied from the snapshot. Only aplicarSnapshotPrecargado replaces them, and it
     * does so inside runOnUiThread, so the build methods never see a list that is half filled.
     */
    private val providerCategories = mutableListOf<LiveCategory>()
    private val liveSections = mutableListOf<SupabaseLiveSection>()
    private val liveGroups = mutableListOf<SupabaseLiveGroup>()
    private val groupAssignments = mutableListOf<SupabaseLiveGroupAssignment>()
    /**
     * Derived lists shown by the adapters. countries is rebuilt from the raw lists for the current
     * section; folders and channels are refilled as the user opens groups and folders.
     */
    private val countries = mutableListOf<LiveCountry>()
    private val folders = mutableListOf<LiveCategory>()
    private val channels = mutableListOf<LiveChannel>()

    private lateinit var sectionAdapter: LiveSectionAdapter
    private lateinit var countryAdapter: LiveCountryAdapter
    private lateinit var folderAdapter: LiveFolderAdapter
    private lateinit var channelAdapter: LiveChannelGridAdapter

    private var currentSection: SupabaseLiveSection? = null
    private var currentCountry: LiveCountry? = null
    private var currentFolder: LiveCategory? = null

    /**
     * Request token. Every navigation step that makes an in-flight channel load obsolete
     * increments it, and cargarCarpeta compares the value it captured with the current one before
     * applying a reply. For example, folder A loads with token 5; the user then focuses folder B,
     * which raises it to 6; A's reply carries 5 and is dropped.
     */
    private var loadChannelsVersion = 0
    private var leftMode = LeftMode.COUNTRIES
    private var selectedSectionPosition = 0
    private var selectedCountryPosition = 0
    private var selectedFolderPosition = 0
    private var focusedChannelPosition = 0
    /**
     * Handle of the delayed folder preview, kept so cancelarPrevisualizacionPendiente can remove
     * it before a newer preview or load is scheduled.
     */
    private var pendingFolderPreview: Runnable? = null
    private val folderPreviewHandler = Handler(Looper.getMainLooper())
    /**
     * Channel lists by folder id. The reply callback of cargarCarpeta writes it even when the
     * reply is stale, so a later visit to that folder is served at once. No code in this class
     * removes entries.
     */
    private val channelCache = ConcurrentHashMap<String, List<LiveChannel>>()

    private val sectionHoverHandler = Handler(Looper.getMainLooper())
    private var sectionHoverRunnable: Runnable? = null
    /**
     * Set when the player is launched, so onResume only refocuses a channel after coming back from
     * playback and not on other resumes.
     */
    private var returningFromPlayer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)

        // Restored positions are only starting values; aplicarConfiguracionCms and
        // construirGruposSeccionActual clamp them once the data is known, so a position that no
        // longer exists after a refresh falls back to the last valid index.
        selectedSectionPosition = savedInstanceState?.getInt(STATE_SECTION, 0) ?: 0
        selectedCountryPosition = savedInstanceState?.getInt(STATE_COUNTRY, 0) ?: 0
        selectedFolderPosition = savedInstanceState?.getInt(STATE_FOLDER, 0) ?: 0
        focusedChannelPosition = savedInstanceState?.getInt(STATE_CHANNEL, 0) ?: 0
        leftMode = if (savedInstanceState?.getString(STATE_MODE) == LeftMode.FOLDERS.name) {
            LeftMode.FOLDERS
        } else {
            LeftMode.COUNTRIES
        }

        recyclerSections = findViewById(R.id.recyclerLiveSections)
        recyclerLeft = findViewById(R.id.recyclerCategories)
        recyclerChannels = findViewById(R.id.recyclerChannels)
        liveLeftPanel = findViewById(R.id.liveLeftPanel)
        liveRightPanel = findViewById(R.id.liveRightPanel)
        txtStatus = findViewById(R.id.txtConnectionStatus)
        txtCurrentCountry = findViewById(R.id.txtCurrentCountry)
        txtChannelCount = findViewById(R.id.txtChannelCount)
        txtLeftPanelTitle = findViewById(R.id.txtLiveLeftTitle)
        searchButton = findViewById(R.id.btnSearchLiveChannels)
        sectionsLeftIndicator = findViewById(R.id.txtSectionsLeftIndicator)
        sectionsRightIndicator = findViewById(R.id.txtSectionsRightIndicator)
        sectionsLeftFade = findViewById(R.id.viewSectionsLeftFade)
        sectionsRightFade = findViewById(R.id.viewSectionsRightFade)

        recyclerSections.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Change animations are turned off on all three lists, so adapter updates redraw right
        // away while focus moves between them.
        recyclerSections.itemAnimator = null
        configurarIndicadoresSecciones()
        // Starts in the full-width group layout before any data arrives; the folder layout is only
        // set up when a group is opened.
        configurarVistaPaises()
        recyclerLeft.itemAnimator = null
        recyclerChannels.layoutManager = GridLayoutManager(this, CHANNEL_SPAN_COUNT)
        recyclerChannels.itemAnimator = null
        // Keeps up to 18 offscreen channel views ready, so moving the focus by rows in the
        // two-column grid can reuse them without rebinding.
        recyclerChannels.setItemViewCacheSize(18)

        configurarAdapters()
        configurarBotonBuscar()
        configurarBack()
        // Called before cargarTvOptimizada, so the session is loaded before any snapshot or
        // channel request starts.
        SessionManager(this).loadIntoXtreamConfig()
        cargarTvOptimizada()
    }

    /**
     * Hides the scroll hints at start and keeps them in step with the section row, both on scroll
     * and whenever the row is laid out again.
     */
    private fun configurarIndicadoresSecciones() {
        sectionsLeftIndicator.visibility = View.INVISIBLE
        sectionsLeftFade.visibility = View.INVISIBLE
        sectionsRightIndicator.visibility = View.INVISIBLE
        sectionsRightFade.visibility = View.INVISIBLE

        recyclerSections.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                actualizarIndicadoresSecciones()
            }
        })

        // Posted rather than run at once, because the child views' positions during a layout
        // change may not be final yet.
        recyclerSections.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            recyclerSections.post { actualizarIndicadoresSecciones() }
        }
    }

    /**
     * Shows the left arrow and fade when content lies before the visible part of the row, and the
     * right pair when content lies after it. With nothing to measure (no sections, no width, or no
     * visible positions) all four are hidden.
     */
    private fun actualizarIndicadoresSecciones() {
        val layoutManager = recyclerSections.layoutManager as? LinearLayoutManager
        if (liveSections.isEmpty() || recyclerSections.width <= 0 || layoutManager == null) {
            sectionsLeftIndicator.visibility = View.INVISIBLE
            sectionsLeftFade.visibility = View.INVISIBLE
            sectionsRightIndicator.visibility = View.INVISIBLE
            sectionsRightFade.visibility = View.INVISIBLE
            return
        }

        val itemCount = recyclerSections.adapter?.itemCount ?: 0
        if (itemCount <= 0) {
            sectionsLeftIndicator.visibility = View.INVISIBLE
            sectionsLeftFade.visibility = View.INVISIBLE
            sectionsRightIndicator.visibility = View.INVISIBLE
            sectionsRightFade.visibility = View.INVISIBLE
            return
        }

        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) {
            sectionsLeftIndicator.visibility = View.INVISIBLE
            sectionsLeftFade.visibility = View.INVISIBLE
            sectionsRightIndicator.visibility = View.INVISIBLE
            sectionsRightFade.visibility = View.INVISIBLE
            return
        }

        val paddingStart = recyclerSections.paddingLeft
        val paddingEnd = recyclerSections.width - recyclerSections.paddingRight
        val firstView = layoutManager.findViewByPosition(firstVisible)
        val lastView = layoutManager.findViewByPosition(lastVisible)

        // A hint shows either when whole items are out of view or when the edge item is only
        // partly visible. Example with 6 sections: first visible 0 fully inside the padding, last
        // visible 3, so hasLeft is false and hasRight is true because 3 < 5.
        val hasLeft = firstVisible > 0 || (firstView != null && firstView.left < paddingStart)
        val hasRight = lastVisible < itemCount - 1 || (lastView != null && lastView.right > paddingEnd)

        sectionsLeftIndicator.visibility = if (hasLeft) View.VISIBLE else View.INVISIBLE
        sectionsLeftFade.visibility = sectionsLeftIndicator.visibility
        sectionsRightIndicator.visibility = if (hasRight) View.VISIBLE else View.INVISIBLE
        sectionsRightFade.visibility = sectionsRightIndicator.visibility
    }

    /**
     * Posted so the row has laid out the newly focused item before its bounds are read.
     */
    private fun centrarSeccionEnPantalla(position: Int) {
        if (liveSections.isEmpty() || position !in liveSections.indices) return

        val layoutManager = recyclerSections.layoutManager as? LinearLayoutManager ?: return
        recyclerSections.post {
            ajustarVista(layoutManager, position, false)
        }
    }

    /**
     * Scrolls the row just enough to bring the item fully inside the padding plus an 8 dp margin.
     * If the item has no view yet, it scrolls to it and retries once after 45 ms; a second miss
     * gives up so this cannot loop.
     */
    private fun ajustarVista(layoutManager: LinearLayoutManager, position: Int, isRetry: Boolean) {
        val fullyVisibleMargin = dpToPx(8)
        val paddingStart = recyclerSections.paddingLeft + fullyVisibleMargin
        val paddingEnd = recyclerSections.width - recyclerSections.paddingRight - fullyVisibleMargin

        val itemView = layoutManager.findViewByPosition(position)
        if (itemView == null) {
            if (!isRetry) {
                recyclerSections.scrollToPosition(position)
                recyclerSections.postDelayed({ ajustarVista(layoutManager, position, true) }, 45)
            }
            return
        }

        // Negative dx scrolls left, positive scrolls right. Example at density 2 with 16 px left
        // padding: paddingStart is 16 + 16 = 32, so an item whose left edge is at 20 gives dx =
        // -12.
        val dx = when {
            itemView.left < paddingStart -> itemView.left - paddingStart
            itemView.right > paddingEnd -> itemView.right - paddingEnd
            else -> 0
        }
        if (dx != 0) {
            recyclerSections.smoothScrollBy(dx, 0)
        }
        // Refreshes the hints after the smooth scroll has had time to settle, since onScrolled
        // alone may fire before the final position.
        recyclerSections.postDelayed({ actualizarIndicadoresSecciones() }, 180)
    }

    private fun configurarBotonBuscar() {
        searchButton.setOnClickListener { abrirBuscadorCanales() }
        // Down from the search button returns focus to the selected section instead of the nearest
        // view below it.
        searchButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    enfocarSeccionSeleccionada()
                    true
                }
                else -> false
            }
        }
    }

    private fun abrirBuscadorCanales() {
        startActivity(Intent(this, LiveChannelSearchActivity::class.java))
        overridePendingTransition(0, 0)
    }

    /**
     * Scrolls first so the section's view exists, then focuses it on the next frame, with one
     * retry 60 ms later if the holder is still missing.
     */
    private fun enfocarSeccionSeleccionada() {
        if (liveSections.isEmpty()) return

        val targetPosition = selectedSectionPosition.coerceIn(0, liveSections.lastIndex)
        recyclerSections.scrollToPosition(targetPosition)
        recyclerSections.post {
            val holder = recyclerSections.findViewHolderForAdapterPosition(targetPosition)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recyclerSections.postDelayed({
                    recyclerSections.findViewHolderForAdapterPosition(targetPosition)?.itemView?.requestFocus()
                }, 60)
            }
        }
    }

    private fun configurarAdapters() {
        // A click on a locked section shows the locked state and asks for the PIN; only a correct
        // PIN unlocks it for the session and opens its groups with focus. Focus alone never opens
        // the PIN dialog: it centers the section and either shows the locked state or schedules a
        // preview.
        sectionAdapter = LiveSectionAdapter(
            sections = emptyList(),
            onSectionClick = { section, position ->
                cancelarVistaPreviaSeccion()
                if (ParentalControlManager.isSectionLocked(this, section)) {
                    mostrarSeccionBloqueada(section, position)
                    ParentalPinDialog.requestPin(
                        activity = this,
                        title = section.name,
                        message = "Contenido protegido. Ingresa tu PIN de 4 dígitos."
                    ) {
                        ParentalControlManager.unlockSectionForSession(this, section)
                        activarSeccion(section, position, moveFocusToGroups = true)
                    }
                } else {
                    activarSeccion(section, position, moveFocusToGroups = true)
                }
            },
            onSectionFocused = { section, position ->
                centrarSeccionEnPantalla(position)
                if (ParentalControlManager.isSectionLocked(this, section)) {
                    cancelarVistaPreviaSeccion()
                    mostrarSeccionBloqueada(section, position)
                } else {
                    programarVistaPreviaSeccion(section, position)
                }
            },
            onMoveUp = { searchButton.requestFocus() }
        )
        recyclerSections.adapter = sectionAdapter

        // Choosing another group starts at its first folder and first channel.
        countryAdapter = LiveCountryAdapter(emptyList()) { country, position ->
            selectedCountryPosition = position
            selectedFolderPosition = 0
            focusedChannelPosition = 0
            abrirPais(country, moveFocusToFolders = true)
        }

        // onFocused only previews (no focus move), onSelected loads and moves focus into the grid.
        // When focus enters from the left panel and that folder's channels are already shown, it
        // only refocuses the remembered channel instead of reloading.
        folderAdapter = LiveFolderAdapter(
            items = emptyList(),
            onSelected = { folder, position ->
                selectedFolderPosition = position
                cargarCarpeta(folder, focusChannelsAfterLoad = true)
            },
            onFocused = { folder, position ->
                selectedFolderPosition = position
                previsualizarCarpeta(folder)
            },
            onEnteredFromPreviousPanel = { folder, position ->
                selectedFolderPosition = position
                if (currentFolder?.id == folder.id && channels.isNotEmpty()) {
                    enfocarCanalActual()
                } else {
                    cargarCarpeta(folder, focusChannelsAfterLoad = true)
                }
            }
        )

        // Focus changes keep focusedChannelPosition current, so back navigation, saved state and
        // the player session all start from the channel last focused.
        channelAdapter = LiveChannelGridAdapter(
            channels = emptyList(),
            spanCount = CHANNEL_SPAN_COUNT,
            onChannelClick = { channel, position ->
                focusedChannelPosition = position
                abrirCanal(channel)
            },
            onFocused = { position -> focusedChannelPosition = position },
            onMoveLeft = { enfocarCarpetaSeleccionada() }
        )
        recyclerChannels.adapter = channelAdapter
    }

    /**
     * With a snapshot already cached, it is shown at once and a forced refresh runs behind it; the
     * refresh is applied only if its loadedAtMillis is newer, so an older reply cannot overwrite
     * newer data. Without a cache, a status is shown until the first prefetch completes.
     */
    private fun cargarTvOptimizada() {
        LiveTvPreloadCache.getSnapshotForCurrentAccount()?.let { snapshot ->
            aplicarSnapshotPrecargado(snapshot)
            LiveTvPreloadCache.prefetch(
                forceRefresh = true,
                onReady = { refreshed ->
                    if (refreshed.loadedAtMillis > snapshot.loadedAtMillis) {
                        aplicarSnapshotPrecargado(refreshed)
                    }
                },
                onError = { error ->
                    Log.w(TAG, "No se pudo refrescar CMS V2: $error")
                }
            )
            return
        }

        mostrarEstado("Preparando TV en vivo...")
        LiveTvPreloadCache.prefetch(
            onReady = { snapshot -> aplicarSnapshotPrecargado(snapshot) },
            onError = { error ->
                Log.e(TAG, "Error precargando TV: $error")
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        // Shows only the text before the first colon of the error, or the whole
                        // text if it has none; a blank result becomes "Conexión". Example:
                        // "Timeout: read failed" shows "Timeout".
                        mostrarEstado("No se pudo cargar TV en vivo · ${error.substringBefore(":").ifBlank { "Conexión" }}")
                    }
                }
            }
        )
    }

    /**
     * Parsing runs on a new thread; every field change happens inside runOnUiThread and only while
     * the activity is alive. Any exception, including a reply with no usable categories, ends in
     * the "No se pudo preparar" status and leaves the previous lists untouched.
     */
    private fun aplicarSnapshotPrecargado(snapshot: LiveTvPreloadCache.Snapshot) {
        Thread {
            try {
                val providerArray = convertirRespuestaEnArray(
                    respuesta = snapshot.providerCategoriesResponse,
                    tipo = "categorías TV",
                    requiredKey = "category_id",
                    wrapperKeys = listOf("categories", "live_categories", "data", "results", "items")
                )
                val loadedProviderCategories = buildList {
                    for (i in 0 until providerArray.length()) {
                        val item = providerArray.optJSONObject(i) ?: continue
                        val id = item.optString("category_id").trim()
                        val name = item.optString("category_name").trim()
                        // Categories missing an id or a name are skipped, since groups join them
                        // by id and show their name.
                        if (id.isNotBlank() && name.isNotBlank()) {
                            add(LiveCategory(id, name))
                        }
                    }
                }

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        providerCategories.clear()
                        providerCategories.addAll(loadedProviderCategories)
                        // Runs before the sections are filtered through shouldHideSection.
                        ParentalControlManager.migrateV1IfNeeded(this, snapshot.liveSections)
                        liveSections.clear()
                        // Only enabled, not hidden sections are kept, ordered by sortOrder;
                        // indices into this list are what the section positions refer to.
                        liveSections.addAll(
                            snapshot.liveSections
                                .filter { it.enabled }
                                .filterNot { ParentalControlManager.shouldHideSection(this, it) }
                                .sortedBy { it.sortOrder }
                        )

                        liveGroups.clear()
                        liveGroups.addAll(
                            snapshot.liveGroups
                                .filter { it.enabled }
                                .sortedBy { it.sortOrder }
                        )

                        groupAssignments.clear()
                        // Assignments are kept unsorted here; construirGruposSeccionActual sorts
                        // them per group.
                        groupAssignments.addAll(snapshot.groupAssignments.filter { it.enabled })

                        aplicarConfiguracionCms()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error aplicando TV precargada", e)
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        mostrarEstado("No se pudo preparar TV en vivo")
                    }
                }
            }
        }.start()
    }

    /**
     * Debounces section previews: the section opens 140 ms after gaining focus unless focus moves
     * on first. The runnable checks that the same section id is still at that position, because a
     * refreshed snapshot may have replaced the list in between.
     */
    private fun programarVistaPreviaSeccion(section: SupabaseLiveSection, position: Int) {
        selectedSectionPosition = position
        cancelarVistaPreviaSeccion()

        val runnable = Runnable {
            if (isFinishing || isDestroyed) return@Runnable
            if (position !in liveSections.indices) return@Runnable

            val currentAtPosition = liveSections[position]
            if (currentAtPosition.id == section.id) {
                activarSeccion(currentAtPosition, position, moveFocusToGroups = false)
            }
        }

        sectionHoverRunnable = runnable
        sectionHoverHandler.postDelayed(runnable, 140L)
    }

    private fun cancelarVistaPreviaSeccion() {
        sectionHoverRunnable?.let { sectionHoverHandler.removeCallbacks(it) }
        sectionHoverRunnable = null
    }

    /**
     * Empties all panels and bumps the token, so no preview or channel reply still in flight can
     * fill a locked section. The section stays selected, so OK on it reaches the PIN dialog
     * through the click handler.
     */
    private fun mostrarSeccionBloqueada(section: SupabaseLiveSection, position: Int) {
        cancelarPrevisualizacionPendiente()
        loadChannelsVersion++

        selectedSectionPosition = position
        selectedCountryPosition = 0
        selectedFolderPosition = 0
        focusedChannelPosition = 0
        currentSection = section
        currentCountry = null
        currentFolder = null
        leftMode = LeftMode.COUNTRIES
        countries.clear()
        folders.clear()
        channels.clear()
        countryAdapter.actualizar(emptyList())
        folderAdapter.actualizar(emptyList())
        channelAdapter.actualizar(emptyList())
        configurarVistaPaises()
        recyclerLeft.adapter = countryAdapter
        sectionAdapter.seleccionar(position)
        txtLeftPanelTitle.text = section.name.uppercase(Locale.ROOT)
        txtCurrentCountry.text = "Contenido protegido"
        txtChannelCount.text = ""
        mostrarEstado("🔒 Sección protegida · presiona OK para desbloquear")
    }

    /**
     * Resets the group, folder and channel positions and the mode before building, so a newly
     * opened section always starts at its first group.
     */
    private fun activarSeccion(section: SupabaseLiveSection, position: Int, moveFocusToGroups: Boolean) {
        if (position !in liveSections.indices) return

        selectedSectionPosition = position
        selectedCountryPosition = 0
        selectedFolderPosition = 0
        focusedChannelPosition = 0
        currentSection = section
        leftMode = LeftMode.COUNTRIES
        construirGruposSeccionActual(focusFirstGroup = moveFocusToGroups)
    }

    /**
     * Entry point after every snapshot. The saved section position is clamped to the new list, and
     * a locked section stops here so its groups are never built. Example: position 5 restored when
     * only 3 sections remain becomes 2.
     */
    private fun aplicarConfiguracionCms() {
        sectionAdapter.actualizar(liveSections.toList())
        recyclerSections.post { actualizarIndicadoresSecciones() }

        if (liveSections.isEmpty()) {
            countries.clear()
            countryAdapter.actualizar(emptyList())
            txtLeftPanelTitle.text = "TV EN VIVO"
            mostrarEstado("No hay secciones visibles configuradas")
            return
        }

        selectedSectionPosition = selectedSectionPosition.coerceIn(0, liveSections.lastIndex)
        val section = liveSections[selectedSectionPosition]
        currentSection = section
        sectionAdapter.seleccionar(selectedSectionPosition)
        if (ParentalControlManager.isSectionLocked(this, section)) {
            mostrarSeccionBloqueada(section, selectedSectionPosition)
            return
        }
        construirGruposSeccionActual(focusFirstGroup = false)
    }

    /**
     * Builds the groups of the current section: enabled groups ordered by sortOrder then name; for
     * each, enabled assignments ordered by sortOrder then categoryId, joined to provider
     * categories by id. Assignments whose category the provider lacks are dropped, duplicates by
     * id keep the first, and a group left with no folders is not shown. Example: a group assigned
     * categories 10 and 99 when the provider only lists 10 gets one folder, meta "1 carpeta".
     */
    private fun construirGruposSeccionActual(focusFirstGroup: Boolean) {
        val section = currentSection ?: return
        val categoriesById = providerCategories.associateBy { it.id }

        countries.clear()
        countries.addAll(
            liveGroups
                .asSequence()
                .filter { it.enabled && it.sectionId == section.id }
                .sortedWith(compareBy<SupabaseLiveGroup> { it.sortOrder }.thenBy { it.name })
                .mapNotNull { group ->
                    val linkedCategories = groupAssignments
                        .asSequence()
                        .filter { it.enabled && it.groupId == group.id }
                        .sortedWith(compareBy<SupabaseLiveGroupAssignment> { it.sortOrder }.thenBy { it.categoryId })
                        .mapNotNull { assignment ->
                            val providerCategory = categoriesById[assignment.categoryId] ?: return@mapNotNull null
                            LiveCategory(
                                id = providerCategory.id,
                                name = assignment.customName.takeIf { it.isNotBlank() } ?: providerCategory.name
                            )
                        }
                        .distinctBy { it.id }
                        .toList()

                    if (linkedCategories.isEmpty()) {
                        null
                    } else {
                        LiveCountry(
                            key = group.key,
                            name = group.name,
                            imageUrl = group.imageUrl,
                            categories = linkedCategories,
                            meta = if (linkedCategories.size == 1) "1 carpeta" else "${linkedCategories.size} carpetas"
                        )
                    }
                }
        )

        countryAdapter.actualizar(countries.toList())
        if (countries.isEmpty()) {
            leftMode = LeftMode.COUNTRIES
            configurarVistaPaises()
            recyclerLeft.adapter = countryAdapter
            txtLeftPanelTitle.text = section.name.uppercase(Locale.ROOT)
            txtCurrentCountry.text = "TV en vivo"
            txtChannelCount.text = ""
            mostrarEstado("No hay grupos con categorías disponibles en ${section.name}")
            return
        }

        // In FOLDERS mode (after a restore or a refresh while inside a group) the same group and
        // folder are reopened and the channel position is kept; otherwise the group grid is shown.
        selectedCountryPosition = selectedCountryPosition.coerceIn(0, countries.lastIndex)
        countryAdapter.seleccionar(selectedCountryPosition)

        if (leftMode == LeftMode.FOLDERS) {
            abrirPais(countries[selectedCountryPosition], moveFocusToFolders = false)
            if (folders.isNotEmpty()) {
                selectedFolderPosition = selectedFolderPosition.coerceIn(0, folders.lastIndex)
                folderAdapter.seleccionar(selectedFolderPosition)
                cargarCarpeta(folders[selectedFolderPosition], focusChannelsAfterLoad = false, keepChannelPosition = true)
            }
        } else {
            mostrarPaises(moveFocus = focusFirstGroup)
        }
    }

    /**
     * Group layout: the left panel takes all the width with a 4-column grid and the channel panel
     * is removed from layout.
     */
    private fun configurarVistaPaises() {
        liveRightPanel.visibility = View.GONE
        liveLeftPanel.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        recyclerLeft.layoutManager = GridLayoutManager(this, COUNTRY_SPAN_COUNT)
        recyclerLeft.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(24))
    }

    /**
     * Folder layout: the left panel shrinks to 300 dp with a single-column list and the channel
     * panel is shown beside it.
     */
    private fun configurarVistaCarpetas() {
        liveLeftPanel.layoutParams = LinearLayout.LayoutParams(dpToPx(300), LinearLayout.LayoutParams.MATCH_PARENT)
        liveRightPanel.visibility = View.VISIBLE
        recyclerLeft.layoutManager = LinearLayoutManager(this)
        recyclerLeft.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(20))
    }

    /**
     * Leaves folder mode. The token bump drops any channel reply still on its way, and the group
     * selection is kept so focus returns to the group that was open.
     */
    private fun mostrarPaises(moveFocus: Boolean) {
        cancelarPrevisualizacionPendiente()
        loadChannelsVersion++
        leftMode = LeftMode.COUNTRIES
        configurarVistaPaises()
        currentCountry = null
        currentFolder = null
        folders.clear()
        channels.clear()
        folderAdapter.actualizar(emptyList())
        channelAdapter.actualizar(emptyList())
        recyclerLeft.adapter = countryAdapter
        txtLeftPanelTitle.text = currentSection?.name?.uppercase(Locale.ROOT) ?: "TV EN VIVO"
        txtCurrentCountry.text = "TV en vivo"
        txtChannelCount.text = ""
        mostrarEstado("Selecciona una opción")
        countryAdapter.seleccionar(selectedCountryPosition)
        if (moveFocus) {
            recyclerLeft.post { enfocarPaisSeleccionado() }
        }
    }

    /**
     * Shows a group's folders without loading any channels; channels load only when a folder gets
     * focus or is chosen. The clamp uses at least 0, so a group with no folders leaves the
     * position at 0.
     */
    private fun abrirPais(country: LiveCountry, moveFocusToFolders: Boolean) {
        cancelarPrevisualizacionPendiente()
        loadChannelsVersion++
        leftMode = LeftMode.FOLDERS
        configurarVistaCarpetas()
        currentCountry = country
        currentFolder = null
        folders.clear()
        folders.addAll(country.categories)
        channels.clear()
        channelAdapter.actualizar(emptyList())
        folderAdapter.actualizar(folders.toList())
        recyclerLeft.adapter = folderAdapter
        selectedFolderPosition = selectedFolderPosition.coerceIn(0, (folders.size - 1).coerceAtLeast(0))
        folderAdapter.seleccionar(selectedFolderPosition)
        txtLeftPanelTitle.text = "←  ${country.name.uppercase(Locale.ROOT)} · CARPETAS"
        txtCurrentCountry.text = country.name
        txtChannelCount.text = ""
        mostrarEstado(if (folders.size == 1) "1 carpeta · pásate por ella para ver sus canales" else "${folders.size} carpetas · muévete sobre una para ver sus canales")
        if (moveFocusToFolders && folders.isNotEmpty()) {
            // Delayed so the list has switched adapter and layout manager before the folder view
            // is looked up.
            recyclerLeft.postDelayed({ enfocarCarpetaSeleccionada() }, 60)
        }
    }

    /**
     * Folders already in the cache are shown at once; others clear the grid and start loading only
     * after the debounce. The token is bumped before the country check, so even a preview that
     * returns early cancels older replies.
     */
    private fun previsualizarCarpeta(folder: LiveCategory) {
        if (leftMode != LeftMode.FOLDERS) return

        cancelarPrevisualizacionPendiente()
        loadChannelsVersion++
        if (currentCountry == null) return

        currentFolder = folder
        txtCurrentCountry.text = folder.name
        txtChannelCount.text = ""

        if (channelCache.containsKey(folder.id)) {
            cargarCarpeta(folder, focusChannelsAfterLoad = false)
            return
        }

        channels.clear()
        channelAdapter.actualizar(emptyList())
        mostrarEstado("Cargando ${folder.name}...")

        val runnable = Runnable {
            pendingFolderPreview = null
            // The folder may have lost focus during the delay; loading runs only if it is still
            // the current one in folder mode.
            if (leftMode != LeftMode.FOLDERS || currentFolder?.id != folder.id) return@Runnable
            cargarCarpeta(folder, focusChannelsAfterLoad = false)
        }
        pendingFolderPreview = runnable
        folderPreviewHandler.postDelayed(runnable, FOLDER_PREVIEW_DELAY_MS)
    }

    private fun cancelarPrevisualizacionPendiente() {
        pendingFolderPreview?.let { folderPreviewHandler.removeCallbacks(it) }
        pendingFolderPreview = null
    }

    /**
     * Does nothing without an open group. It captures a fresh token, serves a cached list
     * directly, and otherwise asks for the folder's channels and parses the reply on the
     * callback's thread before handing the list to the main thread.
     */
    private fun cargarCarpeta(folder: LiveCategory, focusChannelsAfterLoad: Boolean, keepChannelPosition: Boolean = false) {
        cancelarPrevisualizacionPendiente()
        val country = currentCountry ?: return
        val requestVersion = ++loadChannelsVersion
        currentFolder = folder
        txtCurrentCountry.text = folder.name
        txtChannelCount.text = ""

        val cached = channelCache[folder.id]
        if (cached != null) {
            aplicarCanalesCargados(country, folder, cached, focusChannelsAfterLoad, requestVersion, keepChannelPosition)
            return
        }

        channels.clear()
        channelAdapter.actualizar(emptyList())
        mostrarEstado("Cargando ${folder.name}...")

        XtreamClient.obtenerCanalesTv(
            categoryId = folder.id,
            onSuccess = { respuesta ->
                try {
                    val channelsArray = convertirRespuestaEnArray(
                        respuesta = respuesta,
                        tipo = "canales TV",
                        requiredKey = "stream_id",
                        wrapperKeys = listOf("streams", "live_streams", "data", "results", "items")
                    )
                    val loadedChannels = buildList {
                        for (i in 0 until channelsArray.length()) {
                            // Entries need both stream_id and name; the icon is blank when missing
                            // or given as the text "null". Duplicate stream ids keep the first
                            // entry.
                            val item = channelsArray.optJSONObject(i) ?: continue
                            val id = item.optString("stream_id").trim()
                            val name = item.optString("name").trim()
                            if (id.isNotBlank() && name.isNotBlank()) {
                                add(LiveChannel(id, name, item.optString("stream_icon").let { if (it.isNullOrBlank() || it.equals("null", true)) "" else it }))
                            }
                        }
                    }.distinctBy { it.id }
                    channelCache[folder.id] = loadedChannels
                    runOnUiThread { aplicarCanalesCargados(country, folder, loadedChannels, focusChannelsAfterLoad, requestVersion, keepChannelPosition) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error leyendo canales de ${folder.name}", e)
                    runOnUiThread {
                        // Errors from a stale request are only logged, so they cannot overwrite
                        // the status or steal focus from a newer folder.
                        if (requestVersion == loadChannelsVersion) {
                            mostrarEstado("No se pudieron cargar los canales")
                            enfocarCarpetaSeleccionada()
                        }
                    }
                }
            },
            onError = { e ->
                Log.e(TAG, "Error cargando carpeta ${folder.id}: $e")
                runOnUiThread {
                    if (requestVersion == loadChannelsVersion) {
                        mostrarEstado("Error cargando ${folder.name}")
                        enfocarCarpetaSeleccionada()
                    }
                }
            }
        )
    }

    /**
     * Applies a list only if its token is still current and its folder is still selected; both
     * checks are needed because a cached result and a network reply take different paths here.
     */
    private fun aplicarCanalesCargados(
        country: LiveCountry,
        folder: LiveCategory,
        loadedChannels: List<LiveChannel>,
        focusChannelsAfterLoad: Boolean,
        requestVersion: Int,
        keepChannelPosition: Boolean
    ) {
        if (requestVersion != loadChannelsVersion || isFinishing || isDestroyed) return
        if (currentFolder?.id != folder.id) return

        channels.clear()
        channels.addAll(loadedChannels)
        channelAdapter.actualizar(channels.toList())
        txtCurrentCountry.text = folder.name
        txtChannelCount.text = textoCantidadCanales(channels.size)

        if (channels.isEmpty()) {
            mostrarEstado("No hay canales en ${folder.name}")
            return
        }

        mostrarEstado("${country.name} · ${folder.name}")
        // Reset only when channels exist. An empty folder keeps the previous position, and
        // enfocarCanalActual returns early on empty anyway. A folder reopened by a restore or a
        // refresh keeps its saved or zapped position.
        if (!keepChannelPosition) focusedChannelPosition = 0
        if (focusChannelsAfterLoad) {
            recyclerChannels.postDelayed({ enfocarCanalActual() }, 80)
        }
    }

    /**
     * Back steps out one level at a time: from the channel grid to the folder list, from the
     * folder list to the group grid, and from the group grid it disables itself and dispatches
     * back again so the default handling closes the activity.
     */
    private fun configurarBack() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (recyclerChannels.hasFocus() && leftMode == LeftMode.FOLDERS) {
                    enfocarCarpetaSeleccionada()
                    return
                }

                if (leftMode == LeftMode.FOLDERS) {
                    mostrarPaises(moveFocus = true)
                    return
                }

                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    /**
     * Both focus helpers scroll with an 8 dp offset before requesting focus on the next frame;
     * GridLayoutManager extends LinearLayoutManager, so the cast also works for the group grid.
     */
    private fun enfocarPaisSeleccionado() {
        if (countries.isEmpty()) return
        val position = selectedCountryPosition.coerceIn(0, countries.lastIndex)
        val layoutManager = recyclerLeft.layoutManager as? LinearLayoutManager ?: return
        layoutManager.scrollToPositionWithOffset(position, dpToPx(8))
        recyclerLeft.post { recyclerLeft.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    private fun enfocarCarpetaSeleccionada() {
        if (folders.isEmpty() || leftMode != LeftMode.FOLDERS) return
        val position = selectedFolderPosition.coerceIn(0, folders.lastIndex)
        folderAdapter.seleccionar(position)
        val layoutManager = recyclerLeft.layoutManager as? LinearLayoutManager ?: return
        layoutManager.scrollToPositionWithOffset(position, dpToPx(8))
        recyclerLeft.post { recyclerLeft.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    /**
     * Clamps the remembered position to the current list, scrolls it into view with a 10 dp
     * offset, and retries focus once after 60 ms if the holder was not yet bound.
     */
    private fun enfocarCanalActual() {
        if (channels.isEmpty()) return
        val position = focusedChannelPosition.coerceIn(0, channels.lastIndex)
        val layoutManager = recyclerChannels.layoutManager as? GridLayoutManager ?: return
        layoutManager.scrollToPositionWithOffset(position, dpToPx(10))
        recyclerChannels.post {
            val holder = recyclerChannels.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recyclerChannels.postDelayed({
                    recyclerChannels.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }, 60)
            }
        }
    }

    /**
     * Hands the whole channel list and the chosen index to LivePlaybackSession so the player can
     * zap through this folder.
     */
    private fun abrirCanal(channel: LiveChannel) {
        returningFromPlayer = true
        // Uses the channel's index in the list; if it is not found, falls back to the focused
        // position clamped to the list, which is 0 for an empty list.
        val selectedIndex = channels.indexOfFirst { it.id == channel.id }
            .takeIf { it >= 0 }
            ?: focusedChannelPosition.coerceIn(0, channels.lastIndex.coerceAtLeast(0))

        LivePlaybackSession.start(
            folderId = currentFolder?.id.orEmpty(),
            folderName = currentFolder?.name.orEmpty(),
            channels = channels,
            selectedIndex = selectedIndex
        )

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("STREAM_ID", channel.id)
        intent.putExtra("CHANNEL_NAME", channel.name)
        intent.putExtra("ENABLE_LIVE_ZAPPING", true)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * After playback, adopts the player's current index when the same folder is still open and the
     * index is in range, so a channel zapped to in the player gets focus here. Example: opened at
     * 3, zapped to 7, with 10 channels listed, focus lands on 7.
     */
    override fun onResume() {
        super.onResume()
        if (returningFromPlayer) {
            returningFromPlayer = false
            if (currentFolder?.id == LivePlaybackSession.folderId()) {
                val sessionIndex = LivePlaybackSession.currentIndex()
                if (sessionIndex in channels.indices) {
                    focusedChannelPosition = sessionIndex
                }
            }
            recyclerChannels.postDelayed({ enfocarCanalActual() }, 140)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_SECTION, selectedSectionPosition)
        outState.putInt(STATE_COUNTRY, selectedCountryPosition)
        outState.putInt(STATE_FOLDER, selectedFolderPosition)
        outState.putInt(STATE_CHANNEL, focusedChannelPosition)
        outState.putString(STATE_MODE, leftMode.name)
        super.onSaveInstanceState(outState)
    }

    /**
     * Example: 0 gives an empty text, 1 gives "1 canal", 12 gives "12 canales".
     */
    private fun textoCantidadCanales(count: Int): String = when (count) {
        0 -> ""
        1 -> "1 canal"
        else -> "$count canales"
    }

    /**
     * A blank text hides the status line completely.
     */
    private fun mostrarEstado(texto: String) {
        txtStatus.text = texto
        txtStatus.visibility = if (texto.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Turns a provider reply into an array in three stages: a plain JSON array; an object holding
     * an array under the first matching wrapper key, or a single object with requiredKey wrapped
     * as a one-item array; and finally recovery of every complete object that contains
     * requiredKey. Blank input or nothing recovered throws, which both callers catch.
     */
    private fun convertirRespuestaEnArray(
        respuesta: String,
        tipo: String,
        requiredKey: String,
        wrapperKeys: List<String>
    ): JSONArray {
        // The byte order mark is removed because the JSON parsers reject it as a first character.
        val limpio = respuesta.trim().removePrefix("\uFEFF")
        if (limpio.isBlank()) throw IllegalArgumentException("Respuesta vacía en $tipo")

        try {
            return JSONArray(limpio)
        } catch (_: Exception) {
            // Puede ser un objeto envoltorio o un objeto suelto.
        }

        try {
            val obj = JSONObject(limpio)
            for (key in wrapperKeys) {
                val inner = obj.optJSONArray(key)
                if (inner != null) return inner
            }
            if (obj.has(requiredKey)) return JSONArray().put(obj)
        } catch (_: Exception) {
            // Se intentará recuperar objetos completos debajo.
        }

        // Example: a reply cut off as [{"stream_id":"1","name":"A"},{"stream_id":"2" fails both
        // parsers, and recovery returns only the first complete object.
        Log.w(TAG, "JSON imperfecto en $tipo")
        val recovered = JSONArray()
        extraerTodosLosObjetosJson(limpio).forEach { objetoJson: String ->
            try {
                val obj = JSONObject(objetoJson)
                if (obj.has(requiredKey)) recovered.put(obj)
            } catch (_: Exception) {
                // Los objetos que no se pueden leer se ignoran.
            }
        }
        if (recovered.length() == 0) throw IllegalArgumentException("No hay datos válidos en $tipo")
        return recovered
    }

    /**
     * Collects every balanced {...} substring with a stack of start indices, skipping braces
     * inside quoted strings and escaped quotes. A closing brace with nothing open is ignored, and
     * braces left open at the end yield nothing. Example: {"a":{"b":1}} gives {"b":1} and then the
     * whole text.
     */
    private fun extraerTodosLosObjetosJson(texto: String): List<String> {
        val resultados = mutableListOf<String>()
        val starts = mutableListOf<Int>()
        var inString = false
        var escaped = false

        texto.forEachIndexed { index, char ->
            if (inString) {
                if (escaped) {
                    escaped = false
                } else if (char == '\\') {
                    escaped = true
                } else if (char == '"') {
                    inString = false
                }
                return@forEachIndexed
            }

            when (char) {
                '"' -> inString = true
                '{' -> starts.add(index)
                '}' -> {
                    if (starts.isNotEmpty()) {
                        val start = starts.removeAt(starts.lastIndex)
                        if (start in 0 until index) resultados.add(texto.substring(start, index + 1))
                    }
                }
            }
        }

        // In the order their braces close, so an inner object always comes before the object that
        // contains it, and records keep the order of the reply.
        return resultados
    }

    /**
     * Truncates toward zero: 8 dp at density 1.5 is 12 px, 7 dp at density 1.33 is 9 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Removes every callback still queued on both handlers, so no preview or section activation
     * can run against a destroyed activity.
     */
    override fun onDestroy() {
        cancelarPrevisualizacionPendiente()
        cancelarVistaPreviaSeccion()
        folderPreviewHandler.removeCallbacksAndMessages(null)
        sectionHoverHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
