/*
 * Shows a vertical list of categories and keeps one position marked as selected through the view's
 * isSelected state. A click, a focus gain or a call to seleccionar changes selectedPosition. Each
 * one then calls notifyItemChanged on the affected rows so that only they rebind. UP and DOWN move
 * focus one row through enfocarPosicion. RIGHT hands control to onMoveRight, and LEFT is consumed
 * so focus stays in the list.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeriesCategoryAdapter(
    private val categories: List<SeriesCategory>,
    private val onClick: (SeriesCategory, Int) -> Unit,
    private val onFocused: (SeriesCategory, Int) -> Unit,
    private val onMoveRight: () -> Unit
) : RecyclerView.Adapter<SeriesCategoryAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first row is shown as selected before any interaction.
     */
    private var selectedPosition = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.seriesCategoryRoot)
        val name: TextView = view.findViewById(R.id.txtSeriesCategoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series_category, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val category = categories[position]

        holder.name.text = category.name
        // Selection is set from selectedPosition on every bind, so a recycled row never keeps an
        // old highlight.
        holder.root.isSelected = position == selectedPosition

        holder.root.setOnClickListener {

            val actualPosition = holder.bindingAdapterPosition

            if (actualPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            val previousSelected = selectedPosition
            selectedPosition = actualPosition

            // Rebinding both the old and the new row moves the highlight without redrawing the
            // whole list.
            notifyItemChanged(previousSelected)
            notifyItemChanged(selectedPosition)

            onClick(categories[actualPosition], actualPosition)
        }

        holder.root.setOnFocusChangeListener { view, hasFocus ->

            view.translationZ = if (hasFocus) {
                view.dpToPx(4f)
            } else {
                0f
            }

            if (!hasFocus) return@setOnFocusChangeListener

            val actualPosition = holder.bindingAdapterPosition

            if (actualPosition == RecyclerView.NO_POSITION) return@setOnFocusChangeListener

            // Focus also selects, so moving through the list with the D-pad makes the selection
            // follow focus and calls onFocused for each row reached.
            val previousSelected = selectedPosition
            selectedPosition = actualPosition

            // Only the previous row is rebound; the check on categories.indices skips a stale
            // index. The focused row is marked directly at the next step.
            if (
                previousSelected in categories.indices &&
                previousSelected != actualPosition
            ) {
                notifyItemChanged(previousSelected)
            }

            holder.root.isSelected = true

            onFocused(categories[actualPosition], actualPosition)
        }

        holder.root.setOnKeyListener { view, keyCode, keyEvent ->

            if (keyEvent.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val actualPosition = holder.bindingAdapterPosition

            if (actualPosition == RecyclerView.NO_POSITION) return@setOnKeyListener false

            val recycler = holder.itemView.parent as? RecyclerView ?: return@setOnKeyListener false

            when (keyCode) {

                KeyEvent.KEYCODE_DPAD_UP -> {

                    val nextPosition = actualPosition - 1

                    if (nextPosition >= 0) enfocarPosicion(recycler, nextPosition)

                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {

                    val nextPosition = actualPosition + 1

                    if (nextPosition < itemCount) enfocarPosicion(recycler, nextPosition)

                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {

                    onMoveRight()
                    true
                }

                // LEFT is consumed with no action, so focus cannot leave the list to the left.
                KeyEvent.KEYCODE_DPAD_LEFT -> true

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Changes the highlight without moving focus or calling onClick or onFocused. Positions out of
     * range are ignored.
     */
    fun seleccionar(position: Int) {

        if (position !in categories.indices) return

        val previousSelected = selectedPosition
        selectedPosition = position

        notifyItemChanged(previousSelected)
        notifyItemChanged(selectedPosition)
    }

    /**
     * This method has no range check of its own; the UP and DOWN handlers check the bounds before
     * calling it.
     */
    private fun enfocarPosicion(recycler: RecyclerView, position: Int) {

        recycler.scrollToPosition(position)

        recycler.post {

            val holder = recycler.findViewHolderForAdapterPosition(position)

            if (holder != null) {

                holder.itemView.requestFocus()

            } else {

                // The item may not be laid out yet after scrolling; retry once shortly after
                recycler.postDelayed({

                    recycler.findViewHolderForAdapterPosition(position)
                        ?.itemView
                        ?.requestFocus()

                }, 50)
            }
        }
    }

    /**
     * Multiplies by the screen density: 4 dp at density 2.0 gives 8 px.
     */
    private fun View.dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }
}
