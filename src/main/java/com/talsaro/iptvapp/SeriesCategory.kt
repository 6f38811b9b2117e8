package com.talsaro.iptvapp

/**
 * One series category: category_id and category_name.
 */
data class SeriesCategory(
    val id: String,
    val name: String
)
