package com.talsaro.iptvapp

import kotlin.comparisons.compareValues

/**
 * Orders by score ascending, so lower scores sort first.
 */
class RankedScoreComparator : Comparator<CatalogSearchActivity.RankedResult> {

    override fun compare(
        a: CatalogSearchActivity.RankedResult,
        b: CatalogSearchActivity.RankedResult
    ): Int {

        return compareValues(
            a.score,
            b.score
        )

    }

}

/**
 * Ascending score. Elements must be RankedChannel, or the cast throws.
 */
internal class RankedChannelScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as LiveChannelSearchActivity.RankedChannel).score,
            (b as LiveChannelSearchActivity.RankedChannel).score
        )
}
