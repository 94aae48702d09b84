/*
 * Packs the stop and POI lead values into a pair, stop first.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal class IntPairCombiner : suspend (Int, Int) -> Pair<Int, Int> {
    override suspend fun invoke(stopLead: Int, poiLead: Int): Pair<Int, Int> = stopLead to poiLead
}
