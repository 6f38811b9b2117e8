/*
 * Keeps a per-user list of partly watched movies and episodes in SharedPreferences, stored as one
 * JSON array string, so playback can resume later. save, remove, get and getContinueWatching each
 * read the whole array through getAllInternal. save and remove then write the whole result back
 * through writeAll. Every public method synchronizes on the object, so one caller's
 * read-modify-write cannot interleave with another's. An item stays stored only while its position
 * is at least one minute and below 92 percent of its duration; outside that window save deletes
 * the entry instead.
 */
package com.talsaro.iptvapp

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object PlaybackProgressManager {
    private const val PREFS_NAME = "raza_tv_playback_progress"
    /**
     * Cap on stored entries; save keeps only the most recently updated ones.
     */
    private const val MAX_ITEMS = 100
    /**
     * Positions under one minute are not worth resuming, so save drops such entries and
     * getContinueWatching hides them.
     */
    const val MIN_RESUME_POSITION_MS = 60_000L
    /**
     * Fraction of the duration at which content counts as finished: for a 60 min title, 55 min
     * gives 0.917 and is kept, while 56 min gives 0.933 and is removed.
     */
    private const val COMPLETED_RATIO = 0.92

    const val TYPE_MOVIE = "movie"
    const val TYPE_EPISODE = "episode"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The list is keyed by the hash of the trimmed username, so each account sees its own entries,
     * and a blank username uses the key built from "default". The key is recomputed on every
     * access, so a new username switches to a different list without moving any data.
     */
    private fun storageKey(): String {
        val username = XtreamConfig.USERNAME.trim().ifBlank { "default" }
        return "items_" + username.hashCode()
    }

    @Synchronized
    fun save(context: Context, item: PlaybackProgressItem) {
        // Items with no id, no type or a non-positive duration are ignored silently; the
        // completion ratio below needs a positive duration.
        if (item.contentId.isBlank() || item.type.isBlank() || item.durationMs <= 0L) return

        // Under a minute, any earlier entry for this content is deleted rather than overwritten,
        // so restarting a title clears its resume point.
        if (item.positionMs < MIN_RESUME_POSITION_MS) {
            remove(context, item.type, item.contentId)
            return
        }

        val completionRatio = item.positionMs.toDouble() / item.durationMs.toDouble()
        if (completionRatio >= COMPLETED_RATIO) {
            remove(context, item.type, item.contentId)
            return
        }

        // Replace any entry with the same type and id, put the new item first, then keep the 100
        // newest by updatedAt; the stable sort keeps the new item ahead of an older one with the
        // same timestamp.
        val current = getAllInternal(context).toMutableList()
        current.removeAll { it.type == item.type && it.contentId == item.contentId }
        current.add(0, item)

        writeAll(context, current.sortedByDescending { it.updatedAt }.take(MAX_ITEMS))
    }

    @Synchronized
    fun get(context: Context, type: String, contentId: String): PlaybackProgressItem? {
        if (type.isBlank() || contentId.isBlank()) return null
        return getAllInternal(context).firstOrNull {
            it.type == type && it.contentId == contentId
        }
    }

    @Synchronized
    fun getContinueWatching(context: Context): List<PlaybackProgressItem> {
        // Applies the same window as save to whatever is stored and returns it newest first; an
        // entry read back with duration 0 is excluded here.
        return getAllInternal(context)
            .filter { item ->
                item.positionMs >= MIN_RESUME_POSITION_MS &&
                        item.durationMs > 0L &&
                        (item.positionMs.toDouble() / item.durationMs.toDouble()) < COMPLETED_RATIO
            }
            .sortedByDescending { it.updatedAt }
    }

    @Synchronized
    fun remove(context: Context, type: String, contentId: String) {
        if (type.isBlank() || contentId.isBlank()) return
        // The array is written back even when nothing matched.
        val updated = getAllInternal(context).filterNot {
            it.type == type && it.contentId == contentId
        }
        writeAll(context, updated)
    }

    @Synchronized
    fun clear(context: Context) {
        // Deletes only the current user's key; lists stored under other usernames remain.
        prefs(context).edit().remove(storageKey()).apply()
    }

    private fun getAllInternal(context: Context): List<PlaybackProgressItem> {
        // A missing key yields an empty array, so a first run returns an empty list.
        val raw = prefs(context).getString(storageKey(), "[]") ?: "[]"
        val result = mutableListOf<PlaybackProgressItem>()

        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                // Non-object elements and entries without type or content_id are skipped; absent
                // fields fall back to empty strings, 0, or -1 for the season and episode numbers.
                val obj = array.optJSONObject(index) ?: continue
                val type = obj.optString("type")
                val contentId = obj.optString("content_id")
                if (type.isBlank() || contentId.isBlank()) continue

                result.add(
                    PlaybackProgressItem(
                        type = type,
                        contentId = contentId,
                        contentName = obj.optString("content_name"),
                        poster = obj.optString("poster"),
                        positionMs = obj.optLong("position_ms", 0L),
                        durationMs = obj.optLong("duration_ms", 0L),
                        updatedAt = obj.optLong("updated_at", 0L),
                        movieExtension = obj.optString("movie_extension"),
                        seriesId = obj.optString("series_id"),
                        seriesName = obj.optString("series_name"),
                        seriesCover = obj.optString("series_cover"),
                        seasonNumber = obj.optInt("season_number", -1),
                        episodeNumber = obj.optInt("episode_number", -1),
                        episodeExtension = obj.optString("episode_extension")
                    )
                )
            }
        } catch (_: Exception) {
            // If parsing throws, the items already collected are returned, which is an empty list
            // when the stored string is not a valid JSON array.
            return result
        }

        return result
    }

    private fun writeAll(context: Context, items: List<PlaybackProgressItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("type", item.type)
                put("content_id", item.contentId)
                put("content_name", item.contentName)
                put("poster", item.poster)
                put("position_ms", item.positionMs)
                put("duration_ms", item.durationMs)
                put("updated_at", item.updatedAt)
                put("movie_extension", item.movieExtension)
                put("series_id", item.seriesId)
                put("series_name", item.seriesName)
                put("series_cover", item.seriesCover)
                put("season_number", item.seasonNumber)
                put("episode_number", item.episodeNumber)
                put("episode_extension", item.episodeExtension)
            })
        }
        // The key names above must match those read in getAllInternal; apply() updates the
        // in-memory preferences at once and writes to disk in the background, so a following read
        // in this process sees the new list.
        prefs(context).edit().putString(storageKey(), array.toString()).apply()
    }
}
