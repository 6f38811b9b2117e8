/*
 * Sorts quick access assignments into ascending sortOrder by passing each pair to compareValues.
 */
package com.talsaro.iptvapp

class MultiViewChannelPickerActivityRenderizarQuickSortOrderComparator : Comparator<SupabaseQuickAccessAssignment> {
    override fun compare(o1: SupabaseQuickAccessAssignment, o2: SupabaseQuickAccessAssignment): Int {
        return compareValues(o1.sortOrder, o2.sortOrder)
    }
}
