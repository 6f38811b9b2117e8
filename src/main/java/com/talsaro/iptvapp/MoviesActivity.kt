/*
 * Shows a TV-style movie catalog with a category list and a five-column poster grid, driven by the
 * D-pad. Two local categories, "Continuar viendo" from PlaybackProgressManager and "Mi lista" from
 * FavoritesManager, sit ahead of the categories fetched through XtreamClient. Focusing a category
 * schedules a delayed preview load, while clicking one loads it and moves focus to the posters;
 * each load bumps cargaPeliculasVersion so a late reply for an earlier category is dropped.
 * Selecting a poster fetches its info, parses it tolerantly (scanning raw text when the JSON is
 * malformed), preloads the backdrop with Coil and starts MovieDetailActivity with the details as
 * extras. selectedCategoryPosition and focusedMoviePosition are the shared state that the focus
 * helpers, the resume refresh and instance-state saving all read and write.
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
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import org.json.JSONArray
import org.json.JSONObject

class MoviesActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IPTV_MOVIES"
        /**
         * Ids of the two local categories, always inserted at indexes 0 and 1 of categories;
         * matching a category's id against them decides whether content comes from a local manager
         * or from XtreamClient.
         */
        private const val CONTINUE_CATEGORY_ID = "__raza_continue_movies__"

        private const val FAVORITES_CATEGORY_ID = "__raza_favorites_movies__"

        /**
         * Columns in the poster grid; dispatchKeyEvent also uses it to treat adapter positions 0
         * until 5 as the first row.
         */
        private const val SPAN_COUNT = 5

        /**
         * Bundle keys under which onSaveInstanceState stores the selected category index and the
         * focused poster index.
         */
        private const val STATE_CATEGORY = "movies_category_position"
        private const val STATE_MOVIE = "movies_movie_position"
    }

    /**
     * Detail fields collected from the movie info response and passed as extras to the detail
     * screen; an empty string means the value was not found.
     */
    private data class MovieDetails(
        val plot: String,
        val genre: String,
        val rating: String,
        val year: String,
        val duration: String,
        val backdrop: String,
        val extension: String
    )

    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerMovies: RecyclerView
    private lateinit var txtStatus: TextView
    private lateinit var txtCurrentCategory: TextView
    private lateinit var txtFocusedMovieName: TextView
    private lateinit var txtMovieCount: TextView
    private lateinit var searchButton: TextView
    private lateinit var removeFavoriteButton: TextView

    /**
     * categories holds the two local entries followed by the server categories; movies is the list
     * handed to MoviePosterAdapter, and every position clamp and count text reads it.
     */
    private val categories = ArrayList<MovieCategory>()
    private val movies = ArrayList<Movie>()
    private lateinit var categoryAdapter: MovieCategoryAdapter
    private lateinit var movieAdapter: MoviePosterAdapter

    /**
     * Main-thread handler for the delayed category preview; the pending Runnable is kept so a
     * newer focus or onDestroy can remove it.
     */
    private val categoryHoverHandler = Handler(Looper.getMainLooper())
    private var categoryHoverRunnable: Runnable? = null

    /**
     * Index into categories of the current category and index into movies of the last focused
     * poster; both are clamped before use because the lists can shrink between loads.
     */
    private var selectedCategoryPosition = 0
    private var focusedMoviePosition = 0

    /**
     * abriendoPelicula blocks a second detail request while one is in flight, regresandoDeDetalle
     * tells onResume that the screen is returning from the detail activity, and
     * dialogoFavoritoAbierto keeps a second confirmation dialog from opening.
     */
    private var abriendoPelicula = false
    private var regresandoDeDetalle = false
    private var dialogoFavoritoAbierto = false
    // Incremented on every list change so stale network responses are ignored
    private var cargaPeliculasVersion = 0
    private var deleteMode = false
    /**
     * Default 2 points at the first server category, since indexes 0 and 1 are taken by the local
     * categories.
     */
    private var restoredCategoryPosition = 2
    private var restoredMoviePosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        // A missing key and a null Bundle both fall back to 2 and 0, so a fresh start opens the
        // first server category at its first poster.
        restoredCategoryPosition = savedInstanceState?.getInt(STATE_CATEGORY, 2) ?: 2
        restoredMoviePosition = savedInstanceState?.getInt(STATE_MOVIE, 0) ?: 0

        selectedCategoryPosition = restoredCategoryPosition
        focusedMoviePosition = restoredMoviePosition

        recyclerCategories = findViewById(R.id.recyclerCategories)
        recyclerMovies = findViewById(R.id.recyclerMovies)
        txtStatus = findViewById(R.id.txtMoviesStatus)
        txtCurrentCategory = findViewById(R.id.txtCurrentCategory)
        txtFocusedMovieName = findViewById(R.id.txtFocusedMovieName)
        txtMovieCount = findViewById(R.id.txtMovieCount)
        searchButton = findViewById(R.id.btnSearchMovies)
        removeFavoriteButton = findViewById(R.id.btnRemoveFavoriteMovie)

        recyclerCategories.layoutManager = LinearLayoutManager(this)
        recyclerCategories.itemAnimator = null

        recyclerMovies.layoutManager = GridLayoutManager(this, SPAN_COUNT)
        recyclerMovies.itemAnimator = null
        recyclerMovies.setItemViewCacheSize(20)

        // The poster adapter must exist before cargarCategorias runs, because the category reply
        // ends in a load that calls movieAdapter.actualizar.
        configurarMovieAdapter()
        configurarBotonBuscar()
        configurarBotonQuitarFavorito()
        configurarBotonAtras()
        cargarCategorias()
    }

    private fun configurarBotonBuscar() {

        searchButton.setOnClickListener {
            abrirBuscador()
        }

        // Only ACTION_DOWN is handled, so each press acts once. Down goes to the remembered
        // poster, or to the selected category when the grid is empty; left goes to the remove
        // button only while it is shown.
        searchButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (movies.isNotEmpty()) {
                        enfocarPelicula(focusedMoviePosition)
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

    private fun abrirBuscador() {

        // Leaves delete mode without moving focus, since the search activity is about to take
        // over.
        cancelarModoEliminacion(enfocarPoster = false)

        val intent = Intent(
            this,
            CatalogSearchActivity::class.java
        )

        intent.putExtra(
            "CATALOG_SEARCH_TYPE",
            "movies"
        )

        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private fun configurarBotonQuitarFavorito() {
        removeFavoriteButton.setOnClickListener {
            // Ignored outside Mi lista or when there are no posters; otherwise the button toggles
            // delete mode on and off.
            if (!estaEnMiLista() || movies.isEmpty()) return@setOnClickListener

            if (deleteMode) {
                cancelarModoEliminacion(enfocarPoster = true)
            } else {
                entrarModoEliminacion()
            }
        }

        // Each focus change first cancels the running animation, so quick focus changes don't
        // leave the button half-scaled. Gaining focus grows it to 1.05 and lifts it 10dp over 120
        // ms; losing focus returns it over 100 ms.
        removeFavoriteButton.setOnFocusChangeListener { view, hasFocus ->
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

        // D-pad moves from the remove button: up and right go to search, down goes to the
        // remembered poster (or the category list when the grid is empty), and left goes to the
        // selected category.
        removeFavoriteButton.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    searchButton.requestFocus()
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (movies.isNotEmpty()) {
                        enfocarPelicula(focusedMoviePosition)
                    } else {
                        enfocarCategoriaSeleccionada()
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    enfocarCategoriaSeleccionada()
                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    searchButton.requestFocus()
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Enters delete mode only in a non-empty Mi lista, replaces the count line with the
     * instruction, and moves focus back to the posters after the current layout pass.
     */
    private fun entrarModoEliminacion() {
        if (!estaEnMiLista() || movies.isEmpty()) return

        deleteMode = true
        removeFavoriteButton.text = "CANCELAR"
        txtMovieCount.text = "Selecciona la película que quieras quitar"

        recyclerMovies.post {
            enfocarPelicula(focusedMoviePosition)
        }
    }

    private fun cancelarModoEliminacion(enfocarPoster: Boolean) {
        // Does nothing when delete mode is off, so callers can invoke it unconditionally;
        // otherwise it restores the button label and the title count.
        if (!deleteMode) return

        deleteMode = false
        removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"
        actualizarTextoFavoritos()

        if (enfocarPoster && movies.isNotEmpty()) {
            recyclerMovies.post {
                enfocarPelicula(focusedMoviePosition)
            }
        }
    }

    private fun confirmarQuitarPelicula(movie: Movie, position: Int) {
        // A repeated click while a dialog is showing is ignored; the dismiss listener clears the
        // flag.
        if (dialogoFavoritoAbierto) return

        dialogoFavoritoAbierto = true

        val dialog = AlertDialog.Builder(this)
            .setTitle("Quitar de Mi lista")
            .setMessage("¿Seguro que quieres quitar “${movie.name}” de Mi lista?")
            .setNegativeButton("NO") { di, _ ->
                di.dismiss()
            }
            .setPositiveButton("SÍ, QUITAR") { _, _ ->
                eliminarPeliculaFavorita(movie, position)
            }
            .create()

        // When the dialog closes with delete mode still on, as after NO, focus returns to the
        // poster after 80 ms. After SÍ, eliminarPeliculaFavorita has already turned delete mode
        // off, so this refocus is skipped and mostrarFavoritos handles focus.
        dialog.setOnDismissListener {
            dialogoFavoritoAbierto = false

            if (deleteMode && movies.isNotEmpty()) {
                recyclerMovies.postDelayed(
                    {
                        enfocarPelicula(focusedMoviePosition)
                    },
                    80
                )
            }
        }

        dialog.show()
    }

    private fun eliminarPeliculaFavorita(movie: Movie, oldPosition: Int) {
        // Removes the movie, leaves delete mode and reloads Mi lista from FavoritesManager.
        FavoritesManager.removeMovie(this, movie.id)

        deleteMode = false
        removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"

        val favoritos = FavoritesManager.getMovies(this)

        // Keeps focus near the removed poster. Removing index 4 of five favorites leaves lastIndex
        // 3, so focus lands on 3; removing index 1 keeps 1, which is now the next movie. An
        // emptied list gives 0 and no poster focus.
        val nuevaPosicion = if (favoritos.isEmpty()) {
            0
        } else {
            oldPosition.coerceAtMost(favoritos.lastIndex)
        }

        focusedMoviePosition = nuevaPosicion
        mostrarFavoritos(
            focusMoviesAfterLoad = favoritos.isNotEmpty(),
            moviePositionToRestore = nuevaPosicion
        )
    }

    private fun configurarBotonAtras() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // In delete mode, Back only cancels it and refocuses the poster. Otherwise the
                // callback disables itself and re-dispatches, so the next handler in the
                // dispatcher, or the default behaviour, processes this press.
                override fun handleOnBackPressed() {
                    if (deleteMode) {
                        cancelarModoEliminacion(enfocarPoster = true)
                        return
                    }

                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        )
    }

    /**
     * Intercepts only D-pad up key-downs; every other event goes to the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val focused = currentFocus

            if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                val moviePosition = encontrarPosicionRecycler(focused, recyclerMovies)

                // Up from the first row of posters leaves the grid for the top buttons
                if (moviePosition in 0 until SPAN_COUNT) {
                    // Prefers the remove button when Mi lista is showing it, and uses the search
                    // button otherwise.
                    if (estaEnMiLista() && removeFavoriteButton.visibility == View.VISIBLE) {
                        removeFavoriteButton.requestFocus()
                    } else {
                        searchButton.requestFocus()
                    }

                    return true
                }

                // Up from the first category also goes to the search button; other up presses fall
                // through to the default handling.
                if (encontrarPosicionRecycler(currentFocus, recyclerCategories) == 0) {
                    searchButton.requestFocus()
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Shows the focused movie's name with a bullet prefix; an out-of-range position clears the
     * label instead of throwing, because of getOrNull.
     */
    private fun actualizarNombrePeliculaEnFoco(position: Int) {
        val movie = movies.getOrNull(position)

        txtFocusedMovieName.text = if (movie != null) {
            "• ${movie.name}"
        } else {
            ""
        }
    }

    private fun limpiarNombrePeliculaEnFoco() {
        txtFocusedMovieName.text = ""
    }

    private fun configurarMovieAdapter() {
        // Clicks and focus both record focusedMoviePosition so focus can return to the same
        // poster. A click opens the removal dialog in Mi lista's delete mode and the detail flow
        // otherwise; moving left remembers the position and focuses the selected category.
        movieAdapter = MoviePosterAdapter(
            movies,
            spanCount = SPAN_COUNT,
            onMovieClick = { movie, position ->
                focusedMoviePosition = position

                if (deleteMode && estaEnMiLista()) {
                    confirmarQuitarPelicula(movie, position)
                } else {
                    prepararDetallePelicula(movie)
                }
            },
            onMovieFocused = { position ->
                focusedMoviePosition = position

                actualizarNombrePeliculaEnFoco(position)
            },
            onMoveLeft = { position ->
                focusedMoviePosition = position
                enfocarCategoriaSeleccionada()
            }
        )

        recyclerMovies.adapter = movieAdapter
    }

    /**
     * Fetches the server's movie categories, builds the list with the two local categories in
     * front, then opens the restored category at the restored poster.
     */
    private fun cargarCategorias() {
        mostrarEstado("Cargando categorías...")

        txtCurrentCategory.text = "Películas"
        txtMovieCount.text = ""

        XtreamClient.obtenerCategoriasPeliculas(
            onSuccess = { response ->
                try {
                    val jsonArray = convertirRespuestaEnArray(response, "categorías")

                    val loadedCategories = ArrayList<MovieCategory>()

                    // Entries that are not objects, or that lack an id or name, are skipped
                    // instead of failing the whole list.
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.optJSONObject(i) ?: continue

                        val id = obj.optString("category_id")
                        val name = obj.optString("category_name")

                        if (id.isNotBlank() && name.isNotBlank()) {
                            loadedCategories.add(MovieCategory(id, name))
                        }
                    }

                    runOnUiThread {
                        // The reply can arrive while the activity is closing, and then nothing is
                        // touched.
                        if (isFinishing || isDestroyed) return@runOnUiThread

                        categories.clear()
                        categories.add(
                            MovieCategory(
                                CONTINUE_CATEGORY_ID,
                                "▶ Continuar viendo"
                            )
                        )
                        categories.add(
                            MovieCategory(
                                FAVORITES_CATEGORY_ID,
                                "★ Mi lista"
                            )
                        )
                        categories.addAll(loadedCategories)

                        // Clamped because the server list may be shorter than when state was
                        // saved. If it returns no categories, categories has two entries and a
                        // restored 2 becomes 1, which opens Mi lista.
                        selectedCategoryPosition =
                            restoredCategoryPosition.coerceIn(0, categories.lastIndex)

                        configurarCategoryAdapter()
                        categoryAdapter.seleccionar(selectedCategoryPosition)

                        recyclerCategories.scrollToPosition(selectedCategoryPosition)
                        abrirCategoriaSeleccionada(restoredMoviePosition)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error categorías", e)
                    runOnUiThread {
                        mostrarEstado("No se pudieron cargar las categorías")
                    }
                }
            },
            onError = { error ->
                Log.e(TAG, "Error cargando categorías: $error")
                runOnUiThread {
                    mostrarEstado("Error al cargar las categorías")
                }
            }
        )
    }

    private fun configurarCategoryAdapter() {
        // A click cancels any pending preview, leaves delete mode, resets to the first poster and
        // loads the category with poster focus. Focus only schedules a preview, and moving right
        // returns to the remembered poster.
        categoryAdapter = MovieCategoryAdapter(
            categories,
            onCategoryClick = { category, position ->
                cancelarVistaPreviaCategoria()

                deleteMode = false
                removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"

                selectedCategoryPosition = position
                focusedMoviePosition = 0
                limpiarNombrePeliculaEnFoco()

                when (category.id) {
                    CONTINUE_CATEGORY_ID -> mostrarContinuarViendo(
                        focusMoviesAfterLoad = true,
                        moviePositionToRestore = 0
                    )
                    FAVORITES_CATEGORY_ID -> mostrarFavoritos(
                        focusMoviesAfterLoad = true,
                        moviePositionToRestore = 0
                    )

                    else -> cargarPeliculas(
                        category = category,
                        focusMoviesAfterLoad = true,
                        moviePositionToRestore = 0
                    )
                }
            },
            onCategoryFocused = { category, position ->
                programarVistaPreviaCategoria(category, position)
            },
            onMoveRight = {
                enfocarPelicula(focusedMoviePosition)
            }
        )

        recyclerCategories.adapter = categoryAdapter
    }

    // Loads the hovered category after a short delay so fast scrolling doesn't trigger every load
    private fun programarVistaPreviaCategoria(
        category: MovieCategory,
        position: Int
    ) {
        // The selection changes at once, so estaEnMiLista and the saved state follow the focused
        // category even before its content loads.
        selectedCategoryPosition = position
        focusedMoviePosition = 0
        limpiarNombrePeliculaEnFoco()

        // Only the newest hovered category stays scheduled, because the earlier pending Runnable
        // is removed.
        cancelarVistaPreviaCategoria()

        categoryHoverRunnable = Runnable {
            // Runs 140 ms later and may outlive the activity, hence the check; it loads without
            // taking focus away from the category list.
            if (isFinishing || isDestroyed) return@Runnable

            deleteMode = false
            removeFavoriteButton.text = "✕   QUITAR DE MI LISTA"

            when (category.id) {
                CONTINUE_CATEGORY_ID -> mostrarContinuarViendo(
                    focusMoviesAfterLoad = false,
                    moviePositionToRestore = 0
                )
                FAVORITES_CATEGORY_ID -> mostrarFavoritos(
                    focusMoviesAfterLoad = false,
                    moviePositionToRestore = 0
                )

                else -> cargarPeliculas(
                    category = category,
                    focusMoviesAfterLoad = false,
                    moviePositionToRestore = 0
                )
            }
        }

        categoryHoverHandler.postDelayed(
            categoryHoverRunnable!!,
            140
        )
    }

    private fun cancelarVistaPreviaCategoria() {
        categoryHoverRunnable?.let {
            categoryHoverHandler.removeCallbacks(it)
        }

        categoryHoverRunnable = null
    }

    /**
     * Used at startup to open the restored category, passing the restored poster index through to
     * the loader, which clamps it.
     */
    private fun abrirCategoriaSeleccionada(moviePosition: Int) {
        if (categories.isEmpty()) return

        val category =
            categories[selectedCategoryPosition.coerceIn(0, categories.lastIndex)]

        when (category.id) {
            CONTINUE_CATEGORY_ID -> {
                mostrarContinuarViendo(
                    focusMoviesAfterLoad = true,
                    moviePositionToRestore = moviePosition
                )
            }

            FAVORITES_CATEGORY_ID -> {
                mostrarFavoritos(
                    focusMoviesAfterLoad = true,
                    moviePositionToRestore = moviePosition
                )
            }

            else -> {
                cargarPeliculas(
                    category = category,
                    focusMoviesAfterLoad = true,
                    moviePositionToRestore = moviePosition
                )
            }
        }
    }

    /**
     * Rebuilds the grid from PlaybackProgressManager without a network call. Bumping
     * cargaPeliculasVersion makes any server load still in flight discard its reply, so that reply
     * can't overwrite this list.
     */
    private fun mostrarContinuarViendo(
        focusMoviesAfterLoad: Boolean,
        moviePositionToRestore: Int
    ) {
        limpiarNombrePeliculaEnFoco()

        cargaPeliculasVersion++

        deleteMode = false
        // The remove button belongs only to Mi lista.
        removeFavoriteButton.visibility = View.GONE

        // Keeps only entries typed "movie", newest updatedAt first; a blank name becomes
        // "Película".
        val continuar = PlaybackProgressManager
            .getContinueWatching(this)
            .filter { it.type == "movie" }
            .sortedByDescending { it.updatedAt }
            .map { item ->
                Movie(
                    id = item.contentId,
                    name = item.contentName.ifBlank { "Película" },
                    poster = item.poster,
                    extension = item.movieExtension
                )
            }

        movieAdapter.actualizar(continuar)

        txtCurrentCategory.text = "Continuar viendo"
        txtMovieCount.text = when {
            continuar.isEmpty() -> ""
            continuar.size == 1 -> "1 película pendiente"
            else -> "${continuar.size} películas pendientes"
        }

        // An empty list shows a status message and sends focus back to the category list after
        // layout.
        if (continuar.isEmpty()) {
            focusedMoviePosition = 0
            mostrarEstado("No tienes películas pendientes")

            recyclerCategories.post {
                enfocarCategoriaSeleccionada()
            }

            return
        }

        ocultarEstado()

        // Clamps the restored index, so restoring 7 into a three-item list focuses index 2.
        focusedMoviePosition = moviePositionToRestore.coerceIn(
            0,
            continuar.lastIndex
        )

        if (focusMoviesAfterLoad) {
            recyclerMovies.post {
                enfocarPelicula(focusedMoviePosition)
            }
        }
    }

    /**
     * Follows the same pattern as mostrarContinuarViendo with FavoritesManager as the source; the
     * remove button is visible only when there is at least one favorite.
     */
    private fun mostrarFavoritos(
        focusMoviesAfterLoad: Boolean,
        moviePositionToRestore: Int
    ) {
        limpiarNombrePeliculaEnFoco()

        cargaPeliculasVersion++

        val favoritos = FavoritesManager.getMovies(this)

        movieAdapter.actualizar(favoritos)

        txtCurrentCategory.text = "Mi lista"

        removeFavoriteButton.visibility =
            if (favoritos.isEmpty()) View.GONE else View.VISIBLE

        // Runs after actualizar because it counts movies, and it returns early unless Mi lista is
        // the selected category.
        actualizarTextoFavoritos()

        if (favoritos.isEmpty()) {
            // An emptied list also leaves delete mode, since nothing is left to remove.
            deleteMode = false
            focusedMoviePosition = 0

            mostrarEstado("Tu lista está vacía")

            recyclerCategories.post {
                enfocarCategoriaSeleccionada()
            }

            return
        }

        ocultarEstado()

        focusedMoviePosition = moviePositionToRestore.coerceIn(
            0,
            favoritos.lastIndex
        )

        if (focusMoviesAfterLoad) {
            recyclerMovies.post {
                enfocarPelicula(focusedMoviePosition)
            }
        }
    }

    /**
     * Writes the title count only while Mi lista is selected, so other categories keep their own
     * count text.
     */
    private fun actualizarTextoFavoritos() {
        if (!estaEnMiLista()) return

        txtMovieCount.text = when {
            movies.isEmpty() -> ""
            movies.size == 1 -> "1 título"
            else -> "${movies.size} títulos"
        }
    }

    /**
     * Both checks use getOrNull, so an out-of-range or not-yet-loaded selection counts as neither
     * category.
     */
    private fun estaEnMiLista(): Boolean {
        val category = categories.getOrNull(selectedCategoryPosition)
        return category?.id == FAVORITES_CATEGORY_ID
    }

    private fun estaEnContinuarViendo(): Boolean {
        val category = categories.getOrNull(selectedCategoryPosition)
        return category?.id == CONTINUE_CATEGORY_ID
    }

    /**
     * Loads one server category. The version captured here is compared when the reply arrives; any
     * later load or local category view increments the counter, so a slow reply for a category the
     * user has left is dropped.
     */
    private fun cargarPeliculas(
        category: MovieCategory,
        focusMoviesAfterLoad: Boolean,
        moviePositionToRestore: Int
    ) {
        limpiarNombrePeliculaEnFoco()

        removeFavoriteButton.visibility = View.GONE
        deleteMode = false

        val version = ++cargaPeliculasVersion

        txtCurrentCategory.text = category.name
        txtMovieCount.text = "Cargando…"
        mostrarEstado("Cargando ${category.name}...")

        // Clears the grid right away, so posters from the previous category don't show under the
        // new title while loading.
        movieAdapter.actualizar(emptyList())

        XtreamClient.obtenerPeliculas(
            categoryId = category.id,
            onSuccess = { response ->
                try {
                    val jsonArray = convertirRespuestaEnArray(response, "películas")

                    val loadedMovies = ArrayList<Movie>()

                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.optJSONObject(i) ?: continue

                        val id = obj.optString("stream_id")
                        val name = obj.optString("name")

                        // Drops items missing stream_id or name; poster and extension may be
                        // empty.
                        if (id.isBlank() || name.isBlank()) continue

                        loadedMovies.add(
                            Movie(
                                id = id,
                                name = name,
                                poster = obj.optString("stream_icon"),
                                extension = obj.optString("container_extension")
                            )
                        )
                    }

                    runOnUiThread {
                        // Drops the result when it is stale or the activity is going away.
                        if (
                            version != cargaPeliculasVersion ||
                            isFinishing ||
                            isDestroyed
                        ) {
                            return@runOnUiThread
                        }

                        movieAdapter.actualizar(loadedMovies)
                        CatalogSearchRepository.mergeMovies(loadedMovies)

                        txtCurrentCategory.text = category.name
                        // An empty category shows "0 títulos" followed by the status message
                        // below.
                        txtMovieCount.text = if (loadedMovies.size == 1) {
                            "1 título"
                        } else {
                            "${loadedMovies.size} títulos"
                        }

                        if (loadedMovies.isEmpty()) {
                            mostrarEstado("No hay películas en ${category.name}")
                            return@runOnUiThread
                        }

                        ocultarEstado()

                        // Uses the same clamp as the local lists. Focus moves to the posters only
                        // when the load came from a click or from startup, not from a hover
                        // preview.
                        focusedMoviePosition = moviePositionToRestore.coerceIn(
                            0,
                            loadedMovies.lastIndex
                        )

                        if (focusMoviesAfterLoad) {
                            recyclerMovies.post {
                                enfocarPelicula(focusedMoviePosition)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error películas", e)

                    runOnUiThread {
                        // Errors also check the version, so a failure from an abandoned load
                        // doesn't replace the current category's status.
                        if (version == cargaPeliculasVersion) {
                            txtMovieCount.text = ""
                            mostrarEstado("No se pudieron cargar las películas")
                        }
                    }
                }
            },
            onError = { error ->
                Log.e(TAG, "Error cargando películas: $error")

                runOnUiThread {
                    if (version == cargaPeliculasVersion) {
                        txtMovieCount.text = ""
                        mostrarEstado("Error al cargar las películas")
                    }
                }
            }
        )
    }

    /**
     * Central helper for focusing a poster. An empty grid redirects focus to the categories;
     * otherwise the index is clamped and stored, its row is scrolled to 12dp from the top, and
     * focus is requested once the holder exists.
     */
    private fun enfocarPelicula(position: Int) {
        if (movies.isEmpty()) {
            enfocarCategoriaSeleccionada()
            return
        }

        val safePosition = position.coerceIn(0, movies.lastIndex)
        focusedMoviePosition = safePosition

        val layoutManager =
            recyclerMovies.layoutManager as? GridLayoutManager ?: return

        layoutManager.scrollToPositionWithOffset(safePosition, dpToPx(12))

        recyclerMovies.post {
            val holder =
                recyclerMovies.findViewHolderForAdapterPosition(safePosition)

            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                // The view may not be laid out yet; retry once shortly after
                recyclerMovies.postDelayed(
                    {
                        recyclerMovies
                            .findViewHolderForAdapterPosition(safePosition)
                            ?.itemView
                            ?.requestFocus()
                    },
                    80
                )
            }
        }
    }

    /**
     * Scrolls the selected category to 8dp from the top and focuses it after layout; it does
     * nothing when no categories are loaded.
     */
    private fun enfocarCategoriaSeleccionada() {
        if (categories.isEmpty()) return

        val safePosition =
            selectedCategoryPosition.coerceIn(0, categories.lastIndex)

        val layoutManager =
            recyclerCategories.layoutManager as? LinearLayoutManager ?: return

        layoutManager.scrollToPositionWithOffset(safePosition, dpToPx(8))

        recyclerCategories.post {
            recyclerCategories
                .findViewHolderForAdapterPosition(safePosition)
                ?.itemView
                ?.requestFocus()
        }
    }

    /**
     * Fetches movie info before opening the detail screen; abriendoPelicula makes repeat clicks do
     * nothing until abrirDetalle or onResume clears it.
     */
    private fun prepararDetallePelicula(movie: Movie) {
        if (abriendoPelicula) return

        abriendoPelicula = true

        mostrarEstado("Abriendo ${movie.name}...")

        XtreamClient.obtenerInfoPelicula(
            movieId = movie.id,
            onSuccess = { response ->
                val details = try {
                    extraerDetallesPelicula(response, movie)
                } catch (e: Exception) {
                    Log.e(TAG, "Error detalle", e)

                    MovieDetails(
                        plot = "Sin sinopsis disponible",
                        genre = "",
                        rating = "",
                        year = "",
                        duration = "",
                        backdrop = "",
                        extension = movie.extension
                    )
                }

                runOnUiThread {
                    precargarBackdropYAbrir(movie, details)
                }
            },

            onError = {
                runOnUiThread {
                    abrirDetalle(
                        movie,
                        MovieDetails(
                            plot = "Sin sinopsis disponible",
                            genre = "",
                            rating = "",
                            year = "",
                            duration = "",
                            backdrop = "",
                            extension = movie.extension
                        )
                    )
                }
            }
        )
    }

    /**
     * Fields come from the info object when the response parses as JSON, and from a raw text scan
     * otherwise.
     */
    private fun extraerDetallesPelicula(
        response: String,
        movie: Movie
    ): MovieDetails {
        // Removes surrounding whitespace and a leading byte-order mark, either of which would make
        // JSONObject fail.
        val clean = response.trim().removePrefix("\uFEFF")

        // root is null for malformed text, and obtenerCampo then relies entirely on
        // extraerValorJson over the cleaned string.
        val root = try {
            JSONObject(clean)
        } catch (_: Exception) {
            null
        }

        val info = root?.optJSONObject("info")
        val data = root?.optJSONObject("movie_data")

        val plot = obtenerCampo(
            info,
            clean,
            "plot",
            "Sin sinopsis disponible"
        )

        val genre = obtenerCampo(
            info,
            clean,
            "genre",
            ""
        )

        val rating = obtenerCampo(
            info,
            clean,
            "rating",
            ""
        )

        val duration = obtenerCampo(
            info,
            clean,
            "duration",
            ""
        )

        var year = obtenerCampo(
            info,
            clean,
            "year",
            ""
        )

        // Fall back to the year part of the release date
        if (year.isBlank()) {
            // Tries three release-date keys in order and keeps the first four characters:
            // "2019-05-01" gives "2019", while a value shorter than four characters gives "".
            year = listOf(
                "releasedate",
                "release_date",
                "releaseDate"
            )
                .map { obtenerCampo(info, clean, it, "") }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()
                .let { if (it.length >= 4) it.take(4) else "" }
        }

        // Takes backdrop_path from the info object, else the first string of a backdrop_path array
        // found in the text.
        val backdrop =
            obtenerBackdrop(info).ifBlank {
                extraerPrimerElementoArray(
                    clean,
                    "backdrop_path"
                )
            }

        // Extension preference: movie_data.container_extension first, then that key anywhere in
        // the text, then the extension from the list entry.
        val extension =
            data?.optString("container_extension").orEmpty()
                .ifBlank {
                    extraerValorJson(
                        clean,
                        "container_extension"
                    )
                }.ifBlank { movie.extension }

        return MovieDetails(
            plot = plot,
            genre = genre,
            rating = rating,
            year = year,
            duration = duration,
            backdrop = backdrop,
            extension = extension
        )
    }

    // Loads the backdrop into the image cache before opening the detail screen
    private fun precargarBackdropYAbrir(
        movie: Movie,
        details: MovieDetails
    ) {
        // Without a backdrop there is nothing to preload.
        if (details.backdrop.isBlank()) {
            abrirDetalle(movie, details)
            return
        }

        val target = object : ImageRequest.Listener {
            override fun onStart(request: ImageRequest) = Unit

            // If the image fails to load, the detail screen still opens, just without a cached
            // backdrop.
            override fun onError(
                request: ImageRequest,
                result: ErrorResult
            ) {
                runOnUiThread {
                    abrirDetalle(movie, details)
                }
            }

            override fun onCancel(request: ImageRequest) = Unit

            override fun onSuccess(
                request: ImageRequest,
                result: SuccessResult
            ) {
                runOnUiThread {
                    abrirDetalle(movie, details)
                }
            }
        }

        val request =
            ImageRequest.Builder(this)
                .data(details.backdrop)
                .listener(target)
                .build()

        // Enqueued on Coil's shared image loader; the listener callbacks hop to the UI thread
        // before starting the activity.
        Coil.imageLoader(this).enqueue(request)
    }

    private fun abrirDetalle(
        movie: Movie,
        details: MovieDetails
    ) {
        // The busy flag is reset even when nothing is started.
        if (isFinishing || isDestroyed) {
            abriendoPelicula = false
            return
        }

        val intent =
            Intent(this, MovieDetailActivity::class.java)

        // The extension comes from details, which may differ from the list entry's own extension.
        intent.putExtra("MOVIE_ID", movie.id)
        intent.putExtra("MOVIE_NAME", movie.name)
        intent.putExtra("MOVIE_POSTER", movie.poster)
        intent.putExtra("MOVIE_EXTENSION", details.extension)
        intent.putExtra("MOVIE_BACKDROP", details.backdrop)
        intent.putExtra("MOVIE_PLOT", details.plot)
        intent.putExtra("MOVIE_GENRE", details.genre)
        intent.putExtra("MOVIE_RATING", details.rating)
        intent.putExtra("MOVIE_YEAR", details.year)
        intent.putExtra("MOVIE_DURATION", details.duration)

        // Tells onResume to refresh and restore focus when this screen returns.
        regresandoDeDetalle = true

        startActivity(intent)

        overridePendingTransition(0, 0)

        abriendoPelicula = false
    }

    /**
     * The refresh runs only after returning from the detail screen. Local categories are rebuilt
     * from their managers at the remembered poster; a server category is not reloaded, only
     * refocused after 120 ms.
     */
    override fun onResume() {
        super.onResume()

        if (!regresandoDeDetalle) return

        regresandoDeDetalle = false
        abriendoPelicula = false

        when {
            estaEnContinuarViendo() -> {
                mostrarContinuarViendo(
                    focusMoviesAfterLoad = true,
                    moviePositionToRestore = focusedMoviePosition
                )
            }

            estaEnMiLista() -> {
                mostrarFavoritos(
                    focusMoviesAfterLoad = true,
                    moviePositionToRestore = focusedMoviePosition
                )
            }

            else -> {
                // Clears the "Abriendo ..." status that prepararDetallePelicula left showing.
                ocultarEstado()

                recyclerMovies.postDelayed(
                    {
                        enfocarPelicula(focusedMoviePosition)
                    },
                    120
                )
            }
        }
    }

    override fun onDestroy() {
        // Removes a pending hover preview so it can't run after the activity is destroyed.
        cancelarVistaPreviaCategoria()
        super.onDestroy()
    }

    /**
     * Saves only the two indexes that onCreate reads back; the lists are fetched again and the
     * indexes are clamped at that point.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(
            STATE_CATEGORY,
            selectedCategoryPosition
        )

        outState.putInt(
            STATE_MOVIE,
            focusedMoviePosition
        )

        super.onSaveInstanceState(outState)
    }

    /**
     * Returns the info object's value for key, else the text-scan value, else fallback. Blank
     * values and the literal text null in any case count as missing, so "rating": null gives the
     * fallback.
     */
    private fun obtenerCampo(
        info: JSONObject?,
        response: String,
        key: String,
        fallback: String
    ): String {
        val jsonValue = info?.optString(key).orEmpty()

        if (
            jsonValue.isNotBlank() &&
            !jsonValue.equals("null", true)
        ) {
            return jsonValue
        }

        val regexValue =
            extraerValorJson(response, key)

        return if (
            regexValue.isNotBlank() &&
            !regexValue.equals("null", true)
        ) {
            regexValue
        } else {
            fallback
        }
    }

    private fun obtenerBackdrop(
        info: JSONObject?
    ): String {
        // An array gives its first element, so ["a.jpg","b.jpg"] gives "a.jpg"; a string is
        // returned as is, and an empty array or any other type gives "".
        val value: Any? =
            info?.opt("backdrop_path")

        return when (value) {
            is JSONArray -> {
                if (value.length() > 0) {
                    value.optString(0)
                } else {
                    ""
                }
            }

            is String -> value

            else -> ""
        }
    }

    // Reads a field's value straight from the text, for responses that aren't valid JSON
    private fun extraerValorJson(
        texto: String,
        campo: String
    ): String {
        // Finds the first occurrence of the quoted key anywhere in the text, including inside
        // nested objects.
        val token = "\"$campo\""
        val startToken =
            texto.indexOf(token)

        if (startToken == -1) return ""

        var i =
            startToken + token.length

        while (
            i < texto.length &&
            texto[i].isWhitespace()
        ) {
            i++
        }

        // After optional whitespace the key must be followed by a colon; otherwise the result is
        // "" and no later occurrence is searched.
        if (
            i >= texto.length ||
            texto[i] != ':'
        ) {
            return ""
        }

        i++

        while (
            i < texto.length &&
            texto[i].isWhitespace()
        ) {
            i++
        }

        if (i >= texto.length) {
            return ""
        }

        // Quoted values go to leerCadenaJson for unescaping.
        if (texto[i] == '"') {
            return leerCadenaJson(
                texto,
                i
            )
        }

        // Unquoted values such as numbers, true or null run to the next comma, closing brace or
        // bracket, so "rating": 7.5, gives "7.5".
        var fin = i

        while (
            fin < texto.length &&
            texto[fin] != ',' &&
            texto[fin] != '}' &&
            texto[fin] != ']'
        ) {
            fin++
        }

        return texto
            .substring(i, fin)
            .trim()
    }

    private fun extraerPrimerElementoArray(
        texto: String,
        campo: String
    ): String {
        val fieldIndex =
            texto.indexOf("\"$campo\"")

        if (fieldIndex == -1) return ""

        // This takes the first '[' after the key and the first quote after that, only where the
        // '[' opens the key's own value and the quote its first element.
        val arrayStart =
            texto.indexOf(
                '[',
                fieldIndex
            )

        // The text between the key's closing quote and '[' must trim to a colon; in
        // "backdrop_path": ["x"] that text is ": ".
        if (arrayStart == -1 || texto.substring(fieldIndex + campo.length + 2, arrayStart).trim() != ":") return ""

        val firstQuote =
            texto.indexOf(
                '"',
                arrayStart
            )

        // Only whitespace may separate '[' from the quote, so an empty array such as [] followed
        // by other fields gives "".
        if (firstQuote == -1 || texto.substring(arrayStart + 1, firstQuote).isNotBlank()) return ""

        return leerCadenaJson(
            texto,
            firstQuote
        )
    }

    // Reads the quoted string starting at inicio, unescaping it when possible
    private fun leerCadenaJson(
        texto: String,
        inicio: Int
    ): String {
        var i = inicio + 1
        // contenidoInicio is the first character inside the opening quote.
        val contenidoInicio = i

        var escapado = false

        while (i < texto.length) {
            val c = texto[i]

            // The character after a backslash is skipped, so an escaped quote doesn't end the
            // string.
            if (escapado) {
                escapado = false
            } else {
                when (c) {
                    '\\' -> {
                        escapado = true
                    }

                    '"' -> {
                        val raw =
                            texto.substring(
                                inicio,
                                i + 1
                            )

                        // Wrapping the raw quoted text in brackets lets JSONArray decode the
                        // escapes, so "a\/b.jpg" becomes a/b.jpg; if decoding fails, the raw
                        // content between the quotes is returned.
                        return try {
                            JSONArray(
                                "[$raw]"
                            ).optString(0)
                        } catch (_: Exception) {
                            texto.substring(
                                contenidoInicio,
                                i
                            )
                        }
                    }
                }
            }

            i++
        }

        // An unterminated string gives "".
        return ""
    }

    /**
     * Returns the parsed array or, for malformed text, an array of the top-level objects that
     * parse one by one. If none parse it throws, and the callers catch that and show an error
     * status.
     */
    private fun convertirRespuestaEnArray(
        response: String,
        type: String
    ): JSONArray {
        val clean =
            response
                .trim()
                .removePrefix("\uFEFF")

        return try {
            JSONArray(clean)
        } catch (_: Exception) {
            Log.w(
                TAG,
                "JSON imperfecto en $type"
            )

            // Salvage whatever complete objects can be parsed
            val result = JSONArray()

            // Each block is parsed on its own and failures are skipped, so one broken entry
            // doesn't discard the rest.
            extraerObjetosJson(clean).forEach {
                try {
                    result.put(JSONObject(it))
                } catch (_: Exception) {
                }
            }

            if (result.length() == 0) {
                throw IllegalArgumentException(
                    "No hay datos válidos"
                )
            }

            result
        }
    }

    // Splits text into top-level {...} blocks, ignoring braces inside strings
    private fun extraerObjetosJson(
        text: String
    ): List<String> {
        val lista =
            mutableListOf<String>()

        // depth counts open braces outside strings, and start marks where the current top-level
        // object began.
        var depth = 0
        var start = -1
        var inString = false
        var escaped = false

        for (i in text.indices) {
            val c = text[i]

            // Inside a string only the closing quote matters, so braces there don't change depth.
            if (inString) {
                if (escaped) {
                    escaped = false
                } else if (c == '\\') {
                    escaped = true
                } else if (c == '"') {
                    inString = false
                }

                continue
            }

            if (c == '"') {
                inString = true
                continue
            }

            // Nested objects only raise depth, so they stay inside their outer block. For
            // [{"a":{"b":1}},{"c": the result is just {"a":{"b":1}}, because the second object
            // never closes.
            if (c == '{') {
                if (depth == 0) {
                    start = i
                }

                depth++
            }

            // A stray '}' at depth 0 is ignored.
            if (
                c == '}' &&
                depth > 0
            ) {
                depth--

                if (
                    depth == 0 &&
                    start >= 0
                ) {
                    lista.add(
                        text.substring(
                            start,
                            i + 1
                        )
                    )

                    start = -1
                }
            }
        }

        return lista
    }

    // Adapter position of the recycler child that contains the focused view, or -1
    private fun encontrarPosicionRecycler(
        focused: View?,
        recycler: RecyclerView
    ): Int {
        // Walks up from the focused view until its parent is the recycler, then returns that
        // direct child's adapter position; a view outside the recycler gives -1.
        var current = focused ?: return -1
        var parent = current.parent

        while (parent is View) {
            if (parent === recycler) {
                return recycler.getChildAdapterPosition(current)
            }

            current = parent
            parent = current.parent
        }

        return -1
    }

    private fun mostrarEstado(message: String) {
        txtStatus.text = message
        txtStatus.visibility = View.VISIBLE
    }

    private fun ocultarEstado() {
        txtStatus.visibility = View.GONE
    }

    /**
     * Truncates toward zero: 10dp at density 1.5 gives 15px, and at density 1.33 gives 13px.
     */
    private fun dpToPx(dp: Int): Int {
        return (
                dp *
                        resources.displayMetrics.density
                ).toInt()
    }
}
