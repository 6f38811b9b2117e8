package com.talsaro.iptvapp

/**
 * One live category of the provider (category_id, category_name), also used for the CMS folders.
 */
data class LiveCategory(
    val id: String,
    val name: String
)
