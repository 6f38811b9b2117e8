/*
 * Shows a movie's detail screen built from Intent extras, loads the poster and backdrop with Coil,
 * and offers play and "my list" buttons. The id, name, poster and extension read in onCreate are
 * kept in fields and later reused to build the Movie for FavoritesManager and the intent for
 * PlayerActivity. Button labels come from PlaybackProgressManager and FavoritesManager and are
 * refreshed in onResume, so returning to this screen shows current progress and favourite state.
 * The play button receives initial focus.
 */
package com.talsaro.iptvapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import coil.load

class MovieDetailActivity : AppCompatActivity() {
    private lateinit var poster: ImageView
    private lateinit var backdrop: ImageView
    private lateinit var title: TextView
    private lateinit var metadata: TextView
    private lateinit var genre: TextView
    private lateinit var plot: TextView
    private lateinit var playButton: TextView
    private lateinit var favoriteButton: TextView

    /**
     * These are filled from extras, with an empty string meaning the extra was missing. A blank
     * movieId makes both play and favourite clicks do nothing.
     */
    private var movieId: String = ""
    private var movieName: String = ""
    private var moviePoster: String = ""
    private var movieBackdrop: String = ""
    private var movieExtension: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        poster = findViewById(R.id.imgMovieDetailPoster)
        backdrop = findViewById(R.id.imgMovieBackdrop)
        title = findViewById(R.id.txtMovieDetailTitle)
        metadata = findViewById(R.id.txtMovieMetadata)
        genre = findViewById(R.id.txtMovieGenre)
        plot = findViewById(R.id.txtMoviePlot)
        playButton = findViewById(R.id.btnPlayMovie)
        favoriteButton = findViewById(R.id.btnFavoriteMovie)

        movieId = intent.getStringExtra("MOVIE_ID") ?: ""
        movieName = intent.getStringExtra("MOVIE_NAME") ?: "Película"
        moviePoster = intent.getStringExtra("MOVIE_POSTER") ?: ""
        movieBackdrop = intent.getStringExtra("MOVIE_BACKDROP") ?: ""
        movieExtension = intent.getStringExtra("MOVIE_EXTENSION") ?: ""

        // A plot that is present but blank also falls back to the default text.
        val movieDescription = intent.getStringExtra("MOVIE_PLOT")
            ?.takeIf { it.isNotBlank() }
            ?: "Sin sinopsis disponible"
        val movieGenre = intent.getStringExtra("MOVIE_GENRE") ?: ""
        val movieRating = intent.getStringExtra("MOVIE_RATING") ?: ""
        val movieYear = intent.getStringExtra("MOVIE_YEAR") ?: ""
        val movieDuration = intent.getStringExtra("MOVIE_DURATION") ?: ""

        title.text = movieName
        plot.text = movieDescription
        metadata.text = construirMetadata(movieRating, movieYear, movieDuration)
        // The metadata line is hidden when construirMetadata finds no non-blank parts.
        metadata.visibility = if (metadata.text.isBlank()) View.GONE else View.VISIBLE

        genre.text = movieGenre
        genre.visibility = if (movieGenre.isBlank()) View.GONE else View.VISIBLE

        // The placeholder is shown while loading and on error. A blank URL skips loading and shows
        // the placeholder directly.
        if (moviePoster.isNotBlank()) {
            poster.load(moviePoster) {
                crossfade(false)
                placeholder(R.drawable.catalog_poster_placeholder)
                error(R.drawable.catalog_poster_placeholder)
            }
        } else {
            poster.setImageResource(R.drawable.catalog_poster_placeholder)
        }

        if (movieBackdrop.isNotBlank()) {
            backdrop.load(movieBackdrop) {
                crossfade(false)
            }
        } else {
            // Without a URL the backdrop is cleared, leaving no image.
            backdrop.setImageDrawable(null)
        }

        configurarBotonPlay()
        configurarBotonFavorito()
        actualizarBotonFavorito()
        actualizarBotonReproducir()

        // Focus is requested through post, so it runs after onCreate returns and the layout is
        // attached.
        playButton.post {
            playButton.requestFocus()
        }
    }

    override fun onResume() {
        super.onResume()
        // The guards keep these calls from touching the buttons before onCreate has assigned them.
        if (::playButton.isInitialized) actualizarBotonReproducir()
        if (::favoriteButton.isInitialized) actualizarBotonFavorito()
    }

    private fun actualizarBotonReproducir() {
        if (movieId.isBlank()) {
            playButton.text = "▶   REPRODUCIR"
            return
        }
        // Progress is looked up by the "movie" type and the id. A null result gives the plain play
        // label. A progressPercent of 42 gives "CONTINUAR · 42%".
        val p = PlaybackProgressManager.get(this, "movie", movieId)
        playButton.text = if (p != null) "▶   CONTINUAR · ${p.progressPercent}%" else "▶   REPRODUCIR"
    }

    private fun configurarBotonPlay() {
        playButton.setOnClickListener {
            reproducirPelicula()
        }
        configurarAnimacionFoco(playButton)
    }

    private fun configurarBotonFavorito() {
        favoriteButton.setOnClickListener {
            // Toggles the favourite, then rebuilds the label from the stored state rather than
            // flipping it locally.
            if (movieId.isBlank()) return@setOnClickListener
            val m = Movie(movieId, movieName, moviePoster, movieExtension)
            FavoritesManager.toggleMovie(this, m)
            actualizarBotonFavorito()
        }
        configurarAnimacionFoco(favoriteButton)
    }

    private fun actualizarBotonFavorito() {
        val isFav = FavoritesManager.isMovieFavorite(this, movieId)
        favoriteButton.text = if (isFav) "✓   EN MI LISTA" else "+   MI LISTA"
    }

    private fun configurarAnimacionFoco(view: View) {
        // Any running animation is cancelled first, so rapid focus changes start from the current
        // scale. Gaining focus grows the view to 1.06 and lifts it 10dp over 120ms. Losing focus
        // reverses this over 100ms.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            if (hasFocus) {
                v.animate()
                    .scaleX(1.06f)
                    .scaleY(1.06f)
                    .translationZ(dpToPx(10f))
                    .setDuration(120L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            } else {
                v.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0f)
                    .setDuration(100L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }
    }

    /**
     * The movie name is sent under the CHANNEL_NAME key, and the content type "movie" under the
     * key from PlaybackEnginePreferences.
     */
    private fun reproducirPelicula() {
        if (movieId.isBlank()) return

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra(PlaybackEnginePreferences.EXTRA_CONTENT_TYPE, "movie")
        intent.putExtra("MOVIE_ID", movieId)
        intent.putExtra("MOVIE_EXTENSION", movieExtension)
        intent.putExtra("CHANNEL_NAME", movieName)
        intent.putExtra("CONTENT_POSTER", moviePoster)
        startActivity(intent)
    }

    /**
     * Joins the non-blank values in the order year, duration, rating. Year "2020", blank duration
     * and rating "7.5" give "2020   •   ★ 7.5". All blank gives an empty string, which hides the
     * view.
     */
    private fun construirMetadata(
        rating: String,
        year: String,
        duration: String
    ): String {
        val parts = mutableListOf<String>()

        if (year.isNotBlank()) parts.add(year)
        if (duration.isNotBlank()) parts.add(duration)
        if (rating.isNotBlank()) parts.add("★ $rating")

        return parts.joinToString("   •   ")
    }

    /**
     * Converts dp to pixels by multiplying by the screen density. At density 2.0, 10f becomes
     * 20px.
     */
    private fun dpToPx(value: Float): Float {
        return value * resources.displayMetrics.density
    }
}
