/*
 * Links one quick-access entry to a category, with custom name, flag and order.
 */
package com.talsaro.iptvapp

data class SupabaseQuickAccessAssignment(
    val quickAccessId: String,
    val categoryId: String,
    val categoryName: String,
    val customName: String,
    val enabled: Boolean,
    val sortOrder: Int
)
