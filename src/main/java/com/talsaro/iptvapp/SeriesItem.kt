/*
 * Holds one series entry: its id, name and cover string.
 */
package com.talsaro.iptvapp

data class SeriesItem(
    val id: String,
    val name: String,
    val cover: String
)
