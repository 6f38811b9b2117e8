/*
 * Decorates another RankedResult comparator: its order wins, and only ties fall back to
 * normalizedName in natural string order, so chained wrappers add successive tie-breakers.
 */
package com.talsaro.iptvapp

import kotlin.comparisons.compareValues

class RankedNameComparator(

    private val comparator: Comparator<CatalogSearchActivity.RankedResult>

) : Comparator<CatalogSearchActivity.RankedResult> {

    override fun compare(
        a: CatalogSearchActivity.RankedResult,
        b: CatalogSearchActivity.RankedResult
    ): Int {

        val base = comparator.compare(a, b)

        if (base != 0) return base

        return compareValues(
            a.normalizedName,
            b.normalizedName
        )

    }

}
