/*
 * Shows live channels as a grid of focusable cells for D-pad navigation, binding each cell's name
 * and logo and reporting clicks, focus and left-edge moves back through the constructor callbacks.
 * Key handling works out neighbour positions from spanCount rather than relying on the default
 * focus search. It then scrolls to the target and focuses it through enfocarPosicion, which
 * retries once if the cell is not laid out yet. The channel list is a private copy that actualizar
 * replaces wholesale. spanCount must equal the grid's column count and must not be zero, because
 * the column is computed with it.
 */
package com.talsaro.iptvapp

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest

class LiveChannelGridAdapter(
    channels: List<LiveChannel>,
    private val spanCount: Int,
    private val onChannelClick: (LiveChannel, Int) -> Unit,
    private val onFocused: (Int) -> Unit,
    private val onMoveLeft: (Int) -> Unit
) : RecyclerView.Adapter<LiveChannelGridAdapter.ChannelViewHolder>() {

    /**
     * Copied into a new mutable list so actualizar can swap the contents without touching the
     * caller's list.
     */
    private val channels = channels.toMutableList()

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtLiveChannelName)
        val logo: ImageView = view.findViewById(R.id.imgLiveChannelLogo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_channel_grid, parent, false)

        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]

        holder.name.text = channel.name

        // Recycled holders still show the previous channel's logo, or may still be loading it, so
        // cancel and clear it before loading or when the icon is blank.
        holder.logo.dispose()
        holder.logo.setImageDrawable(null)

        if (channel.icon.isNotBlank()) {
            val logo = holder.logo
            val loader = Coil.imageLoader(logo.context)
            val request = ImageRequest.Builder(logo.context)
                .data(channel.icon)
                .target(logo)
                .crossfade(false)
                .build()
            loader.enqueue(request)
        }

        // Listeners read bindingAdapterPosition when the event fires instead of capturing
        // position, so they stay correct after items move; NO_POSITION means the holder is no
        // longer bound and the event is ignored.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            onChannelClick(channels[pos], pos)
        }

        // Any running animation is cancelled first, so a quick focus in and out does not leave the
        // cell stuck partway through a scale.
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()

            if (hasFocus) {
                // The focused cell grows by 4.5% and lifts 10dp; onFocused is only reported when
                // the holder still has a valid position.
                view.animate()
                    .scaleX(1.045f)
                    .scaleY(1.045f)
                    .translationZ(view.dpToPx(10f))
                    .setDuration(110)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onFocused(pos)
                }
            } else {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(90)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        // Only ACTION_DOWN is handled, so key-up events pass through. Every arrow key returns true
        // even when no move is possible, which keeps focus pinned at the grid edges. The one
        // exception is left in column 0, which goes to onMoveLeft instead.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false

            // If the item is not a direct child of a RecyclerView, the key is not consumed.
            val recyclerView = holder.itemView.parent as? RecyclerView
                ?: return@setOnKeyListener false

            // Example with spanCount 4 and pos 9: column is 1, up targets 5, and down targets 13
            // only if 13 < itemCount.
            val column = pos % spanCount

            return@setOnKeyListener when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val target = pos - spanCount
                    if (target >= 0) {
                        recyclerView.enfocarPosicion(target)
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val target = pos + spanCount
                    if (target < itemCount) {
                        recyclerView.enfocarPosicion(target)
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left from the first column hands the position to the caller instead of
                    // moving within the grid.
                    if (column == 0) {
                        onMoveLeft(pos)
                    } else {
                        recyclerView.enfocarPosicion(pos - 1)
                    }
                    true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val target = pos + 1
                    // Right stops at the last column or the last item; with spanCount 4, pos 7 is
                    // column 3, so nothing moves.
                    if (column < spanCount - 1 && target < itemCount) {
                        recyclerView.enfocarPosicion(target)
                    }
                    true
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = channels.size

    /**
     * Replaces every channel and rebinds all cells; positions held by callbacks afterwards refer
     * to the new list.
     */
    fun actualizar(nuevos: List<LiveChannel>) {
        channels.clear()
        channels.addAll(nuevos)
        notifyDataSetChanged()
    }

    private fun RecyclerView.enfocarPosicion(position: Int) {
        if (position !in 0 until itemCount) return

        // Scrolling first makes the target's holder exist. The post then waits for the layout pass
        // before looking it up. If it is still missing after the single 55 ms retry, focus stays
        // where it was.
        scrollToPosition(position)

        post {
            val holder = findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
                return@post
            }

            // The holder may not be laid out yet after scrolling; retry once shortly after
            postDelayed({
                val delayedHolder = findViewHolderForAdapterPosition(position)
                delayedHolder?.itemView?.requestFocus()
            }, 55)
        }
    }

    /**
     * Converts dp to pixels by screen density, e.g. 10dp at density 2.0 gives 20px.
     */
    private fun View.dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }
}
