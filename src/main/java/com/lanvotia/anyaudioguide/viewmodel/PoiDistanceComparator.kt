package com.lanvotia.anyaudioguide.viewmodel

/**
 * Ascending ordering for [GuideViewModel.maybeAlertNearPoi]. Compares
 * triples by their `Double` second element only; the first and third
 * elements are ignored.
 */
class PoiDistanceComparator<T> : Comparator<Triple<*, Double, *>> {
    /**
     * Equal second elements return 0, so the order of ties is left to the caller's sort.
     */
    override fun compare(
        a: Triple<*, Double, *>,
        b: Triple<*, Double, *>,
    ): Int = compareValues(a.second, b.second)
}
