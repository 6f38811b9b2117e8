package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by sortOrder; a non-SupabaseLiveSection argument throws ClassCastException.
 */
class LiveSectionSortOrderComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as SupabaseLiveSection).sortOrder, (b as SupabaseLiveSection).sortOrder)
    }
}
