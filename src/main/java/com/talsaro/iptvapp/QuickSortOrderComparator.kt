/*
 * Orders quick-access assignments by sortOrder alone, returning 0 on equal values so chained
 * comparators can break ties.
 */
package com.talsaro.iptvapp

/**
 * Ascending sortOrder.
 */
internal class QuickSortOrderComparator : Comparator<SupabaseQuickAccessAssignment> {
    override fun compare(a: SupabaseQuickAccessAssignment, b: SupabaseQuickAccessAssignment): Int =
        compareValues(
            a.sortOrder,
            b.sortOrder
        )
}
