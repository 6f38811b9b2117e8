package com.talsaro.iptvapp

internal class SnapshotAssignmentSortOrderComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        // Final per-assignment order within a group.
        return compareValues(
            (a as SupabaseLiveGroupAssignment).sortOrder,
            (b as SupabaseLiveGroupAssignment).sortOrder
        )
    }
}
