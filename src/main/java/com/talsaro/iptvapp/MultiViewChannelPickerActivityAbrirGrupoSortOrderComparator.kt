/*
 * Sorts live group assignments into ascending sortOrder by passing each pair to compareValues.
 */
package com.talsaro.iptvapp

class MultiViewChannelPickerActivityAbrirGrupoSortOrderComparator : Comparator<SupabaseLiveGroupAssignment> {
    override fun compare(o1: SupabaseLiveGroupAssignment, o2: SupabaseLiveGroupAssignment): Int {
        return compareValues(o1.sortOrder, o2.sortOrder)
    }
}
