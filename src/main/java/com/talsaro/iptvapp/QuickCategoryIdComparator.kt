package com.talsaro.iptvapp

internal class QuickCategoryIdComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        // Ids compare as numbers, so "9" sorts before "10". Non-numeric ids sort after every
        // numeric one.
        val aId = (a as SupabaseQuickAccessAssignment).categoryId.toIntOrNull() ?: Int.MAX_VALUE
        val bId = (b as SupabaseQuickAccessAssignment).categoryId.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(aId, bId)
    }
}
