/*
 * Shows movies as a poster grid, binding each title and image into an inflated item and wiring
 * click, focus and D-pad key listeners onto its root view. The adapter keeps the caller's mutable
 * list and replaces its contents in place when actualizar is called. A focused card scales up,
 * gains elevation and reports its position to onMovieFocused. Arrow keys compute a neighbour
 * position from spanCount and pass it to enfocarPosicion, which scrolls and then requests focus
 * once the target is laid out. Pressing left in the first column calls onMoveLeft instead.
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

import coil.load

class MoviePosterAdapter(
    private val movies: MutableList<Movie>,
    private val spanCount: Int,
    private val onMovieClick: (Movie, Int) -> Unit,
    private val onMovieFocused: (Int) -> Unit,
    private val onMoveLeft: (Int) -> Unit
) : RecyclerView.Adapter<MoviePosterAdapter.MovieViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie_poster, parent, false)

        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]

        holder.title.text = movie.name
        // The same drawable is used while loading and on failure, so a failed poster looks like an
        // empty slot rather than a broken image.
        holder.poster.load(movie.poster) {
            crossfade(false)
            placeholder(R.drawable.catalog_poster_placeholder)
            error(R.drawable.catalog_poster_placeholder)
        }

        holder.root.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, because
            // items can shift while the holder stays bound; NO_POSITION means a pending update, so
            // the click is dropped.
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                onMovieClick(movies[currentPosition], currentPosition)
            }
        }

        holder.root.setOnFocusChangeListener { view, hasFocus ->
            view.animate().cancel()

            if (hasFocus) {
                view.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .translationZ(12f.dpToPx(view))
                    .setDuration(120)
                    .setInterpolator(DecelerateInterpolator())
                    .start()

                val currentPosition = holder.bindingAdapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    onMovieFocused(currentPosition)
                }
            } else {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(100)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }

        // D-pad navigation over the grid; leaving the first column is delegated to onMoveLeft
        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnKeyListener false

            val recyclerView = holder.itemView.parent as? RecyclerView ?: return@setOnKeyListener false
            // Columns come from the position alone, so rows must be full from position 0; with
            // spanCount 5, position 12 is in column 2.
            val columnIndex = currentPosition % spanCount

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val nextPosition = currentPosition + 1
                    // With spanCount 5, position 4 is in column 4, so right does nothing; the last
                    // item in a short row also stops here.
                    val hasTargetInRow = columnIndex < spanCount - 1 && nextPosition < itemCount

                    if (hasTargetInRow) {
                        enfocarPosicion(recyclerView, nextPosition)
                    }

                    // The key is consumed even when nothing moves, so the default focus search
                    // cannot take focus out of the grid sideways.
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (columnIndex == 0) {
                        onMoveLeft(currentPosition)
                    } else {
                        enfocarPosicion(recyclerView, currentPosition - 1)
                    }

                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Down goes to the same column one row lower, for example 7 to 12 with
                    // spanCount 5; it does nothing if the last row is too short.
                    val targetPosition = currentPosition + spanCount
                    if (targetPosition < itemCount) {
                        enfocarPosicion(recyclerView, targetPosition)
                    }

                    true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    val targetPosition = currentPosition - spanCount
                    if (targetPosition >= 0) {
                        enfocarPosicion(recyclerView, targetPosition)
                    }

                    true
                }

                else -> false
            }
        }
    }

    override fun getItemCount(): Int = movies.size

    /**
     * Clears and refills the list passed to the constructor, so the caller's list changes too,
     * then rebinds every item.
     */
    fun actualizar(newMovies: List<Movie>) {
        movies.clear()
        movies.addAll(newMovies)
        notifyDataSetChanged()
    }

    private fun enfocarPosicion(recyclerView: RecyclerView, position: Int) {
        if (position < 0 || position >= itemCount) return

        // The target may not have a view yet, so focus is requested after the scroll has been
        // posted and laid out.
        recyclerView.scrollToPosition(position)
        recyclerView.post {
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                // If the view is still missing after one frame, focus is tried once more 50 ms
                // later; if that fails, focus stays where it was.
                recyclerView.postDelayed({
                    recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }, 50)
            }
        }
    }

    private fun Float.dpToPx(view: View): Float {
        return this * view.resources.displayMetrics.density
    }

    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.movieRoot)
        val poster: ImageView = view.findViewById(R.id.imgMoviePoster)
        val title: TextView = view.findViewById(R.id.txtMovieTitle)
    }
}
