package com.talsaro.iptvapp

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * The given comparator decides first; only its ties are broken by group name.
 */
class LiveTvConstruirGruposThenBy1<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = thenBy.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues((a as SupabaseLiveGroup).name, (b as SupabaseLiveGroup).name)
    }
}
