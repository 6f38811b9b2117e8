/*
 * Sorts live groups with a base comparator and falls back to comparing names only when that
 * comparator reports a tie.
 */
package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

class LiveGroupNameComparator(private val baseComparator: Comparator<SupabaseLiveGroup>) : Comparator<SupabaseLiveGroup> {
    override fun compare(a: SupabaseLiveGroup, b: SupabaseLiveGroup): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.name, b.name)
    }
}
