/*
 * Backs a vertical D-pad list of live categories with one highlighted row, whose index is
 * selectedPosition. Focusing or clicking a row calls seleccionar, which moves the highlight and
 * rebinds the old and new rows. The category is then reported to the host through onFocused or
 * onClick. Up and down move focus between rows through enfocarPosicion. Right, and up from the
 * first row, hand control to the host through callbacks, while left is swallowed so focus stays in
 * the list. actualizar replaces the data and keeps the selection within range.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class QuickCategoryAdapter(
    categories: List<LiveCategory>,
    private val onClick: (LiveCategory, Int) -> Unit,
    private val onFocused: (LiveCategory, Int) -> Unit,
    private val onMoveRight: () -> Unit,
    private val onMoveUpFromFirst: () -> Unit
) : RecyclerView.Adapter<QuickCategoryAdapter.ViewHolder>() {

    /**
     * Own mutable copy, so actualizar can swap the contents without touching the caller's list.
     */
    private val categories = categories.toMutableList()
    /**
     * Stays within categories.indices while the list is non-empty and is 0 when it is empty; only
     * seleccionar and actualizar change it.
     */
    var selectedPosition: Int = 0
        private set

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.quickCategoryRoot)
        val name: TextView = view.findViewById(R.id.txtQuickCategoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_quick_category, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]

        holder.name.text = category.name
        // isSelected drives the highlight, so a row only shows the change once seleccionar has it
        // rebound.
        holder.root.isSelected = position == selectedPosition

        holder.root.setOnClickListener {
            // Listeners read the holder's current position instead of capturing position, because
            // holders are reused and rows shift after actualizar; NO_POSITION means the row is
            // being removed or rebound, so the event is ignored.
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            seleccionar(currentPosition)
            onClick(categories[currentPosition], currentPosition)
        }

        holder.root.setOnFocusChangeListener { focusedView, hasFocus ->
            focusedView.translationZ = if (hasFocus) {
                focusedView.dpToPx(4f)
            } else {
                0f
            }

            if (hasFocus) {
                val currentPosition = holder.bindingAdapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnFocusChangeListener

                seleccionar(currentPosition)
                onFocused(categories[currentPosition], currentPosition)
            }
        }

        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) {
                return@setOnKeyListener false
            }

            // Moving focus needs the hosting RecyclerView; if the row is detached, the key is left
            // to default handling.
            val recycler = holder.itemView.parent as? RecyclerView ?: return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val next = currentPosition + 1
                    // At the last row the key is still consumed, so focus does not leave the list
                    // downward.
                    if (next < itemCount) {
                        enfocarPosicion(recycler, next)
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    val previous = currentPosition - 1
                    if (previous >= 0) {
                        enfocarPosicion(recycler, previous)
                    } else {
                        onMoveUpFromFirst.invoke()
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Mantener en la lista rápida, no mover foco lateralmente.
                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onMoveRight.invoke()
                    true
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = categories.size

    fun actualizar(nuevas: List<LiveCategory>) {
        categories.clear()
        categories.addAll(nuevas)

        selectedPosition = if (categories.isEmpty()) {
            0
        } else {
            // Clamps the old selection into the new range: a selection of 7 with 5 new items
            // becomes 4.
            selectedPosition.coerceIn(0, categories.lastIndex)
        }

        // Full rebind, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    fun seleccionar(position: Int) {
        // Out-of-range positions are ignored, which also covers an empty list.
        if (position !in categories.indices) return

        val previous = selectedPosition
        selectedPosition = position

        // The previous row is redrawn only when it still exists and differs, so selecting the same
        // row again notifies it only once.
        if (previous in categories.indices && previous != selectedPosition) {
            notifyItemChanged(previous)
        }

        notifyItemChanged(selectedPosition)
    }

    private fun enfocarPosicion(recycler: RecyclerView, position: Int) {
        if (position !in 0 until itemCount) return

        // Scrolling first brings the target into layout, and the lookup is posted so it runs after
        // that layout pass. If the holder is still absent, one retry runs 55 ms later; if that
        // also fails, focus stays where it was.
        recycler.scrollToPosition(position)
        recycler.post {
            val holder = recycler.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recycler.postDelayed({
                    recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }, 55)
            }
        }
    }

    /**
     * Converts using the view's screen density: 4 dp at density 2.0 is 8 px.
     */
    private fun View.dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }
}
