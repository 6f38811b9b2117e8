package com.talsaro.iptvapp

internal class RankedNormalizedNameComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    /**
     * Tie-break after the base order: normalizedName in String natural order, which is
     * case-sensitive.
     */
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        if (baseResult != 0) return baseResult

        return compareValues(
            (a as LiveChannelSearchActivity.RankedChannel).normalizedName,
            (b as LiveChannelSearchActivity.RankedChannel).normalizedName
        )
    }
}
