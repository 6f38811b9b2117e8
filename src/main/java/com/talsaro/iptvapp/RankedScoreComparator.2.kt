package com.talsaro.iptvapp

/**
 * Ascending score. Elements must be RankedChannel, or the cast throws.
 */
internal class RankedScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as LiveChannelSearchActivity.RankedChannel).score,
            (b as LiveChannelSearchActivity.RankedChannel).score
        )
}
