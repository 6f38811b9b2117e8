/*
 * Pairs a season's number with its display name.
 */
package com.talsaro.iptvapp

data class SeriesSeason(
    val number: Int,
    val name: String
)
