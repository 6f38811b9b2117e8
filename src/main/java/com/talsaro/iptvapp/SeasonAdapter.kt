/*
 * Lists seasons and marks a single selected row, tracked in selectedPosition. A click or a D-pad
 * down press selects a row, reports it through onSeasonSelected, and then calls onMoveDown so the
 * caller can move focus out of the list. Focus alone only animates scale and elevation; it never
 * changes the selection. seleccionar lets outside code move the mark without firing either
 * callback.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.RecyclerView

class SeasonAdapter(
    private val seasons: List<SeriesSeason>,
    private val onSeasonSelected: (SeriesSeason, Int) -> Unit,
    private val onMoveDown: () -> Unit
) : RecyclerView.Adapter<SeasonAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first season is marked before any interaction.
     */
    private var selectedPosition = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.seasonRoot)
        val name: TextView = view.findViewById(R.id.txtSeasonName)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_season, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val season = seasons[position]

        holder.name.text = season.name
        // El foco solo hace el efecto suave de acercar/alejar.
        holder.root.isSelected = position == selectedPosition

        holder.root.setOnClickListener {
            // The position is read when the click happens, not taken from the bind, because rows
            // can be rebound or moved; NO_POSITION means the row is being removed or updated.
            val adapterPosition = holder.bindingAdapterPosition

            if (adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            // Una sola temporada queda marcada al pulsar.
            seleccionarInternamente(adapterPosition)

            onSeasonSelected(
                seasons[adapterPosition],
                adapterPosition
            )

            // Importante: no enfocamos/scrolleamos temporadas.
            // Solo bajamos despues del click real.
            holder.root.post {
                onMoveDown()
            }
        }

        holder.root.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()

            if (hasFocus) {
                view.animate()
                    .scaleX(1.04f)
                    .scaleY(1.04f)
                    .translationZ(dpToPx(view, 6f))
                    .setDuration(110L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            } else {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(90L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        // Only the down press of D-pad down is consumed; returning false for every other key
        // leaves normal focus handling in place.
        holder.root.setOnKeyListener { _, keyCode, event ->
            val adapterPosition = holder.bindingAdapterPosition

            if (adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnKeyListener false
            }

            if (
                event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            ) {
                // Pressing down on the row that is already selected skips the rebind and the
                // callback and only moves down.
                if (adapterPosition != selectedPosition) {
                    seleccionarInternamente(adapterPosition)

                    onSeasonSelected(
                        seasons[adapterPosition],
                        adapterPosition
                    )
                }

                onMoveDown()
                true
            } else {
                false
            }
        }
    }

    override fun getItemCount(): Int {
        return seasons.size
    }

    fun seleccionar(position: Int) {
        // Out-of-range positions are ignored; no callback fires either way.
        if (position in seasons.indices) {
            seleccionarInternamente(position)
        }
    }

    private fun seleccionarInternamente(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position

        // Both the old and the new row are rebound so that the mark moves; for example, going from
        // 0 to 2 rebinds rows 0 and 2.
        if (oldPosition != position) {
            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)
        } else {
            notifyItemChanged(position)
        }
    }

    private fun dpToPx(view: View, dp: Float): Float {
        // Converts dp to px with the screen density; for example, 6dp at density 3 gives 18px.
        return dp * view.resources.displayMetrics.density
    }
}
