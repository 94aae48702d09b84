/*
 * Unpacks each triple and hands the three values to the view model's guide synth policy update.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.coroutines.flow.FlowCollector

internal class SynthPolicyCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Triple<Boolean, TripEntity?, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, TripEntity?, Boolean>) {
        // Destructuring follows triple order: muted, then trip, then sharing.
        val (muted, trip, sharing) = value
        viewModel.applyGuideSynthPolicy(muted, trip, sharing)
    }
}
