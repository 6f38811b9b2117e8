/*
 * Orders live sections by sortOrder only, so two sections with the same value compare as equal.
 */
package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by sortOrder.
 */
class LiveSectionSortOrderComparator : Comparator<SupabaseLiveSection> {
    override fun compare(a: SupabaseLiveSection, b: SupabaseLiveSection): Int {
        return compareValues(a.sortOrder, b.sortOrder)
    }
}
