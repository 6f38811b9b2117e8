/*
 * Orders live sections by ascending sortOrder, delegating each pair to compareValues.
 */
package com.talsaro.iptvapp

class MultiViewChannelPickerActivityRenderizarTvSortOrderComparator : Comparator<SupabaseLiveSection> {
    override fun compare(o1: SupabaseLiveSection, o2: SupabaseLiveSection): Int {
        return compareValues(o1.sortOrder, o2.sortOrder)
    }
}
