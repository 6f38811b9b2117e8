/*
 * Keeps the user's favourite movies and series as JSON arrays in one private preferences file,
 * with one key for each kind and account. Each public call is synchronized on the object and reads
 * the stored array again. It edits that array as a list of JSON objects and writes it back whole,
 * so the preferences are the only state and nothing is cached. Movies and series are rebuilt from
 * the stored fields when read, and any missing field reads as an empty string.
 */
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
        // A blank or missing username falls back to "default", so use without a signed-in account
        // shares one list for each kind.
        val username = SessionManager(context).getUsername().trim().ifBlank { "default" }
        // The key is the kind plus the hash of the trimmed name, for example "movies_" followed by
        // the hash digits.
        return kind + "_" + username.hashCode()
    }

    @Synchronized
    fun toggleMovie(context: Context, movie: Movie) {
        toggle(context, "movies", JSONObject()
            .put("id", movie.id)
            .put("name", movie.name)
            .put("poster", movie.poster)
            .put("extension", movie.extension))
    }

    @Synchronized
    fun isMovieFavorite(context: Context, movieId: String): Boolean = contains(context, "movies", movieId)

    @Synchronized
    fun removeMovie(context: Context, movieId: String) = remove(context, "movies", movieId)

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
        toggle(context, "series", JSONObject().put("id", item.id).put("name", item.name).put("cover", item.cover))
    }

    @Synchronized
    fun isSeriesFavorite(context: Context, seriesId: String): Boolean = contains(context, "series", seriesId)

    @Synchronized
    fun removeSeries(context: Context, seriesId: String) = remove(context, "series", seriesId)

    @Synchronized
    fun getSeries(context: Context): List<SeriesItem> {
        return readAll(context, "series").map {
            SeriesItem(it.optString("id"), it.optString("name"), it.optString("cover"))
        }
    }

    // Removes the entry with the same id if there is one, else adds the entry first.
    private fun toggle(context: Context, kind: String, entry: JSONObject) {
        val id = entry.optString("id")
        // An entry with no id is never stored, because every lookup and removal matches by id.
        if (id.isBlank()) return
        val current = readAll(context, kind)
        if (current.any { it.optString("id") == id }) {
            remove(context, kind, id)
        } else {
            // New entries go in front, so getMovies and getSeries return the latest addition at
            // index 0.
            writeAll(context, kind, listOf(entry) + current)
        }
    }

    private fun contains(context: Context, kind: String, id: String): Boolean =
        id.isNotBlank() && readAll(context, kind).any { it.optString("id") == id }

    private fun remove(context: Context, kind: String, id: String) {
        // Removing an id that is not present writes the same list back unchanged.
        writeAll(context, kind, readAll(context, kind).filterNot { it.optString("id") == id })
    }

    // Entries with a blank id are skipped; unreadable data reads as an empty list.
    private fun readAll(context: Context, kind: String): List<JSONObject> {
        val raw = prefs(context).getString(storageKey(context, kind), "[]") ?: "[]"
        val array = try {
            JSONArray(raw)
        } catch (_: Exception) {
            // A stored value that cannot be parsed reads as empty, and the next write replaces it.
            return emptyList()
        }
        return (0 until array.length())
            .mapNotNull { array.optJSONObject(it) }
            .filter { it.optString("id").isNotBlank() }
    }

    private fun writeAll(context: Context, kind: String, items: List<JSONObject>) {
        val array = JSONArray()
        items.forEach { array.put(it) }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value for the next read.
        prefs(context).edit().putString(storageKey(context, kind), array.toString()).apply()
    }
}
