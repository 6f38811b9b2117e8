/*
 * Binds LiveCategory folders to a RecyclerView and keeps one selected position in the adapter.
 * Selection follows focus here, unlike LiveCountryAdapter, where focus only changes appearance.
 * The selected look is dimming alone; scale and elevation stay neutral in every state this adapter
 * sets.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Focus moves the selection here as well as clicks do. D-pad right on a row hands off through
 * onEnteredFromPreviousPanel.
 */
class LiveFolderAdapter(
    items: List<LiveCategory>,
    private val onSelected: (LiveCategory, Int) -> Unit,
    private val onFocused: (LiveCategory, Int) -> Unit,
    private val onEnteredFromPreviousPanel: (LiveCategory, Int) -> Unit,
) : RecyclerView.Adapter<LiveFolderAdapter.FolderViewHolder>() {

    private val folders = items.toMutableList()
    private var selectedPosition = 0

    class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtLiveFolderName)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FolderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_folder, parent, false)
        return FolderViewHolder(view)
    }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val folder = folders[position]

        holder.name.text = folder.name

        val isSelected = position == selectedPosition
        holder.itemView.isSelected = isSelected
        // Rows that are not selected fade to 0.86 alpha; scale and Z are reset because a recycled
        // view may hold other values.
        holder.itemView.alpha = if (isSelected) 1f else 0.86f
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.translationZ = 0f

        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

            seleccionar(pos)
            onSelected(folders[pos], pos)
        }

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnFocusChangeListener

            if (hasFocus) {
                val oldSelected = selectedPosition
                // The field is set directly instead of calling seleccionar, so only the previous
                // row is rebound, while the focused row is styled in place below before onFocused
                // runs.
                selectedPosition = pos

                if (oldSelected in folders.indices && oldSelected != pos) {
                    notifyItemChanged(oldSelected)
                }

                v.isSelected = true
                v.alpha = 1f
                v.scaleX = 1f
                v.scaleY = 1f
                v.translationZ = 0f

                onFocused(folders[pos], pos)
            } else {
                // On focus loss a row keeps its selected look if it is still selectedPosition, for
                // example when focus leaves for another panel. When another row in this list gains
                // focus, it moves selectedPosition and rebinds this row as unselected.
                val stillSelected = pos == selectedPosition
                v.isSelected = stillSelected
                v.alpha = if (stillSelected) 1f else 0.86f
                v.scaleX = 1f
                v.scaleY = 1f
                v.translationZ = 0f
            }
        }

        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                seleccionar(pos)
                onEnteredFromPreviousPanel(folders[pos], pos)
                // Returning true consumes the key, so the default focus search to the right does
                // not also run.
                true
            } else {
                false
            }
        }
    }

    override fun getItemCount(): Int = folders.size

    fun actualizar(nuevos: List<LiveCategory>) {
        folders.clear()
        folders.addAll(nuevos)
        // Clamped the same way as in LiveCountryAdapter: a selection past the new end moves to the
        // last row.
        selectedPosition = if (folders.isEmpty()) 0 else selectedPosition.coerceIn(0, folders.lastIndex)
        notifyDataSetChanged()
    }

    fun seleccionar(position: Int) {
        if (folders.isEmpty()) return
        val safePosition = position.coerceIn(0, folders.lastIndex)
        val oldPosition = selectedPosition
        selectedPosition = safePosition

        // Skips notifying the old row when the selection does not change, so selecting the current
        // row again rebinds it only once.
        if (oldPosition in folders.indices && oldPosition != selectedPosition) {
            notifyItemChanged(oldPosition)
        }

        if (selectedPosition in folders.indices) {
            notifyItemChanged(selectedPosition)
        }
    }

}
