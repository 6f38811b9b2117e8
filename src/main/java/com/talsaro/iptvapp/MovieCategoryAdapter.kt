/*
 * Shows movie categories as focusable rows in a list, keeps one selected row highlighted, and
 * passes clicks, focus changes and D-pad right presses to the callbacks given by the owner.
 * Clicks, focus and seleccionar all move selectedPosition and refresh the affected rows, so the
 * isSelected highlight follows the user. D-pad up and down are handled by hand: the list scrolls
 * to the neighbouring row, then asks that row for focus once it has been laid out, retrying once
 * if it is not ready.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MovieCategoryAdapter(
    private val categories: List<MovieCategory>,
    private val onCategoryClick: (MovieCategory, Int) -> Unit,
    private val onCategoryFocused: (MovieCategory, Int) -> Unit,
    private val onMoveRight: () -> Unit
) : RecyclerView.Adapter<MovieCategoryAdapter.CategoryViewHolder>() {

    /**
     * Index of the highlighted row. It starts at 0 even when the list is empty. Only clicks, focus
     * and seleccionar change it.
     */
    var selectedPosition = 0
        private set

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.categoryRoot)
        val name: TextView = view.findViewById(R.id.txtCategoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]

        holder.name.text = category.name
        // The selected state is recomputed on every bind so that a recycled view does not keep an
        // old highlight.
        holder.root.isSelected = position == selectedPosition

        holder.root.setOnClickListener {
            // The position is read when the event fires, not taken from the bind parameter,
            // because the holder may have moved since binding. NO_POSITION appears while an update
            // is pending.
            val actualPosition = holder.bindingAdapterPosition
            if (actualPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            val oldPosition = selectedPosition
            selectedPosition = actualPosition

            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)

            onCategoryClick(categories[actualPosition], actualPosition)
        }

        // Raises the focused row by 4dp, for example 8px at density 2.0, and drops it back to 0
        // when focus leaves.
        holder.root.setOnFocusChangeListener { view, hasFocus ->
            view.translationZ = if (hasFocus) dpToPx(view, 4f) else 0f

            if (hasFocus) {
                val actualPosition = holder.bindingAdapterPosition
                if (actualPosition == RecyclerView.NO_POSITION) {
                    return@setOnFocusChangeListener
                }

                val oldPosition = selectedPosition
                selectedPosition = actualPosition

                // The previous row is refreshed only if it is a valid index other than the new
                // one. The new row's flag is set directly instead of rebinding it.
                if (oldPosition in categories.indices && oldPosition != actualPosition) {
                    notifyItemChanged(oldPosition)
                }

                holder.root.isSelected = true
                onCategoryFocused(categories[actualPosition], actualPosition)
            }
        }

        // Only ACTION_DOWN is handled. Key-up and other actions return false and pass through.
        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            val actualPosition = holder.bindingAdapterPosition
            if (actualPosition == RecyclerView.NO_POSITION) {
                return@setOnKeyListener false
            }

            // If the row is not attached to a RecyclerView, the key is left unhandled.
            val recycler = holder.itemView.parent as? RecyclerView
                ?: return@setOnKeyListener false

            when (keyCode) {
                // Up on the first row and down on the last row are still consumed, so focus cannot
                // leave the list vertically. Left is always consumed for the same reason.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val targetPosition = actualPosition - 1
                    if (targetPosition >= 0) {
                        enfocarPosicion(recycler, targetPosition)
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val targetPosition = actualPosition + 1
                    if (targetPosition < itemCount) {
                        enfocarPosicion(recycler, targetPosition)
                    }
                    true
                }

                // Moving right is left to the owner's callback, which decides where focus goes
                // next.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onMoveRight()
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Quedarse en categorías.
                    true
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Changes the highlight from outside without moving focus or calling any callback. Indices
     * outside the list are ignored.
     */
    fun seleccionar(position: Int) {
        if (position !in categories.indices) {
            return
        }

        val oldPosition = selectedPosition
        selectedPosition = position

        notifyItemChanged(oldPosition)
        notifyItemChanged(selectedPosition)
    }

    /**
     * Scrolls first so the target row can be laid out. The focus request is posted so it runs
     * after that layout. If the holder is still missing, the lookup is tried once more after 50ms.
     * If it is still missing then, nothing happens.
     */
    private fun enfocarPosicion(recycler: RecyclerView, position: Int) {
        recycler.scrollToPosition(position)

        recycler.post {
            recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                ?: recycler.postDelayed(
                    {
                        recycler.findViewHolderForAdapterPosition(position)
                            ?.itemView
                            ?.requestFocus()
                    },
                    50L
                )
        }
    }

    private fun dpToPx(view: View, value: Float): Float {
        return value * view.resources.displayMetrics.density
    }
}
