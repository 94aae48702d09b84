/*
 * Forwards every tracking flag to the view model's location tracking sync, without filtering
 * repeated values.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class LocationTrackingCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(tracking: Boolean) {
        viewModel.syncLocationTracking(tracking)
    }
}
