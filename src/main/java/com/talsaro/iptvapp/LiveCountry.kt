/*
 * Country entry holding its categories, with meta defaulting to empty.
 */
package com.talsaro.iptvapp

data class LiveCountry(
    val key: String,
    val name: String,
    val imageUrl: String,
    val categories: List<LiveCategory>,
    val meta: String = ""
)
