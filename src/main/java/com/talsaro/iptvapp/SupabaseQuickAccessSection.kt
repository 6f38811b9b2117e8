/*
 * Holds one quick-access section's id, key, name, image, enabled flag and order.
 */
package com.talsaro.iptvapp

data class SupabaseQuickAccessSection(
    val id: String,
    val key: String,
    val name: String,
    val imageUrl: String,
    val enabled: Boolean,
    val sortOrder: Int
)
