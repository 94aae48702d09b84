/*
 * Runs the dashboard refresh, with destinations and trips refreshed as concurrent children of the
 * receiver scope. The refreshing flag is cleared once both finish.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.refreshDashboard(
    location: State<DeviceLocation?>,
    repository: DestinationsRepository,
    viewModel: GuideViewModel,
    dashboardRefreshing: MutableState<Boolean>,
) {
    try {
        // The location is read once, up front. If it is null, only trips refresh.
        val loc = location.value
        // Destinations and trips refresh in parallel.
        awaitAll(
            async { browseRefresh(loc, repository) },
            async { refreshTrips(viewModel) },
        )
    } finally {
        // Because this is in finally, the flag also clears when a refresh throws or is cancelled.
        dashboardRefreshing.value = false
    }
}
