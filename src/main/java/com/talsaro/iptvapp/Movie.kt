/*
 * Immutable record of one movie: id, name, poster image source and extension.
 */
package com.talsaro.iptvapp

data class Movie(
    val id: String,
    val name: String,
    val poster: String,
    val extension: String
)
