package com.talsaro.iptvapp

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * "Mi lista": the movies and series the user keeps, newest first, one list per account.
 */
object FavoritesManager {
    private const val PREFS_NAME = "raza_tv_favorites"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The saved session names the account, because the catalogue screens don't load it into
     * XtreamConfig.
     */
    private fun storageKey(context: Context, kind: String): String {
        val username = SessionManager(context).getUsername().trim().ifBlank { "default" }
        return kind + "_" + username.hashCode()
    }

    @Synchronized
    fun toggleMovie(context: Context, movie: Movie) {
        if (movie.id.isBlank()) return
        val current = getMovies(context)
        if (current.any { it.id == movie.id }) {
            writeMovies(context, current.filterNot { it.id == movie.id })
        } else {
            writeMovies(context, listOf(movie) + current)
        }
    }

    @Synchronized
    fun isMovieFavorite(context: Context, movieId: String): Boolean {
        if (movieId.isBlank()) return false
        return getMovies(context).any { it.id == movieId }
    }

    @Synchronized
    fun removeMovie(context: Context, movieId: String) {
        writeMovies(context, getMovies(context).filterNot { it.id == movieId })
    }

    @Synchronized
    fun getMovies(context: Context): List<Movie> {
        return readAll(context, "movies").map {
            Movie(
                it.optString("id"),
                it.optString("name"),
                it.optString("poster"),
                it.optString("extension")
            )
        }
    }

    @Synchronized
    fun toggleSeries(context: Context, item: SeriesItem) {
        if (item.id.isBlank()) return
        val current = getSeries(context)
        if (current.any { it.id == item.id }) {
            writeSeries(context, current.filterNot { it.id == item.id })
        } else {
            writeSeries(context, listOf(item) + current)
        }
    }

    @Synchronized
    fun isSeriesFavorite(context: Context, seriesId: String): Boolean {
        if (seriesId.isBlank()) return false
        return getSeries(context).any { it.id == seriesId }
    }

    @Synchronized
    fun removeSeries(context: Context, seriesId: String) {
        writeSeries(context, getSeries(context).filterNot { it.id == seriesId })
    }

    @Synchronized
    fun getSeries(context: Context): List<SeriesItem> {
        return readAll(context, "series").map {
            SeriesItem(it.optString("id"), it.optString("name"), it.optString("cover"))
        }
    }

    private fun writeMovies(context: Context, movies: List<Movie>) {
        writeAll(context, "movies", movies.map {
            JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("poster", it.poster)
                .put("extension", it.extension)
        })
    }

    private fun writeSeries(context: Context, series: List<SeriesItem>) {
        writeAll(context, "series", series.map {
            JSONObject().put("id", it.id).put("name", it.name).put("cover", it.cover)
        })
    }

    // Entries with a blank id are skipped; unreadable data reads as an empty list.
    private fun readAll(context: Context, kind: String): List<JSONObject> {
        val raw = prefs(context).getString(storageKey(context, kind), "[]") ?: "[]"
        val array = try {
            JSONArray(raw)
        } catch (_: Exception) {
            return emptyList()
        }
        return (0 until array.length())
            .mapNotNull { array.optJSONObject(it) }
            .filter { it.optString("id").isNotBlank() }
    }

    private fun writeAll(context: Context, kind: String, items: List<JSONObject>) {
        val array = JSONArray()
        items.forEach { array.put(it) }
        prefs(context).edit().putString(storageKey(context, kind), array.toString()).apply()
    }
}
