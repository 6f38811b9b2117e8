package com.talsaro.iptvapp

internal class RankedNormalizedNameLengthComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    /**
     * Tie-break after the base order: shorter normalizedName comes first.
     */
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult
        return compareValues(
            (a as LiveChannelSearchActivity.RankedChannel).normalizedName.length,
            (b as LiveChannelSearchActivity.RankedChannel).normalizedName.length
        )
    }
}
