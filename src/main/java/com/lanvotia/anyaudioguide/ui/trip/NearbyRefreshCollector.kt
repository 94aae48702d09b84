/*
 * Turns a flow of device locations into refresh requests for destinations near each location.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.location.DeviceLocation

import kotlinx.coroutines.flow.FlowCollector

private class NearbyRefreshCollector(
    private val destinationsRepo: DestinationsRepository,
) : FlowCollector<DeviceLocation> {
    /**
     * Each emitted location calls refreshIfNeeded with no force argument, so the repository
     * decides whether that location needs a new fetch.
     */
    override suspend fun emit(value: DeviceLocation) {
        destinationsRepo.refreshIfNeeded(
            value.latitude,
            value.longitude,
        )
    }
}
