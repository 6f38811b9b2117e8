/*
 * Binds LiveCountry rows to a RecyclerView, showing a flag, name and meta text for each. The flag
 * comes from the country's remote image URL through Coil when one is set, with a bundled drawable
 * chosen by country key as placeholder and error image. The adapter keeps one selected position,
 * which changes on a click, through seleccionar, or when actualizar replaces the list. Focus is
 * handled apart from selection: focus drives the dim overlay, scale and elevation, while selection
 * only sets the row's isSelected flag.
 */
package com.talsaro.iptvapp

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.dispose
import coil.request.ImageRequest

class LiveCountryAdapter(
    countries: List<LiveCountry>,
    private val onCountryClick: (LiveCountry, Int) -> Unit
) : RecyclerView.Adapter<LiveCountryAdapter.CountryViewHolder>() {

    /**
     * A mutable copy, so actualizar can swap the contents without changing the list the caller
     * passed in.
     */
    private val countries = countries.toMutableList()
    /**
     * Starts at 0 even with an empty list; actualizar and seleccionar keep it within
     * countries.indices whenever the list is non-empty.
     */
    private var selectedPosition = 0

    class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.imgCountryFlag)
        val dimOverlay: View = view.findViewById(R.id.viewCountryDim)
        val name: TextView = view.findViewById(R.id.txtLiveCountryName)
        val meta: TextView = view.findViewById(R.id.txtCountryMeta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_country, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val country = countries[position]
        // A result of 0 means there is no bundled flag for this key, so it is used neither as the
        // Coil placeholder or error image nor as a static image.
        val fallbackRes = getFlagResource(country.key)
        holder.flag.contentDescription = country.name

        // Three cases: a remote URL wins, with the bundled flag shown while it loads or if it
        // fails; otherwise the bundled drawable is shown; otherwise the image is cleared and set
        // INVISIBLE, so the row still keeps its space.
        if (country.imageUrl.isNotBlank()) {
            holder.flag.visibility = View.VISIBLE
            val imageLoader: ImageLoader = Coil.imageLoader(holder.flag.context)
            val request = ImageRequest.Builder(holder.flag.context)
                .data(country.imageUrl)
                .target(holder.flag)
            request.crossfade(true)
            if (fallbackRes != 0) {
                request.placeholder(fallbackRes)
                request.error(fallbackRes)
            }
            imageLoader.enqueue(request.build())
        } else if (fallbackRes != 0) {
            // A remote flag still loading for the row's last country would paint over this one.
            holder.flag.dispose()
            holder.flag.visibility = View.VISIBLE
            holder.flag.setImageResource(fallbackRes)
        } else {
            holder.flag.dispose()
            holder.flag.setImageDrawable(null)
            holder.flag.visibility = View.INVISIBLE
        }

        holder.name.text = country.name
        holder.meta.text = if (country.meta.isNotBlank()) country.meta else ""

        holder.itemView.isSelected = position == selectedPosition
        // On rebind the focus look is applied without animation, so a recycled holder does not
        // keep the scale or overlay left from the row it showed before.
        aplicarEstadoVisual(holder, holder.itemView.hasFocus(), animate = false)

        holder.itemView.setOnClickListener {
            // The position is read at click time instead of using the bound position, because rows
            // can shift after binding; NO_POSITION means the holder no longer maps to an item.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

            // The selection is updated before the callback, so onCountryClick runs with the
            // adapter already pointing at pos.
            seleccionar(pos)
            onCountryClick(countries[pos], pos)
        }

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            aplicarEstadoVisual(holder, hasFocus, animate = true)
        }
    }

    override fun getItemCount(): Int = countries.size

    fun actualizar(nuevos: List<LiveCountry>) {
        countries.clear()
        countries.addAll(nuevos)
        // Keeps the old selection when it still fits, otherwise moves it to the last row: with
        // selection 5 and a new list of 3 items it becomes 2.
        selectedPosition = if (countries.isEmpty()) 0 else selectedPosition.coerceIn(0, countries.lastIndex)
        notifyDataSetChanged()
    }

    fun seleccionar(position: Int) {
        if (countries.isEmpty()) return
        // Out-of-range input is clamped rather than rejected: with 21 items, seleccionar(40)
        // selects 20 and seleccionar(-1) selects 0.
        val safePosition = position.coerceIn(0, countries.lastIndex)
        val oldPosition = selectedPosition
        selectedPosition = safePosition

        // Both rows are rebound so onBindViewHolder redraws isSelected; when the new position
        // equals the old one, that row is notified twice.
        if (oldPosition in countries.indices) {
            notifyItemChanged(oldPosition)
        }
        if (selectedPosition in countries.indices) {
            notifyItemChanged(selectedPosition)
        }
    }

    private fun aplicarEstadoVisual(holder: CountryViewHolder, focused: Boolean, animate: Boolean) {
        val root = holder.itemView
        // Cancelling any running animation first stops an earlier focus-in or focus-out from
        // finishing on top of the state set below.
        root.animate().cancel()
        holder.dimOverlay.animate().cancel()

        // Focused rows get white text, no overlay, 1.5% extra scale and 10dp elevation; unfocused
        // rows get #E8E8E8 text, a 0.52 alpha overlay, normal scale and no elevation. Focus-in
        // animates over 130/120 ms and focus-out over 110/100 ms.
        if (focused) {
            holder.name.setTextColor(Color.WHITE)

            if (animate) {
                holder.dimOverlay.animate()
                    .alpha(0f)
                    .setDuration(130)
                    .start()

                root.animate()
                    .scaleX(1.015f)
                    .scaleY(1.015f)
                    .translationZ(root.dpToPx(10f))
                    .setDuration(120)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            } else {
                holder.dimOverlay.alpha = 0f
                root.scaleX = 1.015f
                root.scaleY = 1.015f
                root.translationZ = root.dpToPx(10f)
            }
        } else {
            holder.name.setTextColor(Color.parseColor("#E8E8E8"))

            if (animate) {
                holder.dimOverlay.animate()
                    .alpha(0.52f)
                    .setDuration(110)
                    .start()

                root.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(100)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            } else {
                holder.dimOverlay.alpha = 0.52f
                root.scaleX = 1f
                root.scaleY = 1f
                root.translationZ = 0f
            }
        }
    }

    private fun getFlagResource(key: String): Int {
        // Keys are trimmed and lowercased, so " MX" matches like "mx"; the 21 keys here are the
        // same as those in LiveCountryConfig, and any other key yields 0.
        return when (key.trim().lowercase()) {
            "mx" -> R.drawable.mexico
            "us" -> R.drawable.estados_unidos
            "es" -> R.drawable.espana
            "ar" -> R.drawable.argentina
            "bo" -> R.drawable.bolivia
            "br" -> R.drawable.brasil
            "cl" -> R.drawable.chile
            "co" -> R.drawable.colombia
            "cr" -> R.drawable.costa_rica
            "do" -> R.drawable.republica_dominicana
            "ec" -> R.drawable.ecuador
            "sv" -> R.drawable.el_salvador
            "gt" -> R.drawable.guatemala
            "hn" -> R.drawable.honduras
            "ni" -> R.drawable.nicaragua
            "pa" -> R.drawable.panama
            "py" -> R.drawable.paraguay
            "pe" -> R.drawable.peru
            "pr" -> R.drawable.puerto_rico
            "uy" -> R.drawable.uruguay
            "ve" -> R.drawable.venezuela
            else -> 0
        }
    }

    private fun View.dpToPx(dp: Float): Float {
        // Converts using screen density: 10dp at density 2.0 gives 20px.
        return dp * resources.displayMetrics.density
    }
}
