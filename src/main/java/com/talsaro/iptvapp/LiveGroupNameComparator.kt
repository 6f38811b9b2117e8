package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * The given comparator decides first; only its ties are broken by group name.
 */
class LiveGroupNameComparator<T>(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as SupabaseLiveGroup).name, (b as SupabaseLiveGroup).name)
    }
}
