/*
 * Flow collector for a trip's stop places that publishes the rows and refreshes candidate places
 * and links. It reloads the route only when the stop signature changes after an earlier one was
 * recorded.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

import kotlinx.coroutines.flow.FlowCollector

internal class StopPlacesCollector(
    private val viewModel: TourMapViewModel,
    private val tripId: Long,
) : FlowCollector<List<PlaceEntity>> {
    override suspend fun emit(rows: List<PlaceEntity>) {
        val sig = TourMapViewModel.stopRouteSignature(rows)
        // Null means nothing was recorded since load reset it, so the first emission never counts
        // as structural. Signature [12, 4] followed by [4, 12] does count.
        val structural =
            viewModel.lastStopSignature != null && viewModel.lastStopSignature != sig
        viewModel.lastStopSignature = sig
        viewModel._stops.value = rows
        viewModel._pois.value = viewModel.tripRepository.getCandidatePlaces(tripId)
        viewModel.rebuildLinks()
        if (structural) viewModel.loadRoute()
    }
}
