/*
 * Orders live groups by ascending sortOrder, delegating each comparison to compareValues.
 */
package com.talsaro.iptvapp

class MultiViewChannelPickerActivityMostrarSeccionSortOrderComparator : Comparator<SupabaseLiveGroup> {
    override fun compare(o1: SupabaseLiveGroup, o2: SupabaseLiveGroup): Int {
        return compareValues(o1.sortOrder, o2.sortOrder)
    }
}
