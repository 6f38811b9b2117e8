/*
 * Sorts live group assignments with a base comparator first, then breaks ties by numeric category
 * id, with ids that are not numbers placed last.
 */
package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues
import kotlin.text.toIntOrNull

class LiveGroupAssignmentCategoryIdComparator(private val baseComparator: Comparator<SupabaseLiveGroupAssignment>) : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(a: SupabaseLiveGroupAssignment, b: SupabaseLiveGroupAssignment): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Example: ids "7" and "abc" compare as 7 against Int.MAX_VALUE, so "7" sorts first, while
        // two non-numeric ids tie.
        return compareValues(a.categoryId.toIntOrNull() ?: Int.MAX_VALUE, b.categoryId.toIntOrNull() ?: Int.MAX_VALUE)
    }
}
