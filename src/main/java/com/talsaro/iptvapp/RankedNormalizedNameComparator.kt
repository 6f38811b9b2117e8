/*
 * Falls back to normalizedName order only when the base comparator ties; compareValues uses
 * String's natural ordering, which is case-sensitive and goes by character code.
 */
package com.talsaro.iptvapp

internal class RankedNormalizedNameComparator(
    private val baseComparator: Comparator<LiveChannelSearchActivity.RankedChannel>
) : Comparator<LiveChannelSearchActivity.RankedChannel> {
    override fun compare(a: LiveChannelSearchActivity.RankedChannel, b: LiveChannelSearchActivity.RankedChannel): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        return compareValues(
            a.normalizedName,
            b.normalizedName
        )
    }
}
