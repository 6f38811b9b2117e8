/*
 * Groups a country's key, display name, emoji flag and category IDs.
 */
package com.talsaro.iptvapp

data class LiveCountryDefinition(
    val key: String,
    val name: String,
    val flag: String,
    val categoryIds: List<String>,
)
