/*
 * Immutable row from live_groups, as built by SupabaseApi.obtenerGruposEnVivo.
 */
package com.talsaro.iptvapp

data class SupabaseLiveGroup(
    val id: String,
    val sectionId: String,
    val key: String,
    val name: String,
    val imageUrl: String,
    val enabled: Boolean,
    val sortOrder: Int
)
