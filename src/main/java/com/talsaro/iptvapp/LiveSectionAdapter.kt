/*
 * Shows live sections in a RecyclerView and highlights one row, tracked in selectedPosition.
 * Clicks and focus both move that highlight and pass the section and its position to the caller's
 * callbacks, and D-pad up presses go to onMoveUp. actualizar replaces the whole list, and
 * seleccionar moves the highlight from code. Both refresh the affected rows through notify calls.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LiveSectionAdapter(
    sections: List<SupabaseLiveSection>,
    private val onSectionClick: (SupabaseLiveSection, Int) -> Unit,
    private val onSectionFocused: (SupabaseLiveSection, Int) -> Unit = { _, _ -> },
    private val onMoveUp: () -> Unit = {}
) : RecyclerView.Adapter<LiveSectionAdapter.SectionViewHolder>() {

    // Copied into a mutable list so actualizar can replace the contents without changing the list
    // the caller passed in.
    private val sections = sections.toMutableList()
    private var selectedPosition = 0

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtLiveSectionName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_section, parent, false)
        return SectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val section = sections[position]
        holder.title.text = section.name
        holder.itemView.isSelected = position == selectedPosition

        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row is bound, because rows
            // can shift after binding; NO_POSITION means the row is leaving the list.
            val clickedPosition = holder.bindingAdapterPosition
            if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            seleccionar(clickedPosition)
            onSectionClick(sections[clickedPosition], clickedPosition)
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            view.translationZ = if (hasFocus) 4f * view.resources.displayMetrics.density else 0f

            if (hasFocus) {
                val focusedPosition = holder.bindingAdapterPosition
                if (focusedPosition == RecyclerView.NO_POSITION) return@setOnFocusChangeListener
                val previous = selectedPosition
                selectedPosition = focusedPosition
                // Only the previous row is rebound here; the focused row gets its selected look
                // directly just below, without a notify call.
                if (previous in sections.indices && previous != focusedPosition) {
                    notifyItemChanged(previous)
                }
                holder.itemView.isSelected = true
                onSectionFocused(sections[focusedPosition], focusedPosition)
            }
        }

        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only key-down events reach here; D-pad up is consumed after onMoveUp runs, and other
            // keys return false so default focus handling continues.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    onMoveUp()
                    true
                }
                else -> false
            }
        }
    }

    override fun getItemCount(): Int = sections.size

    fun actualizar(nuevos: List<SupabaseLiveSection>) {
        sections.clear()
        sections.addAll(nuevos)
        // Keeps the highlight inside the new list, e.g. position 6 with 3 new sections becomes 2;
        // an empty list resets it to 0.
        selectedPosition = if (sections.isEmpty()) 0 else selectedPosition.coerceIn(0, sections.lastIndex)
        notifyDataSetChanged()
    }

    fun seleccionar(position: Int) {
        if (sections.isEmpty()) return
        val newPosition = position.coerceIn(0, sections.lastIndex)
        val previous = selectedPosition
        selectedPosition = newPosition
        // Both the old row and the new row are rebound, so the old one loses the selected look and
        // the new one gains it.
        if (previous in sections.indices) {
            notifyItemChanged(previous)
        }
        if (selectedPosition in sections.indices) {
            notifyItemChanged(selectedPosition)
        }
    }
}
