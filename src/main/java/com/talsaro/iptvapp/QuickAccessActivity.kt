/*
 * Shows a two-pane TV screen of live categories and channels for either the sports or the reality
 * mode. Categories come from SupabaseApi access and assignment lists checked against
 * XtreamClient's provider categories, with a keyword filter over provider categories when either
 * CMS call fails. aplicarCategorias selects one row and calls cargarCanales, which caches channel
 * lists per category id and applies a result only while a version counter still matches. Focus
 * moves between the search button, the category list and the channel grid through adapter
 * callbacks, and a delayed preview loads channels for a category that keeps focus. Playing a
 * channel seeds LivePlaybackSession before PlayerActivity starts, and onResume restores focus from
 * that session.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.Normalizer
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class QuickAccessActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IPTV_QUICK"
        private const val STATE_CATEGORY = "quick_category_position"
        private const val STATE_CHANNEL = "quick_channel_position"
        private const val MODE_REALITY = "reality"
        private const val MODE_SPORTS = "sports"
        /**
         * Delay before a focused category loads its channels, so moving quickly down the list does
         * not start a request for every row passed over.
         */
        private const val PREVIEW_DELAY_MS = 140L
        /**
         * Used for both the grid layout manager and the channel adapter, so both work with the
         * same column count.
         */
        private const val CHANNEL_SPAN_COUNT = 2
    }

    private val categories = mutableListOf<LiveCategory>()
    private val channels = mutableListOf<LiveChannel>()
    /**
     * Channel lists keyed by category id, written after each successful parse and never cleared
     * here, so a revisited category is applied at once without a new request, even if its list was
     * empty.
     */
    private val channelCache = mutableMapOf<String, List<LiveChannel>>()
    /**
     * Bound to the main looper so the preview runnable touches views on the UI thread;
     * cancelarVistaPrevia removes it from this handler.
     */
    private val previewHandler = Handler(Looper.getMainLooper())

    private lateinit var txtTitle: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtCurrentCategory: TextView
    private lateinit var txtChannelCount: TextView
    private lateinit var btnSearch: TextView
    private lateinit var recyclerCategories: RecyclerView
    private lateinit var recyclerChannels: RecyclerView
    private lateinit var categoryAdapter: QuickCategoryAdapter
    private lateinit var channelAdapter: LiveChannelGridAdapter

    private var mode = MODE_SPORTS
    private var selectedCategoryPosition = 0
    private var focusedChannelPosition = 0
    /**
     * Id of the category whose channels are shown or loading; aplicarCanales drops results for any
     * other id, and reproducirCanal hands it to the playback session.
     */
    private var currentCategoryId = ""
    private var currentCategoryName = ""
    /**
     * Set just before launching the player or the search screen and consumed once in onResume to
     * decide where focus returns.
     */
    private var returningFromPlayer = false
    private var returningFromSearch = false
    private var previewRunnable: Runnable? = null
    /**
     * Incremented on every cargarCanales call; a response whose captured value no longer equals
     * this field is ignored.
     */
    private var cargaCanalesVersion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_access)

        // Any value other than the two known modes, or a missing extra, falls back to sports.
        mode = intent.getStringExtra("QUICK_MODE")
            ?.takeIf { it == MODE_SPORTS || it == MODE_REALITY }
            ?: MODE_SPORTS

        // Restored positions may exceed the lists loaded this time, so aplicarCategorias and
        // aplicarCanales clamp them before use.
        selectedCategoryPosition = savedInstanceState?.getInt(STATE_CATEGORY, 0) ?: 0
        focusedChannelPosition = savedInstanceState?.getInt(STATE_CHANNEL, 0) ?: 0

        txtTitle = findViewById(R.id.txtQuickTitle)
        txtStatus = findViewById(R.id.txtQuickStatus)
        txtCurrentCategory = findViewById(R.id.txtQuickCurrentCategory)
        txtChannelCount = findViewById(R.id.txtQuickChannelCount)
        btnSearch = findViewById(R.id.btnQuickSearch)
        recyclerCategories = findViewById(R.id.recyclerQuickCategories)
        recyclerChannels = findViewById(R.id.recyclerQuickChannels)

        txtTitle.text = tituloFallback()
        txtCurrentCategory.text = "Canales"
        txtChannelCount.text = ""

        recyclerCategories.layoutManager = LinearLayoutManager(this)
        // With no item animator, list replacements and selection changes redraw at once.
        recyclerCategories.itemAnimator = null

        recyclerChannels.layoutManager = GridLayoutManager(this, CHANNEL_SPAN_COUNT)
        recyclerChannels.itemAnimator = null
        recyclerChannels.setItemViewCacheSize(20)

        btnSearch.setOnClickListener { abrirBuscador() }
        // Pressing down on the search button sends focus to the selected category row instead of
        // letting the default focus search pick a view; other keys keep their normal handling.
        btnSearch.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                enfocarCategoriaSeleccionada()
                true
            } else {
                false
            }
        }

        // Adapters must exist before the load starts, because every result path calls actualizar
        // or seleccionar on them.
        configurarAdapters()
        cargarCategoriasDesdeCms()
    }

    private fun configurarAdapters() {
        // A click loads the category at once and moves focus into the grid, while focus alone only
        // schedules a preview; both reset the channel position to 0 so a new category starts at
        // its first channel.
        categoryAdapter = QuickCategoryAdapter(
            categories = emptyList(),
            onClick = { category, position ->
                cancelarVistaPrevia()
                selectedCategoryPosition = position
                focusedChannelPosition = 0
                categoryAdapter.seleccionar(position)
                cargarCanales(category = category, focusChannelsAfterLoad = true, focusPosition = 0)
            },
            onFocused = { category, position ->
                selectedCategoryPosition = position
                focusedChannelPosition = 0
                programarVistaPrevia(category, position)
            },
            onMoveRight = { enfocarCanalActual() },
            onMoveUpFromFirst = { btnSearch.requestFocus() }
        )
        recyclerCategories.adapter = categoryAdapter

        // The channel position is tracked on focus and on click so onSaveInstanceState and
        // enfocarCanalActual can return to the last channel.
        channelAdapter = LiveChannelGridAdapter(
            channels = emptyList(),
            spanCount = CHANNEL_SPAN_COUNT,
            onChannelClick = { channel, position ->
                focusedChannelPosition = position
                reproducirCanal(channel, position)
            },
            onFocused = { position -> focusedChannelPosition = position },
            onMoveLeft = { _ -> enfocarCategoriaSeleccionada() }
        )
        recyclerChannels.adapter = channelAdapter
    }

    private fun abrirBuscador() {
        returningFromSearch = true
        startActivity(Intent(this, LiveChannelSearchActivity::class.java).apply {
            // Passes the current mode so the search screen can limit its results to this access.
            putExtra("LIVE_SEARCH_SCOPE", mode)
        })
        // Zero resource ids turn off the enter and exit animations.
        overridePendingTransition(0, 0)
    }

    private fun cargarCategoriasDesdeCms() {
        mostrarEstado("Sincronizando con NEXPLAY TV...")

        SupabaseApi.obtenerAccesosRapidos(
            onSuccess = { accesos ->
                val acceso = accesos.firstOrNull {
                    // Matches the access key to the mode ignoring case; the first match wins.
                    it.key.equals(mode, true)
                }

                if (acceso == null || !acceso.enabled) {
                    // A missing or disabled access ends here with a message and does not use the
                    // keyword fallback.
                    runOnUiThread { limpiarContenido("Este acceso no está disponible") }
                    return@obtenerAccesosRapidos
                }

                runOnUiThread { txtTitle.text = acceso.name }

                SupabaseApi.obtenerAsignacionesAccesos(
                    onSuccess = { asignaciones ->
                        val asignadas = asignaciones
                            .filter { it.enabled && it.quickAccessId == acceso.id }
                            .sortedBy { it.sortOrder }

                        if (asignadas.isEmpty()) {
                            // Only enabled assignments of this access, ordered by sortOrder, reach
                            // this check; an empty list shows a message rather than the fallback.
                            runOnUiThread { limpiarContenido("Todavía no hay categorías asignadas") }
                        } else {
                            cargarCategoriasProveedor(asignadas)
                        }
                    },
                    onError = { message ->
                        Log.w(TAG, "CMS V2 asignaciones: $message")
                        cargarCategoriasFallbackPorKeywords()
                    }
                )
            },
            onError = { message ->
                Log.w(TAG, "CMS V2 accesos: $message")
                cargarCategoriasFallbackPorKeywords()
            }
        )
    }

    private fun cargarCategoriasProveedor(asignadas: List<SupabaseQuickAccessAssignment>) {
        XtreamClient.obtenerCategoriasTv(
            onSuccess = { raw ->
                try {
                    // Parse errors here, including the exception from convertirRespuestaEnArray,
                    // land in the catch and clear the screen.
                    val respuesta = convertirRespuestaEnArray(raw)
                    val existentes = mutableMapOf<String, LiveCategory>()

                    for (i in 0 until respuesta.length()) {
                        val category = respuesta.optJSONObject(i) ?: continue
                        val id = category.optString("category_id").trim()
                        val name = category.optString("category_name").trim()
                        if (id.isNotBlank() && name.isNotBlank()) {
                            // A repeated provider id overwrites the earlier entry, so the last
                            // name seen for an id is used.
                            existentes[id] = LiveCategory(id, name)
                        }
                    }

                    // Keeps the CMS order and only the categories the provider actually has
                    val ordenadas = asignadas.mapNotNull { assignment ->
                        existentes[assignment.categoryId]?.let { category ->
                            LiveCategory(
                                id = category.id,
                                name = assignment.customName.ifBlank { category.name }
                            )
                        }
                    }.distinctBy { it.id }

                    // Example: assignments for ids 7, 3 and 9 in that order, with the provider
                    // holding 3 and 7, yield [7, 3], each named by its non-blank customName or
                    // else the provider name.
                    runOnUiThread { aplicarCategorias(ordenadas) }
                } catch (e: Exception) {
                    Log.e(TAG, "Error leyendo categorías", e)
                    runOnUiThread { limpiarContenido("No se pudo cargar el contenido") }
                }
            },
            onError = {
                Log.e(TAG, "Error proveedor: $it")
                runOnUiThread { limpiarContenido("Error al cargar contenido") }
            }
        )
    }

    /**
     * Replaces the category list, clears every channel-related field, then selects the restored
     * row and loads its channels without moving focus into the grid.
     */
    private fun aplicarCategorias(nuevas: List<LiveCategory>) {
        categories.clear()
        categories.addAll(nuevas)
        categoryAdapter.actualizar(categories)
        channelAdapter.actualizar(emptyList())
        channels.clear()
        currentCategoryId = ""
        currentCategoryName = ""
        txtChannelCount.text = ""

        if (categories.isEmpty()) {
            txtCurrentCategory.text = "Sin categorías"
            mostrarEstado("Las categorías asignadas no están disponibles en esta cuenta")
            return
        }

        ocultarEstado()
        // Example: a saved position of 5 with three categories becomes 2.
        selectedCategoryPosition = selectedCategoryPosition.coerceIn(0, categories.lastIndex)
        categoryAdapter.seleccionar(selectedCategoryPosition)
        cargarCanales(
            category = categories[selectedCategoryPosition],
            focusChannelsAfterLoad = false,
            focusPosition = focusedChannelPosition
        )
        // Focus goes to the category list after a short delay so the newly bound rows exist first.
        recyclerCategories.postDelayed({ enfocarCategoriaSeleccionada() }, 120)
    }

    /**
     * Cancels any pending preview so it cannot load channels for a category list that has just
     * been cleared.
     */
    private fun limpiarContenido(mensaje: String) {
        cancelarVistaPrevia()
        categories.clear()
        channels.clear()
        categoryAdapter.actualizar(emptyList())
        channelAdapter.actualizar(emptyList())
        txtCurrentCategory.text = "Sin contenido"
        txtChannelCount.text = ""
        mostrarEstado(mensaje)
    }

    /**
     * Each new focus cancels the previous runnable, so only the row that keeps focus for the full
     * delay loads.
     */
    private fun programarVistaPrevia(category: LiveCategory, position: Int) {
        cancelarVistaPrevia()
        // Loads the focused category only if focus is still on it after the delay
        previewRunnable = Runnable {
            // The position and id check guards against the category list having been replaced
            // while the runnable waited.
            if (position in categories.indices && categories[position].id == category.id) {
                selectedCategoryPosition = position
                // Skips a reload when this category is already the one shown, which also keeps the
                // grid from flashing empty.
                if (currentCategoryId != category.id) {
                    cargarCanales(category, focusChannelsAfterLoad = false, focusPosition = 0)
                }
            }
        }
        previewHandler.postDelayed(previewRunnable!!, PREVIEW_DELAY_MS)
    }

    private fun cancelarVistaPrevia() {
        previewRunnable?.let { previewHandler.removeCallbacks(it) }
        previewRunnable = null
    }

    /**
     * Shows all provider categories whose name matches the mode's keywords, in provider order.
     */
    private fun cargarCategoriasFallbackPorKeywords() {
        runOnUiThread { mostrarEstado("Usando configuración de respaldo...") }

        XtreamClient.obtenerCategoriasTv(
            onSuccess = { raw ->
                try {
                    val respuesta = convertirRespuestaEnArray(raw)
                    val filtradas = mutableListOf<LiveCategory>()
                    for (i in 0 until respuesta.length()) {
                        val category = respuesta.optJSONObject(i) ?: continue
                        val id = category.optString("category_id").trim()
                        val name = category.optString("category_name").trim()
                        if (id.isNotBlank() && name.isNotBlank() && categoriaCoincide(name)) {
                            filtradas.add(LiveCategory(id, name))
                        }
                    }
                    runOnUiThread { aplicarCategorias(filtradas.distinctBy { it.id }) }
                } catch (e: Exception) {
                    Log.e(TAG, "Fallback inválido", e)
                    runOnUiThread { limpiarContenido("No se pudo cargar el contenido") }
                }
            },
            onError = {
                Log.e(TAG, "Fallback proveedor: $it")
                runOnUiThread { limpiarContenido("Error al cargar contenido") }
            }
        )
    }

    private fun tituloFallback() = if (mode == MODE_REALITY) "Reality" else "Eventos deportivos de hoy"

    /**
     * Matching is by substring on accent-stripped uppercase text, so short keywords such as BOX or
     * F1 also match longer names. Example: "Fútbol Internacional" normalizes to "FUTBOL
     * INTERNACIONAL", which contains FUTBOL, so it returns true.
     */
    private fun categoriaCoincide(categoryName: String): Boolean {
        val normalized = normalizar(categoryName)
        val keywords = if (mode == MODE_REALITY) {
            listOf(
                "REALITY", "REALITIES", "GRAN HERMANO", "BIG BROTHER", "LA CASA",
                "CASA DE LOS FAMOSOS", "ACAPULCO SHORE", "SURVIVOR", "MASTERCHEF",
                "EXATLON", "TEMPTATION", "LOVE ISLAND"
            )
        } else {
            listOf(
                "SPORT", "SPORTS", "DEPORTE", "DEPORTES", "EVENTO", "EVENTOS",
                "FUTBOL", "SOCCER", "PPV", "NFL", "NBA", "MLB", "NHL", "UFC",
                "BOX", "BOXEO", "FORMULA", "F1", "ESPN", "TUDN", "DAZN", "FOX SPORTS",
                "CHAMPIONS", "LIGA MX"
            )
        }
        return keywords.any { normalized.contains(normalizar(it)) }
    }

    // Strips accents and uppercases for accent-insensitive matching
    private fun normalizar(text: String): String {
        // NFD splits an accented letter such as é into e plus a combining mark, which the regex
        // then removes.
        val descompuesto = Normalizer.normalize(text, Normalizer.Form.NFD)
        return descompuesto
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .uppercase(Locale.ROOT)
    }

    /**
     * Sets the current category before any lookup, so a response for an earlier category fails the
     * id check in aplicarCanales.
     */
    private fun cargarCanales(category: LiveCategory, focusChannelsAfterLoad: Boolean, focusPosition: Int) {
        // Version counter lets late responses for an older category be ignored
        val version = ++cargaCanalesVersion
        currentCategoryId = category.id
        currentCategoryName = category.name
        txtCurrentCategory.text = category.name
        txtChannelCount.text = ""

        // A cache hit applies synchronously with the new version, so it always passes the version
        // check.
        channelCache[category.id]?.let {
            aplicarCanales(version, category, it, focusChannelsAfterLoad, focusPosition)
            return
        }

        mostrarEstado("Cargando ${category.name}...")
        // Empties the grid while loading so channels of the previous category are not shown under
        // the new title.
        channelAdapter.actualizar(emptyList())

        XtreamClient.obtenerCanalesTv(
            categoryId = category.id,
            onSuccess = { raw ->
                try {
                    val respuesta = convertirRespuestaEnArray(raw)
                    val nuevos = mutableListOf<LiveChannel>()
                    for (i in 0 until respuesta.length()) {
                        val item = respuesta.optJSONObject(i) ?: continue
                        val id = item.optString("stream_id").trim()
                        val name = item.optString("name").trim()
                        val icon = item.optString("stream_icon").trim()
                        if (id.isNotBlank() && name.isNotBlank()) {
                            nuevos.add(LiveChannel(id, name, icon))
                        }
                    }
                    // Duplicate stream ids keep their first occurrence.
                    val unicos = nuevos.distinctBy { it.id }
                    // The list is cached even when this load has since become stale, so a later
                    // visit to the category reuses it.
                    channelCache[category.id] = unicos
                    runOnUiThread {
                        aplicarCanales(version, category, unicos, focusChannelsAfterLoad, focusPosition)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error canales", e)
                    runOnUiThread {
                        // An error clears the grid only when no newer load has started; otherwise
                        // it is just logged.
                        if (version == cargaCanalesVersion) {
                            channelAdapter.actualizar(emptyList())
                            channels.clear()
                            txtChannelCount.text = ""
                            mostrarEstado("No se pudieron cargar los canales")
                        }
                    }
                }
            },
            onError = { message ->
                Log.e(TAG, "Error canales: $message")
                runOnUiThread {
                    if (version == cargaCanalesVersion) {
                        channelAdapter.actualizar(emptyList())
                        channels.clear()
                        txtChannelCount.text = ""
                        mostrarEstado("Error al cargar canales")
                    }
                }
            }
        )
    }

    private fun aplicarCanales(
        version: Int,
        category: LiveCategory,
        nuevos: List<LiveChannel>,
        focusChannelsAfterLoad: Boolean,
        focusPosition: Int
    ) {
        // Drops the result if a newer load started, the activity is going away, or another
        // category became current.
        if (version != cargaCanalesVersion || isFinishing || isDestroyed || currentCategoryId != category.id) return

        channels.clear()
        channels.addAll(nuevos)
        channelAdapter.actualizar(channels)
        txtCurrentCategory.text = category.name
        // Example: 1 channel gives "1 canal", 14 give "14 canales", 0 leaves the text empty and
        // shows a status message.
        txtChannelCount.text = when (channels.size) {
            0 -> ""
            1 -> "1 canal"
            else -> "${channels.size} canales"
        }

        if (channels.isEmpty()) {
            mostrarEstado("No hay canales en ${category.name}")
            return
        }

        ocultarEstado()
        // Example: a restored position of 30 with 12 channels becomes 11.
        focusedChannelPosition = focusPosition.coerceIn(0, channels.lastIndex)
        // Posted after a delay so the grid can bind the new items before focus is requested.
        if (focusChannelsAfterLoad) recyclerChannels.postDelayed({ enfocarCanal(focusedChannelPosition) }, 80)
    }

    /**
     * Falls back to the category list when there are no channels, so focus is never left on an
     * empty grid.
     */
    private fun enfocarCanal(position: Int) {
        if (channels.isEmpty()) {
            enfocarCategoriaSeleccionada()
            return
        }
        val safePosition = position.coerceIn(0, channels.lastIndex)
        focusedChannelPosition = safePosition
        val layoutManager = recyclerChannels.layoutManager as? GridLayoutManager ?: return
        // Scrolls the target into view 12dp from the top so its view holder is created before
        // focus is requested.
        layoutManager.scrollToPositionWithOffset(safePosition, dpToPx(12))
        // Retries once if the view holder is not laid out yet
        recyclerChannels.post {
            recyclerChannels.findViewHolderForAdapterPosition(safePosition)?.itemView?.requestFocus()
                ?: recyclerChannels.postDelayed({
                    recyclerChannels.findViewHolderForAdapterPosition(safePosition)?.itemView?.requestFocus()
                }, 70)
        }
    }

    private fun enfocarCanalActual() {
        if (channels.isNotEmpty()) enfocarCanal(focusedChannelPosition) else enfocarCategoriaSeleccionada()
    }

    /**
     * Does nothing when there are no categories, which leaves focus wherever it already is.
     */
    private fun enfocarCategoriaSeleccionada() {
        if (categories.isEmpty()) return
        val safePosition = selectedCategoryPosition.coerceIn(0, categories.lastIndex)
        selectedCategoryPosition = safePosition
        categoryAdapter.seleccionar(safePosition)
        val layoutManager = recyclerCategories.layoutManager as? LinearLayoutManager ?: return
        layoutManager.scrollToPositionWithOffset(safePosition, dpToPx(8))
        recyclerCategories.post {
            recyclerCategories.findViewHolderForAdapterPosition(safePosition)?.itemView?.requestFocus()
                ?: recyclerCategories.postDelayed({
                    recyclerCategories.findViewHolderForAdapterPosition(safePosition)?.itemView?.requestFocus()
                }, 70)
        }
    }

    /**
     * The position is clamped because the clicked index may be past the end if the list changed
     * after binding.
     */
    private fun reproducirCanal(channel: LiveChannel, position: Int) {
        if (channels.isEmpty()) return
        val playlistPosition = position.coerceIn(0, channels.lastIndex)
        // Hands the whole channel list and start index to the session so the player can switch
        // channels within this category.
        LivePlaybackSession.start(currentCategoryId, currentCategoryName, channels, playlistPosition)
        returningFromPlayer = true
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_ID", channel.id)
            putExtra("CHANNEL_NAME", channel.name)
            putExtra("ENABLE_LIVE_ZAPPING", true)
            putExtra("NEXPLAY_PLAYER_CONTENT_TYPE", if (mode == MODE_REALITY) "reality" else "sports")
        })
        overridePendingTransition(0, 0)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from search only refocuses the search button; the channel-focus logic below
        // is skipped.
        if (returningFromSearch) {
            returningFromSearch = false
            btnSearch.postDelayed({ btnSearch.requestFocus() }, 120)
            return
        }
        if (returningFromPlayer) {
            returningFromPlayer = false
            val currentId = LivePlaybackSession.currentChannel()?.id.orEmpty()
            // Uses the channel the player ended on; if it is not in the current list, the previous
            // position is kept.
            channels.indexOfFirst { it.id == currentId }.takeIf { it >= 0 }?.let {
                focusedChannelPosition = it
            }
            recyclerChannels.postDelayed({ enfocarCanalActual() }, 120)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only positions are saved; lists and cache are reloaded from the network when the
        // activity is recreated.
        outState.putInt(STATE_CATEGORY, selectedCategoryPosition)
        outState.putInt(STATE_CHANNEL, focusedChannelPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Removes a pending preview so it cannot run against this activity after destruction.
        cancelarVistaPrevia()
        super.onDestroy()
    }

    private fun mostrarEstado(mensaje: String) {
        txtStatus.text = mensaje
        txtStatus.visibility = View.VISIBLE
    }

    private fun ocultarEstado() { txtStatus.visibility = View.GONE }

    // Falls back to salvaging individual objects when the response is not a valid array
    private fun convertirRespuestaEnArray(respuesta: String): JSONArray {
        // Trimming and dropping a leading byte order mark let a response that is otherwise a valid
        // array parse on the first try.
        val limpia = respuesta.trim().removePrefix("\uFEFF")
        try { return JSONArray(limpia) } catch (_: Exception) {}
        val objetos = extraerObjetosJson(limpia)
        val array = JSONArray()
        for (obj in objetos) try { array.put(JSONObject(obj)) } catch (_: Exception) {}
        // Throwing here sends callers into their catch block, which clears the screen with an
        // error message.
        if (array.length() == 0) throw IllegalArgumentException("No se encontraron datos válidos")
        return array
    }

    // Collects top-level {...} blocks, ignoring braces inside quoted strings
    private fun extraerObjetosJson(texto: String): List<String> {
        // Example: the text {"n":"a}b"} junk {"m":{"k":1}} yields two strings; the brace inside
        // the quoted value is skipped and the nested object stays inside its parent.
        val objetos = mutableListOf<String>()
        var nivel = 0
        var inicio = -1
        var enComillas = false
        var escapado = false
        for (i in texto.indices) {
            val c = texto[i]
            if (enComillas) {
                // An escaped quote inside a string does not end the string, and the flag covers
                // exactly one character after a backslash.
                if (escapado) escapado = false
                else if (c == '\\') escapado = true
                else if (c == '"') enComillas = false
                continue
            }
            if (c == '"') { enComillas = true; continue }
            if (c == '{') { if (nivel == 0) inicio = i; nivel++ }
            // Closing braces with no open block are ignored, and a block still open at the end of
            // the text is dropped.
            if (c == '}' && nivel > 0) { nivel--; if (nivel == 0 && inicio >= 0) { objetos.add(texto.substring(inicio, i + 1)); inicio = -1 } }
        }
        return objetos
    }

    /**
     * The result is truncated toward zero; for example, 12dp at a density of 1.5 gives 18px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
