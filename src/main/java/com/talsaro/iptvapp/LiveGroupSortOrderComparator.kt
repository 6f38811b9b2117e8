/*
 * Orders live groups by sortOrder only. Equal values tie, and LiveGroupNameComparator can break
 * those ties by name.
 */
package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by sortOrder.
 */
class LiveGroupSortOrderComparator : Comparator<SupabaseLiveGroup> {
    override fun compare(a: SupabaseLiveGroup, b: SupabaseLiveGroup): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
