/*
 * True only when GPS is on, a trip exists and a session is active; otherwise false.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

internal class LocationTrackingCombiner : suspend (Boolean, TripEntity?, Boolean) -> Boolean {
    override suspend fun invoke(gpsOn: Boolean, trip: TripEntity?, session: Boolean): Boolean =
        gpsOn && trip != null && session
}
