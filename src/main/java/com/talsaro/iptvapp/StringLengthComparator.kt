package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Shortest string first; strings of equal length tie whatever their content.
 */
class StringLengthComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as String).length, (b as String).length)
    }
}
