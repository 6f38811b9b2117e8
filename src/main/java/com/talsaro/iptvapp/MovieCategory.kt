package com.talsaro.iptvapp

/**
 * One VOD category: category_id and category_name.
 */
data class MovieCategory(
    val id: String,
    val name: String
)
