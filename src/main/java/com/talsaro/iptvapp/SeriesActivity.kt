/*
 * Shows a remote-driven series catalog: a category list beside a five-column grid of series. Two
 * local categories, Continuar viendo and Mi lista, sit before the categories loaded from
 * XtreamClient. Focusing a category schedules a short delayed load, while clicking one loads it at
 * once and moves focus into the grid; cargaSeriesVersion lets a newer load discard an older
 * response. Clicking a series fetches its info, caches it, preloads a backdrop with Coil and then
 * starts SeriesDetailActivity, and returning from there rebuilds the local lists. Mi lista has a
 * delete mode, toggled by a button and confirmed per item with a dialog, and key listeners plus
 * dispatchKeyEvent route the D-pad between the grid, the categories and the two top buttons.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import org.json.JSONArray
import org.json.JSONObject

class SeriesActivity : AppCompatActivity() {

    companion object {
        /**
         * Grid column count. dispatchKeyEvent also treats adapter positions 0 until SPAN_COUNT as
         * the top row, so changing it moves that boundary too.
         */
        private const val SPAN_COUNT = 5

        private const val TAG = "IPTV_SERIES"

        /**
         * Bundle keys for the selected category index and the focused grid index.
         * onSaveInstanceState writes them and onCreate reads them.
         */
        private const val STATE_CATEGORY = "series_category_position"
        private const val STATE_SERIES = "series_item_position"

        /**
         * Ids of the two synthetic categories inserted at indexes 0 and 1. estaEnMiLista,
         * estaEnContinuarViendo and the category routers compare against them so they read local
         * storage instead of requesting a server category.
         */
        private const val FAVORITES_CATEGORY_ID =
            "__raza_favorites_series__"

        private const val CONTINUE_CATEGORY_ID =
            "__raza_continue_series__"

    }

    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerSeries: RecyclerView

    private lateinit var txtStatus: TextView
    private lateinit var txtCurrentCategory: TextView
    private lateinit var txtFocusedSeriesName: TextView
    private lateinit var txtSeriesCount: TextView

    private lateinit var searchButton: TextView
    private lateinit var removeFavoriteButton: TextView

    private lateinit var categoryAdapter: SeriesCategoryAdapter
    private lateinit var seriesAdapter: SeriesAdapter

    /**
     * categories holds the two synthetic entries followed by the server categories; series is the
     * list handed to SeriesAdapter when it is built.
     */
    private val categories = ArrayList<SeriesCategory>()

    private val series = ArrayList<SeriesItem>()

    private var selectedCategoryPosition = 0
    /**
     * Defaults to 2, the first server category after the two synthetic ones. cargarCategorias
     * clamps it, so with no server categories it becomes 1, which is Mi lista.
     */
    private var restoredCategoryPosition = 2

    /**
     * Index of the grid cell that should hold focus. It is kept across loads, detail visits and
     * recreation, and it is clamped before use.
     */
    private var focusedSeriesPosition = 0
    private var restoredSeriesPosition = 0

    /**
     * While true, clicks in Mi lista ask to remove an item instead of opening it. Every category
     * change or list load resets it.
     */
    private var deleteMode = false
    /**
     * Stops a second removal dialog from opening while one is already shown.
     */
    private var dialogoFavoritoAbierto = false
    /**
     * Bumped by every list load, so a response from an older cargarSeries call can tell that it is
     * stale.
     */
    private var cargaSeriesVersion = 0

    /**
     * Latest progress per series id, filled only while Continuar viendo is shown. It feeds the
     * adapter's progress and the resume extras for the detail screen, and its insertion order
     * follows that list's newest-first order.
     */
    private val continueProgressBySeriesId =
        LinkedHashMap<String, PlaybackProgressItem>()

    private val categoryHoverHandler =
        Handler(Looper.getMainLooper())

    /**
     * The pending delayed category preview, kept so that a newer focus change or onDestroy can
     * cancel it.
     */
    private var categoryHoverRunnable: Runnable? = null

    /**
     * Set when the detail screen is started, so onResume refreshes only on a return from it and
     * not on the first resume.
     */
    private var regresandoDeDetalle = false
    /**
     * Blocks a second detail request while one is loading; abrirDetalle clears it.
     */
    private var abriendoSerie = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_series)

        // A fresh start has no bundle, so both positions fall back to their defaults of 2 and 0.
        restoredCategoryPosition =
            savedInstanceState
                ?.getInt(STATE_CATEGORY, 2)
                ?: 2

        restoredSeriesPosition =
            savedInstanceState
                ?.getInt(STATE_SERIES, 0)
                ?: 0

        selectedCategoryPosition =
            restoredCategoryPosition

        focusedSeriesPosition =
            restoredSeriesPosition

        recyclerCategories =
            findViewById(R.id.recyclerSeriesCategories)

        recyclerSeries =
            findViewById(R.id.recyclerSeries)

        txtStatus =
            findViewById(R.id.txtSeriesStatus)

        txtCurrentCategory =
            findViewById(R.id.txtCurrentSeriesCategory)

        txtFocusedSeriesName =
            findViewById(R.id.txtFocusedSeriesName)

        txtSeriesCount =
            findViewById(R.id.txtSeriesCount)

        searchButton =
            findViewById(R.id.btnSearchSeries)

        removeFavoriteButton =
            findViewById(R.id.btnRemoveFavoriteSeries)

        recyclerCategories.layoutManager =
            LinearLayoutManager(this)

        // Item animators are turned off on both lists, so adapter refreshes redraw without change
        // animations.
        recyclerCategories.itemAnimator = null

        recyclerSeries.layoutManager =
            GridLayoutManager(this, SPAN_COUNT)

        recyclerSeries.itemAnimator = null

        // Keeps up to 20 off-screen grid item views ready for reuse without rebinding.
        recyclerSeries.setItemViewCacheSize(20)

        // The series adapter must exist before cargarCategorias, because the category load ends by
        // filling the grid. The category adapter is built only once categories arrive.
        configurarSeriesAdapter()
        configurarBotonBuscar()
        configurarBotonQuitarFavorito()
        configurarBotonAtras()
        cargarCategorias()
    }

    private fun configurarBotonBuscar() {
        searchButton.setOnClickListener {
            cancelarModoEliminacion(false)
            abrirBuscador()
        }

        // From search, down goes to the remembered grid cell, or to the selected category when the
        // grid is empty. Left goes to the remove button only when that button is shown. Key-up
        // events fall through to default handling.
        searchButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (series.isNotEmpty()) {
                        enfocarSerie(focusedSeriesPosition)
                    } else {
                        enfocarCategoriaSeleccionada()
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (removeFavoriteButton.visibility == View.VISIBLE) {
                        removeFavoriteButton.requestFocus()
                        true
                    } else {
                        false
                    }
                }

                else -> false
            }
        }
    }

    /**
     * Opens CatalogSearchActivity in series mode, with no transition animation.
     */
    private fun abrirBuscador() {
        startActivity(
            Intent(
                this,
                CatalogSearchActivity::class.java
            ).apply {
                putExtra(
                    "CATALOG_SEARCH_TYPE",
                    "series"
                )
            }
        )
        overridePendingTransition(0, 0)
    }

    private fun configurarBotonQuitarFavorito() {
        removeFavoriteButton.setOnClickListener {
            // The button acts only in Mi lista with items present, and each click toggles delete
            // mode.
            if (!estaEnMiLista() || series.isEmpty()) return@setOnClickListener
            if (deleteMode) {
                cancelarModoEliminacion(true)
            } else {
                entrarModoEliminacion()
            }
        }

        // On focus the button grows to 105 percent and lifts by 10 dp; it returns to rest when
        // focus leaves. The running animation is cancelled first so the two never overlap.
        removeFavoriteButton.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()
            if (hasFocus) {
                view.animate()
                    .scaleX(1.05f)
                    .scaleY(1.05f)
                    .translationZ(dpToPx(10).toFloat())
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

        // From the remove button, down enters the grid, left returns to the categories, and both
        // right and up go to the search button.
        removeFavoriteButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    enfocarSerie(focusedSeriesPosition)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    searchButton.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    enfocarCategoriaSeleccionada()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    searchButton.requestFocus()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Shows instructions in the count line and moves focus into the grid after the current frame,
     * so the next click on a cell goes to confirmarQuitarSerie.
     */
    private fun entrarModoEliminacion() {
        if (!estaEnMiLista() || series.isEmpty()) return

        deleteMode = true
        removeFavoriteButton.text = "CANCELAR"
        txtSeriesCount.text = "Selecciona la serie que quieras quitar"

        recyclerSeries.post {
            enfocarSerie(focusedSeriesPosition)
        }
    }

    /**
     * Leaves delete mode and restores the button label and the item count. volverAFoco decides
     * whether focus returns to the grid, and the call does nothing outside delete mode.
     */
    private fun cancelarModoEliminacion(volverAFoco: Boolean) {
        if (!deleteMode) return

        deleteMode = false
        removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"
        actualizarTextoFavoritos()

        if (volverAFoco && series.isNotEmpty()) {
            recyclerSeries.post {
                enfocarSerie(focusedSeriesPosition)
            }
        }
    }

    /**
     * Asks before removing a Mi lista item. On NO the dialog closes and, since delete mode is
     * still on, the grid cell regains focus after 80 ms. On SÍ, eliminarSerieFavorita clears
     * delete mode first, so the dismiss handler skips refocusing and mostrarFavoritos places focus
     * instead.
     */
    private fun confirmarQuitarSerie(item: SeriesItem, position: Int) {
        if (dialogoFavoritoAbierto) return
        dialogoFavoritoAbierto = true

        val dialog = AlertDialog.Builder(this)
            .setTitle("Quitar de Mi lista")
            .setMessage("¿Seguro que quieres quitar “${item.name}” de Mi lista?")
            .setNegativeButton("NO") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setPositiveButton("SÍ, QUITAR") { _, _ ->
                eliminarSerieFavorita(item, position)
            }
            .create()

        dialog.setOnDismissListener {
            dialogoFavoritoAbierto = false

            if (deleteMode && series.isNotEmpty()) {
                recyclerSeries.postDelayed({
                    enfocarSerie(focusedSeriesPosition)
                }, 80)
            }
        }

        dialog.show()
    }

    /**
     * Removes the series, leaves delete mode and reloads Mi lista from FavoritesManager, keeping
     * focus near the old slot. Removing index 4 of five items leaves lastIndex 3, so focus goes to
     * 3; removing the only item gives 0 and the empty-list state.
     */
    private fun eliminarSerieFavorita(item: SeriesItem, oldPosition: Int) {
        FavoritesManager.removeSeries(this, item.id)
        deleteMode = false
        removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"

        val nuevasSeries = FavoritesManager.getSeries(this)
        val nuevaPosicion =
            if (nuevasSeries.isEmpty()) 0 else oldPosition.coerceAtMost(nuevasSeries.lastIndex)

        focusedSeriesPosition = nuevaPosicion
        mostrarFavoritos(nuevaPosicion)
    }

    /**
     * Back first leaves delete mode. Otherwise this callback disables itself and dispatches again,
     * so the next handler in line, by default finishing the activity, takes the press.
     */
    private fun configurarBotonAtras() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (deleteMode) {
                        cancelarModoEliminacion(true)
                        return
                    }

                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )
    }

    /**
     * Catches D-pad up before the views see it. From the grid's top row focus goes to the remove
     * button when Mi lista shows it, otherwise to search; from the first category it goes to
     * search. Other keys and rows use default focus search.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_UP
        ) {
            val focused = currentFocus

            // Position of the grid item that contains the focused view, or NO_POSITION when focus
            // is elsewhere. With five columns, positions 0 to 4 form the top row.
            val seriesPosition =
                encontrarPosicionRecycler(
                    focused,
                    recyclerSeries
                )

            if (seriesPosition in 0 until SPAN_COUNT) {
                if (estaEnMiLista() && removeFavoriteButton.visibility == View.VISIBLE) {
                    removeFavoriteButton.requestFocus()
                    return true
                }

                searchButton.requestFocus()
                return true
            }

            val categoryPosition =
                encontrarPosicionRecycler(
                    currentFocus,
                    recyclerCategories
                )

            if (categoryPosition == 0) {
                searchButton.requestFocus()
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }


    /**
     * Shows the focused series name after a bullet, or clears the name when the position is out of
     * range.
     */
    private fun actualizarNombreSerieEnFoco(position: Int) {
        txtFocusedSeriesName.text =
            series.getOrNull(position)?.let {
                "• ${it.name}"
            } ?: ""
    }

    private fun limpiarNombreSerieEnFoco() {
        txtFocusedSeriesName.text = ""
    }

    /**
     * The adapter gets the shared series list and these callbacks. Progress is supplied only in
     * Continuar viendo, and a click either asks for removal in Mi lista's delete mode or starts
     * the detail flow.
     */
    private fun configurarSeriesAdapter() {
        seriesAdapter = SeriesAdapter(
            series = series,
            spanCount = SPAN_COUNT,

            progressProvider = { item ->
                if (estaEnContinuarViendo()) {
                    continueProgressBySeriesId[item.id]
                } else {
                    null
                }
            },

            onClick = { item, position ->
                focusedSeriesPosition = position

                if (deleteMode && estaEnMiLista()) {
                    confirmarQuitarSerie(item, position)
                } else {
                    // Resume data is passed only from Continuar viendo, so the detail screen
                    // receives resume extras only from there.
                    val continueProgress =
                        if (estaEnContinuarViendo()) {
                            continueProgressBySeriesId[item.id]
                        } else {
                            null
                        }

                    prepararDetalleSerie(item, continueProgress)
                }
            },

            onFocused = { position ->
                focusedSeriesPosition = position
                actualizarNombreSerieEnFoco(position)
            },

            onMoveLeft = {
                enfocarCategoriaSeleccionada()
            }
        )

        recyclerSeries.adapter = seriesAdapter
    }


    /**
     * Loads the server categories, then builds the category list with the two synthetic entries
     * first. It then opens the restored category at the restored grid position. A parse failure or
     * a request error shows a status message and leaves the category adapter unbuilt.
     */
    private fun cargarCategorias() {
        mostrarEstado("Cargando categorías...")

        XtreamClient.obtenerCategoriasSeries(
            onSuccess = { json ->
                try {
                    val array =
                        convertirRespuestaEnArray(json, "categorías")

                    val loaded = ArrayList<SeriesCategory>()

                    // Entries that are not objects, or that lack a non-blank id or name, are
                    // skipped.
                    for (i in 0 until array.length()) {
                        val item =
                            array.optJSONObject(i) ?: continue

                        val id =
                            item.optString("category_id")

                        val name =
                            item.optString("category_name")

                        if (id.isNotBlank() && name.isNotBlank()) {
                            loaded.add(
                                SeriesCategory(
                                    id = id,
                                    name = name
                                )
                            )
                        }
                    }

                    runOnUiThread {
                        // The callback can run after the screen has started finishing; in that
                        // case the update is dropped.
                        if (isFinishing || isDestroyed) return@runOnUiThread

                        categories.clear()

                        categories.add(
                            SeriesCategory(
                                id = CONTINUE_CATEGORY_ID,
                                name = "▶ Continuar viendo"
                            )
                        )

                        categories.add(
                            SeriesCategory(
                                id = FAVORITES_CATEGORY_ID,
                                name = "★ Mi lista"
                            )
                        )

                        categories.addAll(loaded)

                        // Clamps the restored index to the list. With 10 server categories, giving
                        // 12 entries, a saved 15 becomes 11.
                        selectedCategoryPosition =
                            restoredCategoryPosition
                                .coerceIn(
                                    0,
                                    categories.lastIndex
                                )

                        // categoryAdapter is created only here, after the list is filled, and
                        // seleccionar marks the restored row.
                        configurarCategoryAdapter()

                        categoryAdapter
                            .seleccionar(selectedCategoryPosition)

                        abrirCategoriaSeleccionada(
                            restoredSeriesPosition
                        )
                    }
                } catch (error: Exception) {
                    Log.e(
                        TAG,
                        "Error categorías",
                        error
                    )

                    runOnUiThread {
                        mostrarEstado(
                            "No se pudieron cargar las categorías"
                        )
                    }
                }
            },

            onError = { error ->
                Log.e(
                    TAG,
                    "Error cargando categorías: $error"
                )

                runOnUiThread {
                    mostrarEstado(
                        "Error cargando categorías"
                    )
                }
            }
        )
    }

    /**
     * A click loads the category at once and moves focus into the grid. Focus only schedules a
     * delayed preview that leaves focus on the category, and right moves into the grid.
     */
    private fun configurarCategoryAdapter() {
        categoryAdapter = SeriesCategoryAdapter(
            categories = categories,

            onClick = { item, position ->
                cancelarVistaPreviaCategoria()

                deleteMode = false
                removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"

                selectedCategoryPosition = position
                focusedSeriesPosition = 0
                restoredSeriesPosition = 0

                limpiarNombreSerieEnFoco()

                when (item.id) {
                    CONTINUE_CATEGORY_ID ->
                        mostrarContinuarViendo(
                            focusPosition = 0,
                            focusSeriesAfterLoad = true
                        )

                    FAVORITES_CATEGORY_ID ->
                        mostrarFavoritos(
                            focusPosition = 0,
                            focusSeriesAfterLoad = true
                        )

                    else ->
                        cargarSeries(
                            category = item,
                            focusPosition = 0,
                            focusSeriesAfterLoad = true
                        )
                }
            },

            onFocused = { item, position ->
                programarVistaPreviaCategoria(
                    item = item,
                    position = position
                )
            },

            onMoveRight = {
                enfocarSerieActual()
            }
        )

        recyclerCategories.adapter =
            categoryAdapter
    }

    /**
     * Updates the selection at once but delays the actual load by 140 ms, cancelling any earlier
     * pending one. Scrolling quickly through categories therefore loads only the one where focus
     * stops. The load runs with focusSeriesAfterLoad false, so focus stays in the category list.
     */
    private fun programarVistaPreviaCategoria(
        item: SeriesCategory,
        position: Int
    ) {
        // Selection and grid position change immediately, so estaEnMiLista and
        // estaEnContinuarViendo already answer for the focused category during the delay.
        selectedCategoryPosition = position
        focusedSeriesPosition = 0
        restoredSeriesPosition = 0

        limpiarNombreSerieEnFoco()
        cancelarVistaPreviaCategoria()

        val runnable = Runnable {

            // The runnable can fire after the screen starts finishing, and then it does nothing.
            if (
                isFinishing ||
                isDestroyed
            ) {
                return@Runnable
            }

            deleteMode = false
            removeFavoriteButton.text =
                "✕   QUITAR DE MI LISTA"

            when (item.id) {

                CONTINUE_CATEGORY_ID -> {
                    mostrarContinuarViendo(
                        focusPosition = 0,
                        focusSeriesAfterLoad = false
                    )
                }

                FAVORITES_CATEGORY_ID -> {
                    mostrarFavoritos(
                        focusPosition = 0,
                        focusSeriesAfterLoad = false
                    )
                }

                else -> {
                    cargarSeries(
                        category = item,
                        focusPosition = 0,
                        focusSeriesAfterLoad = false
                    )
                }
            }
        }

        categoryHoverRunnable =
            runnable

        categoryHoverHandler.postDelayed(
            runnable,
            140L
        )
    }

    /**
     * Removes the pending preview, if there is one, and forgets it.
     */
    private fun cancelarVistaPreviaCategoria() {

        categoryHoverRunnable?.let {
            categoryHoverHandler
                .removeCallbacks(it)
        }

        categoryHoverRunnable =
            null
    }

    /**
     * Opens the selected category, clamped to the list, and keeps the given grid position; it is
     * used once categories arrive. It does nothing when there are no categories.
     */
    private fun abrirCategoriaSeleccionada(focusPosition: Int) {
        if (categories.isEmpty()) return

        val selected =
            categories[
                selectedCategoryPosition
                    .coerceIn(
                        0,
                        categories.lastIndex
                    )
            ]

        when (selected.id) {
            CONTINUE_CATEGORY_ID ->
                mostrarContinuarViendo(focusPosition)

            FAVORITES_CATEGORY_ID ->
                mostrarFavoritos(focusPosition)

            else ->
                cargarSeries(selected, focusPosition)
        }
    }


    /**
     * Builds Continuar viendo from stored playback progress without a network request, giving one
     * card per series that points at its latest episode.
     */
    private fun mostrarContinuarViendo(focusPosition: Int, focusSeriesAfterLoad: Boolean = true) {
        limpiarNombreSerieEnFoco()
        // Bumping the version makes any cargarSeries response still in flight discard itself.
        cargaSeriesVersion += 1
        deleteMode = false
        removeFavoriteButton.visibility = View.GONE
        continueProgressBySeriesId.clear()

        // Only episode entries that name a series count; other progress types are left out.
        val pendingEpisodes =
            PlaybackProgressManager
                .getContinueWatching(this)
                .filter { item ->
                    item.type == "episode" &&
                            item.seriesId.isNotBlank()
                }

        // Keeps the most recently updated episode per series and orders the series newest first.
        // If S1 has episodes updated at 10 and 30 and S2 has one at 20, the list is S1 (30) then
        // S2 (20).
        val latestBySeries =
            pendingEpisodes
                .groupBy { it.seriesId }
                .mapNotNull { (_, episodes) ->
                    episodes.maxByOrNull {
                        it.updatedAt
                    }
                }
                .sortedByDescending {
                    it.updatedAt
                }

        // Fills the progress map while mapping. A blank series name shows as Serie, and a blank
        // series cover falls back to the episode poster.
        val continueSeries =
            latestBySeries.map { progress ->
                continueProgressBySeriesId[
                        progress.seriesId
                ] = progress

                SeriesItem(
                    id = progress.seriesId,
                    name =
                        progress.seriesName
                            .ifBlank { "Serie" },
                    cover = progress
                        .seriesCover
                        .ifBlank {
                            progress.poster
                        }
                )
            }

        seriesAdapter.actualizar(continueSeries)

        txtCurrentCategory.text =
            "Continuar viendo"

        txtSeriesCount.text =
            when (continueSeries.size) {
                0 -> ""
                1 -> "1 serie pendiente"
                else ->
                    "${continueSeries.size} series pendientes"
            }

        // When the list is empty, a status message is shown and focus returns to the category list
        // after the current frame.
        if (continueSeries.isEmpty()) {
            focusedSeriesPosition = 0

            mostrarEstado(
                "No tienes series pendientes"
            )

            recyclerCategories.post {
                enfocarCategoriaSeleccionada()
            }

            return
        }

        ocultarEstado()

        // Clamps the requested cell; for example, 7 with three series becomes 2.
        focusedSeriesPosition =
            focusPosition.coerceIn(
                0,
                continueSeries.lastIndex
            )

        if (focusSeriesAfterLoad) {
            recyclerSeries.post {
                enfocarSerie(focusedSeriesPosition)
            }
        }
    }

    /**
     * Shows Mi lista from FavoritesManager. The remove button appears only when the list has
     * items, and an empty list resets delete mode and sends focus to the categories.
     */
    private fun mostrarFavoritos(focusPosition: Int, focusSeriesAfterLoad: Boolean = true) {
        limpiarNombreSerieEnFoco()
        cargaSeriesVersion += 1
        continueProgressBySeriesId.clear()

        val favorites =
            FavoritesManager.getSeries(this)

        seriesAdapter.actualizar(favorites)

        txtCurrentCategory.text = "Mi lista"
        removeFavoriteButton.visibility = if (favorites.isEmpty()) View.GONE else View.VISIBLE
        // actualizarTextoFavoritos counts series, the list the adapter was built with, not
        // favorites.
        actualizarTextoFavoritos()

        if (favorites.isEmpty()) {
            deleteMode = false

            focusedSeriesPosition = 0

            mostrarEstado(
                "Tu lista está vacía"
            )

            recyclerCategories.post {
                enfocarCategoriaSeleccionada()
            }

            return
        }

        ocultarEstado()

        focusedSeriesPosition =
            focusPosition.coerceIn(
                0,
                favorites.lastIndex
            )

        if (focusSeriesAfterLoad) {
            recyclerSeries.post {
                enfocarSerie(focusedSeriesPosition)
            }
        }
    }

    /**
     * Writes the Mi lista item count. It does nothing in other categories, so it cannot overwrite
     * their counts.
     */
    private fun actualizarTextoFavoritos() {
        if (!estaEnMiLista()) return
        txtSeriesCount.text = when (series.size) {
            0 -> ""
            1 -> "1 serie"
            else -> "${series.size} series"
        }
    }

    /**
     * Both checks go by the selected category index, not by what the grid currently shows, and an
     * index out of range counts as neither.
     */
    private fun estaEnMiLista(): Boolean {
        return categories.getOrNull(selectedCategoryPosition)?.id == FAVORITES_CATEGORY_ID
    }

    private fun estaEnContinuarViendo(): Boolean {
        return categories.getOrNull(selectedCategoryPosition)?.id == CONTINUE_CATEGORY_ID
    }


    /**
     * Requests the series of one server category. The grid is cleared and a loading status shown
     * first. The response is applied only if no newer load has started, so a slow reply for
     * category A cannot replace category B.
     */
    private fun cargarSeries(category: SeriesCategory, focusPosition: Int = 0, focusSeriesAfterLoad: Boolean = true) {
        limpiarNombreSerieEnFoco()
        continueProgressBySeriesId.clear()
        removeFavoriteButton.visibility = View.GONE
        deleteMode = false
        // Pre-increment: this call's version is the new counter value, for example 5 after four
        // earlier loads. Any later load or local list makes the counter 6, and this response is
        // then dropped.
        val requestVersion =
            ++cargaSeriesVersion

        txtCurrentCategory.text =
            category.name

        txtSeriesCount.text = ""

        mostrarEstado(
            "Cargando ${category.name}..."
        )

        seriesAdapter.actualizar(emptyList())

        XtreamClient.obtenerSeries(
            categoryId = category.id,

            onSuccess = { json ->
                try {
                    val array =
                        convertirRespuestaEnArray(
                            json,
                            "series"
                        )

                    val loaded =
                        ArrayList<SeriesItem>()

                    for (i in 0 until array.length()) {
                        val item =
                            array.optJSONObject(i) ?: continue

                        val id =
                            item.optString("series_id")

                        val name =
                            item.optString("name")

                        // Items need a non-blank id and name; the cover may be blank.
                        if (id.isNotBlank() &&  name.isNotBlank()) {

                            val cover =
                                item.optString("cover")

                            loaded.add(
                                SeriesItem(
                                    id = id,
                                    name = name,
                                    cover = cover
                                )
                            )
                        }
                    }

                    runOnUiThread {
                        // Drops the result when another load has run since, or when the screen is
                        // closing.
                        if (requestVersion != cargaSeriesVersion || isFinishing || isDestroyed) return@runOnUiThread

                        seriesAdapter.actualizar(loaded)
                        // The loaded items are also passed to CatalogSearchRepository.mergeSeries.
                        CatalogSearchRepository.mergeSeries(loaded)

                        // An empty result reads 0 series, and the no-series status is then shown.
                        txtSeriesCount.text =
                            if (loaded.size == 1) {
                                "1 serie"
                            } else {
                                "${loaded.size} series"
                            }

                        if (loaded.isEmpty()) {
                            mostrarEstado(
                                "No hay series en esta categoría"
                            )

                            return@runOnUiThread
                        }

                        ocultarEstado()

                        focusedSeriesPosition =
                            focusPosition.coerceIn(
                                0,
                                loaded.lastIndex
                            )

                        // Focus moves into the grid only for a click-triggered load; previews
                        // leave it on the category.
                        if (focusSeriesAfterLoad) {
                            enfocarSerie(focusedSeriesPosition)
                        }
                    }
                } catch (error: Exception) {
                    Log.e(
                        TAG,
                        "Error series",
                        error
                    )

                    runOnUiThread {
                        // Failure messages are shown only if this is still the latest load.
                        if (requestVersion == cargaSeriesVersion) mostrarEstado("No se pudieron cargar las series")
                    }
                }
            },

            onError = { error ->
                Log.e(
                    TAG,
                    "Error cargando series: $error"
                )

                runOnUiThread {
                    if (requestVersion == cargaSeriesVersion) mostrarEstado("Error cargando series")
                }
            }
        )
    }

    /**
     * Scrolls the clamped cell to 16 dp from the top, then focuses its view once it is laid out.
     * If the holder is not bound on the next frame, one retry runs after 80 ms; if it is still
     * missing, focus stays where it was. An empty grid sends focus to the categories.
     */
    private fun enfocarSerie(position: Int) {
        if (series.isEmpty()) {
            enfocarCategoriaSeleccionada()
            return
        }

        val safePosition =
            position.coerceIn(
                0,
                series.lastIndex
            )

        focusedSeriesPosition =
            safePosition

        // Returns without scrolling or focusing if the grid's layout manager is not a
        // GridLayoutManager.
        val layoutManager =
            recyclerSeries.layoutManager
                    as? GridLayoutManager
                ?: return

        layoutManager.scrollToPositionWithOffset(
            safePosition,
            dpToPx(16)
        )

        recyclerSeries.post {
            val holder =
                recyclerSeries.findViewHolderForAdapterPosition(
                    safePosition
                )

            if (holder != null) {
                holder.itemView.requestFocus()
                return@post
            }

            recyclerSeries.postDelayed({
                recyclerSeries
                    .findViewHolderForAdapterPosition(
                        safePosition
                    )
                    ?.itemView
                    ?.requestFocus()
            }, 80)
        }
    }

    /**
     * Used by the category list's right key. It goes into the grid at the remembered cell, or back
     * to the selected category when the grid is empty.
     */
    private fun enfocarSerieActual() {
        if (series.isNotEmpty()) {
            enfocarSerie(
                focusedSeriesPosition
            )

            return
        }

        enfocarCategoriaSeleccionada()
    }

    /**
     * Scrolls the selected category to 8 dp from the top and focuses it on the next frame; unlike
     * enfocarSerie, it makes no retry.
     */
    private fun enfocarCategoriaSeleccionada() {
        if (categories.isEmpty()) return

        val safePosition =
            selectedCategoryPosition.coerceIn(
                0,
                categories.lastIndex
            )

        val layoutManager =
            recyclerCategories.layoutManager
                    as? LinearLayoutManager
                ?: return

        layoutManager.scrollToPositionWithOffset(
            safePosition,
            dpToPx(8)
        )

        recyclerCategories.post {
            recyclerCategories
                .findViewHolderForAdapterPosition(
                    safePosition
                )
                ?.itemView
                ?.requestFocus()
        }
    }

    /**
     * Fetches the series info, stores the raw JSON in SeriesInfoCache and opens the detail screen,
     * preloading the backdrop first when a URL exists. A failed info request still opens the
     * detail screen, with an empty backdrop.
     */
    private fun prepararDetalleSerie(item: SeriesItem, resumeProgress: PlaybackProgressItem? = null) {
        // Ignores repeated clicks while a request is pending.
        if (abriendoSerie) return
        abriendoSerie = true

        mostrarEstado("Abriendo ${item.name}...")

        XtreamClient.obtenerInfoSerie(
            seriesId = item.id,
            onSuccess = { json ->
                SeriesInfoCache.guardar(item.id, json)

                val backdrop = obtenerBackdrop(json)

                runOnUiThread {
                    if (backdrop.isBlank()) {
                        abrirDetalle(item, "", resumeProgress)
                    } else {
                        precargarBackdrop(item, backdrop, resumeProgress)
                    }
                }
            },
            onError = {
                runOnUiThread { abrirDetalle(item, "", resumeProgress) }
            }
        )
    }

    /**
     * Queues the backdrop on Coil's shared image loader and opens the detail screen on both
     * success and error, so a broken image never blocks navigation.
     */
    private fun precargarBackdrop(item: SeriesItem, backdrop: String, resumeProgress: PlaybackProgressItem?) {
        Coil.imageLoader(this).enqueue(
            ImageRequest.Builder(this)
                .data(backdrop)
                .listener(
                    onSuccess = { _, _ -> runOnUiThread { abrirDetalle(item, backdrop, resumeProgress) } },
                    onError = { _, _ -> runOnUiThread { abrirDetalle(item, backdrop, resumeProgress) } }
                )
                .build()
        )
    }

    /**
     * Passes id, name, cover and backdrop, plus the resume episode id, season and episode number
     * when resumeProgress is present. It sets regresandoDeDetalle so onResume refreshes on return.
     * abriendoSerie is cleared on both paths, allowing the next click.
     */
    private fun abrirDetalle(item: SeriesItem, backdrop: String, resumeProgress: PlaybackProgressItem?) {
        if (isFinishing || isDestroyed) {
            abriendoSerie = false
            return
        }

        regresandoDeDetalle = true

        startActivity(
            Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("SERIES_ID", item.id)
                putExtra("SERIES_NAME", item.name)
                putExtra("SERIES_COVER", item.cover)
                putExtra("SERIES_BACKDROP", backdrop)

                if (resumeProgress != null) {
                    putExtra("RESUME_EPISODE_ID", resumeProgress.contentId)
                    putExtra("RESUME_SEASON_NUMBER", resumeProgress.seasonNumber)
                    putExtra("RESUME_EPISODE_NUMBER", resumeProgress.episodeNumber)
                }
            }
        )

        overridePendingTransition(0, 0)
        abriendoSerie = false
    }

    /**
     * Runs only after a return from the detail screen. Local lists are rebuilt from storage at the
     * remembered cell, while a server category is not fetched again: its Abriendo status is hidden
     * and focus is restored after 120 ms.
     */
    override fun onResume() {
        super.onResume()

        if (!regresandoDeDetalle) {
            return
        }

        regresandoDeDetalle = false

        when {
            estaEnContinuarViendo() -> {
                mostrarContinuarViendo(
                    focusPosition =
                        focusedSeriesPosition
                )
            }

            estaEnMiLista() -> {
                mostrarFavoritos(
                    focusedSeriesPosition
                )
            }

            else -> {
                ocultarEstado()

                recyclerSeries.postDelayed({
                    enfocarSerie(
                        focusedSeriesPosition
                    )
                }, 120)
            }
        }
    }

    /**
     * Cancels any pending category preview so it cannot run against a destroyed screen.
     */
    override fun onDestroy() {
        cancelarVistaPreviaCategoria()

        super.onDestroy()
    }

    /**
     * Saves only the two indexes. The lists are reloaded after recreation, and these positions are
     * clamped then.
     */
    override fun onSaveInstanceState(
        outState: Bundle
    ) {
        outState.putInt(
            STATE_CATEGORY,
            selectedCategoryPosition
        )

        outState.putInt(
            STATE_SERIES,
            focusedSeriesPosition
        )

        super.onSaveInstanceState(outState)
    }

    /**
     * Reads info.backdrop_path, which may be a string or an array whose first element is used. Any
     * parse error, empty array or other value type falls through to the text scan below.
     */
    private fun obtenerBackdrop(json: String): String {
        try {
            // Strips surrounding whitespace and a leading byte-order mark before parsing.
            val cleanJson =
                json.trim()
                    .removePrefix("\uFEFF")

            val backdrop =
                JSONObject(cleanJson)
                    .optJSONObject("info")
                    ?.opt(
                        "backdrop_path"
                    )

            when (backdrop) {
                is JSONArray -> {
                    if (backdrop.length() > 0) {
                        return backdrop.optString(
                            0
                        )
                    }
                }

                is String -> {
                    return backdrop
                }
            }
        } catch (_: Exception) {
        }

        // Fallback for malformed JSON or a missing/empty backdrop field
        return extraerPrimerElementoArray(
            json,
            "backdrop_path"
        )
    }

    /**
     * Text scan for responses that fail to parse. For "backdrop_path":["a.jpg","b.jpg"] it returns
     * a.jpg. Returns "" when the field is missing or its value is not an array that starts with a
     * string, such as [] or null.
     */
    private fun extraerPrimerElementoArray(
        text: String,
        field: String
    ): String {
        val fieldIndex =
            text.indexOf(
                "\"$field\"",
                0
            )

        if (fieldIndex == -1) {
            return ""
        }

        val arrayStart =
            text.indexOf(
                '[',
                fieldIndex
            )

        // The text between the field's closing quote and the bracket must be only a colon. For
        // "backdrop_path" : ["a"] the gap trims to a colon. For "backdrop_path":null,"x":["b"] the
        // gap is null,"x": and the result is empty, so a later array is not taken.
        if (arrayStart == -1 || text.substring(fieldIndex + field.length + 2, arrayStart).trim() != ":") {
            return ""
        }

        val firstQuote =
            text.indexOf(
                '"',
                arrayStart
            )

        // Only whitespace may sit between the bracket and the first quote, so [null,"a"] or
        // [1,"a"] give an empty result.
        if (firstQuote == -1 || text.substring(arrayStart + 1, firstQuote).isNotBlank()) {
            return ""
        }

        return leerCadenaJson(
            text = text,
            startQuote = firstQuote
        )
    }

    /**
     * Reads the JSON string that starts at the given opening quote, tracking backslash escapes so
     * an escaped quote does not end it. The quoted text is decoded by parsing it as a one-element
     * JSONArray, so a\/b.jpg yields a/b.jpg. If that fails, the undecoded inner text is returned,
     * and an unterminated string gives an empty result.
     */
    private fun leerCadenaJson(
        text: String,
        startQuote: Int
    ): String {
        var index =
            startQuote + 1

        val rawStart =
            index

        var escaped =
            false

        while (index < text.length) {
            val char =
                text[index]

            when {
                // The character after a backslash is skipped, whatever it is.
                escaped -> {
                    escaped = false
                }

                char == '\\' -> {
                    escaped = true
                }

                char == '"' -> {
                    val raw =
                        text.substring(
                            startQuote,
                            index + 1
                        )

                    return try {
                        JSONArray(
                            "[$raw]"
                        ).optString(
                            0
                        )
                    } catch (_: Exception) {
                        text.substring(
                            rawStart,
                            index
                        )
                    }
                }
            }

            index++
        }

        return ""
    }


    /**
     * Parses a list response as a JSON array. If strict parsing fails, each balanced top-level
     * object in the text is parsed on its own and kept when valid, so one truncated or broken
     * entry does not lose the rest. If none survive, IllegalArgumentException is thrown for the
     * caller's catch.
     */
    private fun convertirRespuestaEnArray(
        response: String,
        tipo: String
    ): JSONArray {
        val cleanResponse =
            response
                .trim()
                .removePrefix(
                    "\uFEFF"
                )

        return try {
            JSONArray(
                cleanResponse
            )
        } catch (_: Exception) {
            Log.w(
                TAG,
                "JSON imperfecto en $tipo"
            )

            val recovered =
                JSONArray()

            extraerObjetosJson(
                cleanResponse
            ).forEach { objectText ->
                try {
                    recovered.put(
                        JSONObject(
                            objectText
                        )
                    )
                } catch (_: Exception) {
                }
            }

            if (recovered.length() == 0) {
                throw IllegalArgumentException(
                    "No hay datos válidos"
                )
            }

            recovered
        }
    }

    /**
     * Splits the text into top-level brace-delimited substrings by counting brace depth, ignoring
     * braces inside quoted strings. For [{"a":1},{"b":"}"},{"c": only the first two are returned,
     * because the third never closes.
     */
    private fun extraerObjetosJson(
        text: String
    ): List<String> {
        val objects =
            ArrayList<String>()

        var depth = 0
        var startIndex = -1
        var insideString = false
        var escaped = false

        text.forEachIndexed { index, char ->
            when {
                // Inside a string only escapes and the closing quote matter; braces there are
                // plain text.
                insideString -> {
                    when {
                        escaped -> {
                            escaped = false
                        }

                        char == '\\' -> {
                            escaped = true
                        }

                        char == '"' -> {
                            insideString = false
                        }
                    }
                }

                char == '"' -> {
                    insideString = true
                }

                char == '{' -> {
                    if (depth == 0) {
                        startIndex = index
                    }

                    depth++
                }

                // A stray closing brace at depth 0 is ignored, which keeps depth from going
                // negative.
                char == '}' && depth > 0 -> {
                    depth--

                    if (
                        depth == 0 &&
                        startIndex >= 0
                    ) {
                        objects.add(
                            text.substring(
                                startIndex,
                                index + 1
                            )
                        )

                        startIndex = -1
                    }
                }
            }
        }

        return objects
    }

    /**
     * Climbs from the focused view through its ancestors until one's parent is the given
     * RecyclerView, then returns that child's adapter position, so a view nested inside a card
     * still maps to the card. Returns NO_POSITION when focus is null or outside the list.
     */
    private fun encontrarPosicionRecycler(
        focused: View?,
        recycler: RecyclerView
    ): Int {
        var current =
            focused
                ?: return RecyclerView.NO_POSITION

        while (
            current.parent is View
        ) {
            val parent =
                current.parent as View

            if (parent === recycler) {
                return recycler
                    .getChildAdapterPosition(
                        current
                    )
            }

            current = parent
        }

        return RecyclerView.NO_POSITION
    }

    /**
     * Shows the status line; ocultarEstado removes it from the layout with GONE.
     */
    private fun mostrarEstado(
        message: String
    ) {
        txtStatus.text = message
        txtStatus.visibility =
            View.VISIBLE
    }

    private fun ocultarEstado() {
        txtStatus.visibility =
            View.GONE
    }

    /**
     * Converts dp with the screen density and truncates; for example, 16 dp at density 2.625 is 42
     * px.
     */
    private fun dpToPx(
        dp: Int
    ): Int {
        return (
                dp *
                        resources.displayMetrics.density
                ).toInt()
    }
}
