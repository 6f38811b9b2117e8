package com.talsaro.iptvapp

internal class SnapshotGroupSortOrderComparator<T>(
    private val baseComparator: Comparator<T>,
    private val enabledGroups: Map<String, SupabaseLiveGroup>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        // Within a section, order by group sortOrder. Groups missing from enabledGroups go last.
        val aSort = enabledGroups[(a as SupabaseLiveGroupAssignment).groupId]?.sortOrder
            ?: Int.MAX_VALUE
        val bSort = enabledGroups[(b as SupabaseLiveGroupAssignment).groupId]?.sortOrder
            ?: Int.MAX_VALUE
        return compareValues(aSort, bSort)
    }
}
