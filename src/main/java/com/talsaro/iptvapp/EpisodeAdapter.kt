/*
 * Shows a season's episodes as focusable rows for a TV remote and reports clicks, focus and an up
 * key on the first row back to the caller through three callbacks. The adapter keeps and edits the
 * mutable list it is given, and actualizar refills it in place. Each bind attaches new listeners.
 * They read the holder's position when the event fires, not the position it was bound at, so a
 * recycled row reports the episode it shows now.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView

class EpisodeAdapter(
    private val items: MutableList<SeriesEpisode>,
    private val onClick: (SeriesEpisode, Int) -> Unit,
    private val onFocus: (Int) -> Unit,
    private val onBackToSeasons: () -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.episodeRoot)
        val number: TextView = view.findViewById(R.id.txtEpisodeNumber)
        val title: TextView = view.findViewById(R.id.txtEpisodeTitle)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_episode, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val episode = items[position]

        holder.number.text = "E${episode.episodeNumber}"
        holder.title.text = episode.title

        // A click looks up the episode again by its current position, so the callback gets the
        // item and the index that match.
        holder.root.setOnClickListener {
            // NO_POSITION while the holder is being removed or rebound, so the click is dropped.
            val adapterPosition = holder.bindingAdapterPosition

            if (adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            onClick(items[adapterPosition], adapterPosition)
        }

        // Gaining focus grows the row by 2% over 110 ms, and losing it shrinks the row back over
        // 90 ms. The running animation is cancelled first so the two animations never fight over
        // the scale.
        holder.root.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()

            if (hasFocus) {
                val adapterPosition = holder.bindingAdapterPosition

                // The row still grows when its position is unknown; only the focus callback is
                // skipped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onFocus(adapterPosition)
                }

                view.animate()
                    .scaleX(1.02f)
                    .scaleY(1.02f)
                    .setDuration(110L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            } else {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(90L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        holder.root.setOnKeyListener { _, keyCode, event ->
            // Up from the first episode goes back to the season row.
            if (
                event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                holder.bindingAdapterPosition == 0
            ) {
                // Returning true consumes the key so the RecyclerView does not also move focus
                // upward.
                onBackToSeasons()
                true
            } else {
                false
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Clears the held list and copies the new items into it, then redraws every row with no
     * per-item animation. The argument must be a different list from the one the adapter holds,
     * because the clear runs before the copy.
     */
    fun actualizar(nuevos: List<SeriesEpisode>) {
        items.clear()
        items.addAll(nuevos)
        notifyDataSetChanged()
    }
}
