package com.talsaro.iptvapp

internal class SnapshotCategoryIdComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        // Numeric order, so "9" precedes "10". Non-numeric categoryId sorts last.
        val aId = (a as SupabaseLiveGroupAssignment).categoryId.toIntOrNull() ?: Int.MAX_VALUE
        val bId = (b as SupabaseLiveGroupAssignment).categoryId.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(aId, bId)
    }
}
