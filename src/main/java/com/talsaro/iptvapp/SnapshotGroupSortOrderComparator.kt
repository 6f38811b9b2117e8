/*
 * Resolves base comparator ties by the sortOrder of each assignment's group, looked up in
 * enabledGroups. An assignment whose groupId is absent from the map sorts last as Int.MAX_VALUE,
 * tying with other such assignments. For example, groups with sortOrder 2 and 5 put the first one
 * ahead.
 */
package com.talsaro.iptvapp

internal class SnapshotGroupSortOrderComparator(
    private val baseComparator: Comparator<SupabaseLiveGroupAssignment>,
    private val enabledGroups: Map<String, SupabaseLiveGroup>
) : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(a: SupabaseLiveGroupAssignment, b: SupabaseLiveGroupAssignment): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        val aSort = enabledGroups[a.groupId]?.sortOrder
            ?: Int.MAX_VALUE
        val bSort = enabledGroups[b.groupId]?.sortOrder
            ?: Int.MAX_VALUE
        return compareValues(aSort, bSort)
    }
}
