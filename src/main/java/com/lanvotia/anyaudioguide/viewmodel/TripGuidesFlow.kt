/*
 * Supplies a trip's guides as a flow: one empty list when there is no trip, otherwise the
 * repository's live guide stream for that trip's ID.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<GuideEntity>>.emitTripGuides(
    viewModel: GuideViewModel,
    trip: TripEntity?,
) {
    if (trip == null) {
        emitAll(flowOf(emptyList()))
        return
    }
    emitAll(viewModel.tripRepository.observeGuides(trip.id))
}
