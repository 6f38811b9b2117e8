/*
 * Shows a fixed list of Movie items as poster-and-name cards, read by position, and reports a
 * click on any card through onMovieClick. Each bind loads the poster with Coil and adds a focus
 * zoom.
 */
package com.talsaro.iptvapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

class MovieAdapter(
    private val movies: List<Movie>,
    private val onMovieClick: (Movie) -> Unit
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    class MovieViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = itemView.findViewById(R.id.imgMoviePoster)
        val name: TextView = itemView.findViewById(R.id.txtMovieName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_movie, parent, false)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]

        holder.name.text = movie.name
        // Clearing the image first keeps a recycled holder from showing the previous movie's
        // poster while the new one loads, or at all when this poster is blank.
        holder.poster.setImageDrawable(null)
        if (movie.poster.isNotBlank()) {
            val imageLoader = Coil.imageLoader(holder.poster.context)
            val request = ImageRequest.Builder(holder.poster.context)
                .data(movie.poster)
                .target(holder.poster)
                .crossfade(false)
                .build()
            imageLoader.enqueue(request)
        }

        // Listeners are replaced on every bind so they capture the movie now bound to this holder.
        holder.itemView.setOnClickListener {
            onMovieClick(movie)
        }

        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // The focused card grows by 6% over 120 ms and shrinks back when focus leaves.
                view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start()
            } else {
                view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
        }
    }

    override fun getItemCount(): Int = movies.size
}
