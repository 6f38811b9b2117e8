package com.talsaro.iptvapp

/**
 * One live stream: stream_id, name and stream_icon (blank when the provider gives none).
 */
data class LiveChannel(
    val id: String,
    val name: String,
    val icon: String
)
