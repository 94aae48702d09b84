/*
 * Activates the tour chat session for the trip on screen: unless that trip is stale, it loads the
 * plan and binds playback and presence, then switches location tracking.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

class SetTourChatSessionActiveAction(
    private val shownIsStale: Boolean,
    private val model: GuideViewModel,
    private val shown: TripEntity?,
    private val openingId: Long?
) : suspend () -> Unit {

    override suspend fun invoke() {
        // A stale shown trip skips reloading the plan and rebinding playback.
        if (!shownIsStale) {
            model.loadActiveTripPlan(shown)
            model.bindPlaybackAndPresence(shown, shown)
        }
        val gpsEnabled = model.appSettings.isGpsEnabled()
        // Tracking runs only with GPS enabled and either a shown trip or an opening id, so GPS on,
        // shown null and openingId 5 gives true.
        model.syncLocationTracking(gpsEnabled && (shown != null || openingId != null))
    }
}
