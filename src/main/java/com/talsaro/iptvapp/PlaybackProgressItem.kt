/*
 * Holds one saved playback position, with the movie or series-episode details needed to resume it,
 * and derives a watched percentage from position and duration.
 */
package com.talsaro.iptvapp

data class PlaybackProgressItem(
    val type: String,
    val contentId: String,
    val contentName: String,
    val poster: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val movieExtension: String = "",
    val seriesId: String = "",
    val seriesName: String = "",
    val seriesCover: String = "",
    val seasonNumber: Int = -1,
    val episodeNumber: Int = -1,
    val episodeExtension: String = ""
) {
    val progressPercent: Int
        get() {
            // The percentage is truncated and then clamped, so 30000 of 90000 ms gives 33. A zero
            // or negative duration gives 0, and a position past the end gives 100.
            if (durationMs <= 0L) return 0
            return ((positionMs.toDouble() / durationMs.toDouble()) * 100.0)
                .toInt()
                .coerceIn(0, 100)
        }
}
