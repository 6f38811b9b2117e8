/*
 * Orders strings by length alone, so two strings of equal length compare as equal whatever their
 * content.
 */
package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

class StringLengthComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(a.length, b.length)
    }
}
