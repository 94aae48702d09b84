/*
 * Groups the muted flag, current trip and sharing flag into one triple. The order matches the one
 * the synth policy collector destructures.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

internal class SynthPolicyCombiner :
    suspend (Boolean, TripEntity?, Boolean) -> Triple<Boolean, TripEntity?, Boolean> {
    override suspend fun invoke(
        muted: Boolean,
        trip: TripEntity?,
        sharing: Boolean,
    ): Triple<Boolean, TripEntity?, Boolean> =
        Triple(muted, trip, sharing)
}
