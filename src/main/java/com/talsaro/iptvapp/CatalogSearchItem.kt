/*
 * Immutable search result; submitList diffs these by id and type.
 */
package com.talsaro.iptvapp

data class CatalogSearchItem(
    val type: String,
    val id: String,
    val name: String,
    val image: String,
    val extension: String = ""
)
