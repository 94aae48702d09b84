/*
 * Folds the enabled flag, trip, session flag, recording progress and GPS/share triple into a
 * single notification state.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

internal class SessionNotifCombiner :
    suspend (
        Boolean,
        TripEntity?,
        Boolean,
        RecordingProgress?,
        Triple<Boolean, Boolean, Boolean>,
    ) -> GuideViewModel.GuideSessionNotifState {
    override suspend fun invoke(
        enabled: Boolean,
        trip: TripEntity?,
        session: Boolean,
        progress: RecordingProgress?,
        gpsShare: Triple<Boolean, Boolean, Boolean>,
    ): GuideViewModel.GuideSessionNotifState =
        GuideViewModel.GuideSessionNotifState(
            enabled,
            trip?.id,
            session,
            progress != null,
            gpsShare.first,
            gpsShare.second,
            gpsShare.third,
        )
}
