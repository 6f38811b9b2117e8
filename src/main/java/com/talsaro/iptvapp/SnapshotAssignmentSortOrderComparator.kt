/*
 * Breaks base comparator ties by ascending assignment sortOrder, so an assignment's own order only
 * matters among otherwise equal entries.
 */
package com.talsaro.iptvapp

internal class SnapshotAssignmentSortOrderComparator(
    private val baseComparator: Comparator<SupabaseLiveGroupAssignment>
) : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(a: SupabaseLiveGroupAssignment, b: SupabaseLiveGroupAssignment): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        return compareValues(
            a.sortOrder,
            b.sortOrder
        )
    }
}
