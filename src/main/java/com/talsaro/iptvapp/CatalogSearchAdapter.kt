/*
 * Shows catalog search results as poster cards in a RecyclerView that is either a spanCount-column
 * grid or a compact single row, and handles TV D-pad focus itself. submitList diffs the new list
 * against a snapshot of items by id and type, replaces items, then dispatches the changes.
 * setCompactMode flips a shared flag and rebinds with a layout-only payload, so aplicarModoVisual
 * resizes cards without reloading posters. Key listeners move focus through enfocarPosicion and
 * hand it out through onMoveUp at the top edge.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

class CatalogSearchAdapter(
    private val spanCount: Int,
    private val onItemClick: (CatalogSearchItem, Int) -> Unit,
    private val onItemFocused: (Int) -> Unit,
    private val onMoveUp: () -> Unit,
) : RecyclerView.Adapter<CatalogSearchAdapter.ViewHolder>() {

    /**
     * Backing list, replaced wholesale only by submitList; every position the listeners look up
     * indexes into it.
     */
    private val items = mutableListOf<CatalogSearchItem>()
    /**
     * Read at event time by the focus and key listeners, so a change affects them without
     * rebinding.
     */
    private var compactMode = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_catalog_search_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Sizes come first so a recycled holder last bound in the other mode is corrected before
        // content is set.
        aplicarModoVisual(holder)
        holder.title.text = item.name

        // The placeholder also serves as the error image, so a recycled card shows it rather than
        // the previous poster while the request runs.
        val request = ImageRequest.Builder(holder.poster.context)
            .data(item.image)
            .target(holder.poster)
            .crossfade(false)
            .placeholder(R.drawable.catalog_poster_placeholder)
            .error(R.drawable.catalog_poster_placeholder)
            .build()
        Coil.imageLoader(holder.poster.context).enqueue(request)

        holder.root.setOnClickListener {
            // Position is read at click time, not captured at bind, because diff updates can move
            // a holder without rebinding it.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                onItemClick(items[pos], pos)
            }
        }

        // Cancelling first keeps a running grow or shrink from fighting the new one when focus
        // changes quickly.
        holder.root.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()
            if (hasFocus) {
                val scale = if (compactMode) 1.04f else 1.06f
                view.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationZ(dpToPx(view, if (compactMode) 8f else 12f))
                    .setDuration(110)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onItemFocused(pos)
                }
            } else {
                view.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationZ(0f)
                    .setDuration(90)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        // D-pad navigation: a single row in compact mode, otherwise a grid of spanCount columns.
        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }

            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return@setOnKeyListener false
            }

            // Without a RecyclerView parent the key is left unhandled, so the default focus search
            // applies.
            val recycler = holder.itemView.parent as? RecyclerView ?: return@setOnKeyListener false

            if (compactMode) {
                return@setOnKeyListener when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // At either end the key is still consumed, which keeps focus on the edge
                        // card.
                        val prev = position - 1
                        if (prev >= 0) enfocarPosicion(recycler, prev)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val next = position + 1
                        if (next < itemCount) enfocarPosicion(recycler, next)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        onMoveUp()
                        true
                    }
                    // Down is consumed so focus cannot leave the single row.
                    KeyEvent.KEYCODE_DPAD_DOWN -> true
                    else -> false
                }
            }

            // Column within the grid: spanCount 5 and position 7 give column 2; up targets 2, and
            // down targets 12 only if that index exists.
            val column = position % spanCount
            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (column > 0) enfocarPosicion(recycler, position - 1)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Right stops at the last column or the last item and does not wrap to the
                    // next row.
                    if (column < spanCount - 1 && position + 1 < itemCount) {
                        enfocarPosicion(recycler, position + 1)
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // From the first row, e.g. position 3 with spanCount 5 gives target -2, so
                    // focus is handed out through onMoveUp.
                    val target = position - spanCount
                    if (target >= 0) {
                        enfocarPosicion(recycler, target)
                    } else {
                        onMoveUp()
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val target = position + spanCount
                    if (target < itemCount) {
                        enfocarPosicion(recycler, target)
                    }
                    true
                }
                else -> false
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * A layout-only payload just resizes the card, skipping text, poster and listener setup; any
     * other bind falls through to the full two-argument bind.
     */
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.contains(PAYLOAD_LAYOUT)) {
            aplicarModoVisual(holder)
            return
        }

        super.onBindViewHolder(holder, position, payloads)
    }

    fun submitList(nuevos: List<CatalogSearchItem>) {
        // Both lists are copied so the diff callback reads stable snapshots even after items is
        // cleared below.
        val anteriores = items.toList()
        val actualizados = nuevos.toList()

        if (anteriores == actualizados) {
            return
        }

        // With move detection off, a reordered item is reported as a removal plus an insertion.
        val diff = DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = anteriores.size

                override fun getNewListSize(): Int = actualizados.size

                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    val oldItem = anteriores[oldItemPosition]
                    val newItem = actualizados[newItemPosition]
                    // Identity is id together with type, so equal ids of different types count as
                    // distinct items.
                    return oldItem.id == newItem.id && oldItem.type == newItem.type
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    return anteriores[oldItemPosition] == actualizados[newItemPosition]
                }
            },
            false
        )

        // items must hold the new list before dispatch so getItemCount matches the notifications
        // being sent.
        items.clear()
        items.addAll(actualizados)
        diff.dispatchUpdatesTo(this)
    }

    fun actualizar(nuevos: List<CatalogSearchItem>) {
        submitList(nuevos)
    }

    /**
     * An unchanged mode is a no-op; otherwise every bound card gets the layout payload instead of
     * a full rebind.
     */
    fun setCompactMode(compact: Boolean) {
        if (compactMode == compact) return
        compactMode = compact
        if (itemCount > 0) {
            notifyItemRangeChanged(0, itemCount, PAYLOAD_LAYOUT)
        }
    }

    /**
     * Compact cards get a fixed 100dp width, grid cards fill their cell; margins apply only when
     * the params support them, and dp values truncate, e.g. 11dp at density 1.5 gives 16px.
     */
    private fun aplicarModoVisual(holder: ViewHolder) {
        val params = holder.root.layoutParams
        params.width = if (compactMode) holder.root.dpToPxInt(100f) else ViewGroup.LayoutParams.MATCH_PARENT
        params.height = holder.root.dpToPxInt(if (compactMode) 150f else 250f)
        (params as? ViewGroup.MarginLayoutParams)?.setMargins(
            if (compactMode) holder.root.dpToPxInt(4f) else holder.root.dpToPxInt(11f),
            if (compactMode) holder.root.dpToPxInt(4f) else holder.root.dpToPxInt(11f),
            if (compactMode) holder.root.dpToPxInt(4f) else holder.root.dpToPxInt(11f),
            if (compactMode) holder.root.dpToPxInt(6f) else holder.root.dpToPxInt(18f)
        )
        holder.root.layoutParams = params

        val posterParams = holder.poster.layoutParams
        posterParams.height = holder.poster.dpToPxInt(if (compactMode) 110f else 194f)
        holder.poster.layoutParams = posterParams

        holder.title.textSize = if (compactMode) 9.5f else 11.5f
        holder.title.maxLines = 2
    }

    private fun enfocarPosicion(recycler: RecyclerView, position: Int) {
        // Out-of-range targets are ignored, so callers may pass an index past either end.
        if (position !in 0 until itemCount) return

        // Scrolling comes first because an off-screen position has no holder to focus; if both
        // lookups below fail, focus stays where it was.
        recycler.scrollToPosition(position)
        // The holder may not be laid out yet after scrolling; retry once shortly after.
        recycler.post {
            val holder = recycler.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                recycler.postDelayed({
                    recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }, 50L)
            }
        }
    }

    private fun dpToPx(view: View, dp: Float): Float {
        return dp * view.resources.displayMetrics.density
    }

    private fun View.dpToPxInt(dp: Float): Int {
        return (dp * resources.displayMetrics.density).toInt()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val root: View = view.findViewById(R.id.searchResultRoot)

        val poster: ImageView = view.findViewById(R.id.imgSearchPoster)

        val title: TextView = view.findViewById(R.id.txtSearchResultTitle)

    }

    companion object {
        /**
         * Payload marker that onBindViewHolder matches to run only the visual-mode update.
         */
        private const val PAYLOAD_LAYOUT = "search_layout"
    }

}
