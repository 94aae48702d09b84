/*
 * Packs the stop and POI flags into one pair, stop flag first.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal class BooleanPairCombiner : suspend (Boolean, Boolean) -> Pair<Boolean, Boolean> {
    override suspend fun invoke(stopOn: Boolean, poiOn: Boolean): Pair<Boolean, Boolean> = stopOn to poiOn
}
