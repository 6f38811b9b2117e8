/*
 * Orders live group assignments by sortOrder only. Equal values tie, and
 * LiveGroupAssignmentCategoryIdComparator can break those ties by numeric category id.
 */
package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by sortOrder.
 */
class LiveGroupAssignmentSortOrderComparator : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(a: SupabaseLiveGroupAssignment, b: SupabaseLiveGroupAssignment): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
