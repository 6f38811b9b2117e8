/*
 * Breaks ties left by the base comparator by numeric categoryId, ascending; ids that are not
 * integers count as Int.MAX_VALUE, so they sort after all numeric ones and tie with each other.
 */
package com.talsaro.iptvapp

internal class QuickCategoryIdComparator(
    private val baseComparator: Comparator<SupabaseQuickAccessAssignment>
) : Comparator<SupabaseQuickAccessAssignment> {
    override fun compare(a: SupabaseQuickAccessAssignment, b: SupabaseQuickAccessAssignment): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        val aId = a.categoryId.toIntOrNull() ?: Int.MAX_VALUE
        val bId = b.categoryId.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(aId, bId)
    }
}
