/*
 * Suspends until the view model's trip refresh calls its done callback, then resumes.
 */
package com.lanvotia.anyaudioguide.ui.trip

import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun refreshTrips(viewModel: GuideViewModel): Unit =
    suspendCancellableCoroutine { cont ->
        viewModel.refreshTrip(TripsRefreshDone(cont))
    }
