package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by sortOrder; a non-SupabaseLiveGroupAssignment argument throws ClassCastException.
 */
class LiveGroupAssignmentSortOrderComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as SupabaseLiveGroupAssignment).sortOrder, (b as SupabaseLiveGroupAssignment).sortOrder)
    }
}
