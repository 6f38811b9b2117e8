package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by sortOrder; a non-SupabaseLiveGroup argument throws ClassCastException.
 */
class LiveGroupSortOrderComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as SupabaseLiveGroup).sortOrder, (b as SupabaseLiveGroup).sortOrder)
    }
}
