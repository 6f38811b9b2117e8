/*
 * Immutable row from live_group_assignments, built by SupabaseApi.obtenerAsignacionesGrupos.
 */
package com.talsaro.iptvapp

data class SupabaseLiveGroupAssignment(
    val groupId: String,
    val categoryId: String,
    val categoryName: String,
    val customName: String,
    val enabled: Boolean,
    val sortOrder: Int
)
