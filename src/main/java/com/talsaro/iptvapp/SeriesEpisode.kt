/*
 * Holds one episode's ids, season and episode numbers, title and source.
 */
package com.talsaro.iptvapp

data class SeriesEpisode(
    val id: String,
    val episodeNumber: Int,
    val title: String,
    val extension: String,
    val season: Int,
    val directSource: String
)
