/*
 * Shows series as cards in a grid and moves D-pad focus between them. onBindViewHolder asks
 * progressProvider for a progress record and picks one of two card layouts from the answer. It
 * loads the cover with Coil and sets click, focus and key listeners. These listeners read the
 * holder's position when the event happens, not when it was bound. Key handling treats positions
 * as a row-major grid of spanCount columns: moves inside the grid go through enfocarPosicion, and
 * LEFT from the first column goes to onMoveLeft. actualizar replaces the list contents in place
 * and rebinds every card.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

/**
 * spanCount must be positive, because the key listener divides by it (actualPosition % spanCount);
 * a zero value would throw on the first D-pad press.
 */
class SeriesAdapter(
    private val series: MutableList<SeriesItem>,
    private val spanCount: Int,
    private val progressProvider: (SeriesItem) -> PlaybackProgressItem? = { null },
    private val onClick: (SeriesItem, Int) -> Unit,
    private val onFocused: (Int) -> Unit,
    private val onMoveLeft: (Int) -> Unit
) : RecyclerView.Adapter<SeriesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.seriesRoot)
        val cover: ImageView = view.findViewById(R.id.imgSeriesCover)
        val name: TextView = view.findViewById(R.id.txtSeriesName)
        val episodeInfo: TextView = view.findViewById(R.id.txtSeriesEpisodeInfo)
        val resumeInfo: TextView = view.findViewById(R.id.txtSeriesResumeInfo)
        val progressBar: ProgressBar = view.findViewById(R.id.progressSeriesResume)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val serie = series[position]
        // A null result from progressProvider selects the normal card, and a non-null one selects
        // the taller continue card.
        val progress = progressProvider(serie)

        holder.name.text = serie.name

        val request = ImageRequest.Builder(holder.cover.context)
            .data(serie.cover)
            .target(holder.cover)
            .crossfade(false)
            .placeholder(R.drawable.catalog_poster_placeholder)
            .error(R.drawable.catalog_poster_placeholder)
            .build()
        Coil.imageLoader(holder.cover.context).enqueue(request)

        // Both branches set the card heights and the visibility of every extra view, so a recycled
        // holder never keeps the layout of the other card type.
        if (progress != null) configurarTarjetaContinuar(holder, progress)
        else configurarTarjetaNormal(holder)

        holder.root.setOnClickListener {

            // The position is read at click time, so items inserted or removed after binding do
            // not produce a stale index; NO_POSITION appears while an adapter update is pending.
            val actualPosition = holder.bindingAdapterPosition

            if (actualPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            onClick(series[actualPosition], actualPosition)
        }

        holder.root.setOnFocusChangeListener { view, hasFocus ->

            view.animate().cancel()

            if (hasFocus) {

                view.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .translationZ(view.dpToPx(12f))
                    .setDuration(120)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                val actualPosition = holder.bindingAdapterPosition

                if (actualPosition != RecyclerView.NO_POSITION) onFocused(actualPosition)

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

        holder.root.setOnKeyListener { view, keyCode, keyEvent ->

            if (keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val actualPosition = holder.bindingAdapterPosition

            if (actualPosition == RecyclerView.NO_POSITION) return@setOnKeyListener false

            val recycler = holder.itemView.parent as? RecyclerView ?: return@setOnKeyListener false
            // Example: with spanCount 5, position 7 is in row 1, column 2.
            val column = actualPosition % spanCount

            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_LEFT -> {

                    // At column 0 focus leaves the grid through onMoveLeft. The key is consumed in
                    // both cases.
                    if (column == 0) onMoveLeft(actualPosition)
                    else enfocarPosicion(recycler, actualPosition - 1)

                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {

                    val nextPosition = actualPosition + 1

                    // With spanCount 5, position 4 is in the last column, so RIGHT does nothing.
                    // The key still returns true, so the framework does not move focus out of the
                    // grid itself.
                    if (column < spanCount - 1 && nextPosition < itemCount) {
                        enfocarPosicion(recycler, nextPosition)
                    }

                    true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {

                    // Moves up one row: with spanCount 5, position 7 goes to 2, and positions 0 to
                    // 4 stay put.
                    val nextPosition = actualPosition - spanCount

                    if (nextPosition >= 0) enfocarPosicion(recycler, nextPosition)

                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {

                    val nextPosition = actualPosition + spanCount

                    // In a partial last row nothing happens: with 13 items and spanCount 5,
                    // position 9 would go to 14, which is out of range.
                    if (nextPosition < itemCount) enfocarPosicion(recycler, nextPosition)

                    true
                }

                else -> false
            }
        }
    }

    // The normal card is 250 dp tall with a 194 dp cover. The progress bar and its content
    // description are reset so a recycled view shows no old resume data.
    private fun configurarTarjetaNormal(holder: ViewHolder) {

        holder.root.updateLayoutParams { height = holder.root.dpToPxInt(250f) }
        holder.cover.updateLayoutParams { height = holder.cover.dpToPxInt(194f) }

        holder.episodeInfo.visibility = View.GONE

        holder.resumeInfo.visibility = View.GONE
        holder.resumeInfo.contentDescription = null
        holder.progressBar.visibility = View.GONE
        holder.progressBar.progress = 0
    }

    private fun configurarTarjetaContinuar(holder: ViewHolder, progress: PlaybackProgressItem) {

        // The continue card is taller (292 dp) and its cover is shorter (184 dp), which leaves
        // room for the episode and resume rows.
        holder.root.updateLayoutParams { height = holder.root.dpToPxInt(292f) }
        holder.cover.updateLayoutParams { height = holder.cover.dpToPxInt(184f) }

        val seasonNumber = progress.seasonNumber

        // Negative numbers are left out. Season 2, episode 5 gives "T2 · E5"; season -1, episode 5
        // gives "E5"; if both are negative the label is "Episodio pendiente".
        val textoTemporada =
            if (seasonNumber >= 0) "T$seasonNumber" else ""

        val textoEpisodio =
            if (progress.episodeNumber >= 0) "E${progress.episodeNumber}" else ""

        val episodio = listOf(textoTemporada, textoEpisodio)
            .filter { it.isNotBlank() }
            .joinToString(" · ")

        holder.episodeInfo.text =
            episodio.ifBlank { "Episodio pendiente" }

        holder.episodeInfo.visibility = View.VISIBLE

        val tiempoActual = formatearTiempo(progress.positionMs)
        val duracion = formatearTiempo(progress.durationMs)

        holder.resumeInfo.text =
            "Continuar en $tiempoActual  ·  ${progress.progressPercent}%"

        // Set only when the duration is non-negative, else cleared.
        if (duracion.isNotBlank()) {

            holder.resumeInfo.contentDescription =
                "Continuar en $tiempoActual de $duracion, ${progress.progressPercent} por ciento"
        } else {
            holder.resumeInfo.contentDescription = null
        }

        holder.resumeInfo.visibility = View.VISIBLE

        holder.progressBar.progress = progress.progressPercent
        holder.progressBar.visibility = View.VISIBLE
    }

    override fun getItemCount(): Int = series.size

    // series is the same MutableList passed to the constructor, so this also changes the caller's
    // list. notifyDataSetChanged rebinds every card.
    fun actualizar(nuevasSeries: List<SeriesItem>) {
        series.clear()
        series.addAll(nuevasSeries)
        notifyDataSetChanged()
    }

    private fun enfocarPosicion(recycler: RecyclerView, targetPosition: Int) {

        // Targets outside the adapter's range are ignored.
        if (targetPosition !in 0 until itemCount) return

        // Scrolling first lets the target get a view holder. The post waits until the next layout
        // pass has run before focus is requested.
        recycler.scrollToPosition(targetPosition)

        recycler.post {

            val holder = recycler.findViewHolderForAdapterPosition(targetPosition)

            if (holder != null) {

                holder.itemView.requestFocus()

            } else {

                // The item may not be laid out yet after scrolling; retry once shortly after
                recycler.postDelayed({

                    recycler.findViewHolderForAdapterPosition(targetPosition)
                        ?.itemView
                        ?.requestFocus()

                }, 50)
            }
        }
    }

    // Milliseconds are cut down to whole seconds. For example, 3,725,000 ms becomes 3725 s, which
    // gives "1:02:05"; 65,000 ms has no hours part and gives "1:05". Negative input gives an empty
    // string.
    private fun formatearTiempo(milliseconds: Long): String {

        if (milliseconds < 0) return ""

        val totalSeconds = milliseconds / 1000

        val hours = totalSeconds / 3600

        val minutes = (totalSeconds % 3600) / 60

        val seconds = totalSeconds % 60

        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%d:%02d".format(minutes, seconds)
        }
    }

    // Multiplies by the screen density: 12 dp at density 2.0 gives 24 px.
    private fun View.dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    private fun View.dpToPxInt(dp: Float): Int {
        // toInt truncates: 250 dp at density 1.5 gives 375 px.
        return dpToPx(dp).toInt()
    }
}
