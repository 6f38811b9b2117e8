/*
 * When the base comparator ties, ranked channels with a shorter normalizedName come first, e.g.
 * length 3 before length 8; equal lengths still compare as 0.
 */
package com.talsaro.iptvapp

internal class RankedNormalizedNameLengthComparator(
    private val baseComparator: Comparator<LiveChannelSearchActivity.RankedChannel>
) : Comparator<LiveChannelSearchActivity.RankedChannel> {
    override fun compare(a: LiveChannelSearchActivity.RankedChannel, b: LiveChannelSearchActivity.RankedChannel): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(
            a.normalizedName.length,
            b.normalizedName.length
        )
    }
}
