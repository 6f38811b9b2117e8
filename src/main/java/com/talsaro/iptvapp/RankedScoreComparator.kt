/*
 * Orders RankedResult by score ascending, so a lower score sorts first; it is the plain base that
 * the name and name-length wrappers can extend. The second comparator does the same for
 * RankedChannel.
 */
package com.talsaro.iptvapp

import kotlin.comparisons.compareValues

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
 * Ascending score.
 */
internal class RankedChannelScoreComparator : Comparator<LiveChannelSearchActivity.RankedChannel> {
    override fun compare(a: LiveChannelSearchActivity.RankedChannel, b: LiveChannelSearchActivity.RankedChannel): Int =
        compareValues(
            a.score,
            b.score
        )
}
