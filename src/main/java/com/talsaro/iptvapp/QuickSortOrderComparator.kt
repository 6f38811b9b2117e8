package com.talsaro.iptvapp

/**
 * Ascending sortOrder. Elements must be SupabaseQuickAccessAssignment, or the cast throws.
 */
internal class QuickSortOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as SupabaseQuickAccessAssignment).sortOrder,
            (b as SupabaseQuickAccessAssignment).sortOrder
        )
}
