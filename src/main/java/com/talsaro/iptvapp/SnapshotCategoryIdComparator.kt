/*
 * Resolves base comparator ties by categoryId read as an integer, ascending; an id that does not
 * parse counts as Int.MAX_VALUE, so it goes after every numeric id.
 */
package com.talsaro.iptvapp

internal class SnapshotCategoryIdComparator(
    private val baseComparator: Comparator<SupabaseLiveGroupAssignment>
) : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(a: SupabaseLiveGroupAssignment, b: SupabaseLiveGroupAssignment): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        val aId = a.categoryId.toIntOrNull() ?: Int.MAX_VALUE
        val bId = b.categoryId.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(aId, bId)
    }
}
