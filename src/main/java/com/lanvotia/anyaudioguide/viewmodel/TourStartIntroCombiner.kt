/*
 * Builds a tour start intro trigger from the current trip, pipeline state, online flag and session
 * flag.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState

internal class TourStartIntroCombiner :
    suspend (TripEntity?, GuidePipelineState?, Boolean, Boolean) -> GuideViewModel.TourStartIntroTrigger {
    override suspend fun invoke(
        trip: TripEntity?,
        pipeline: GuidePipelineState?,
        online: Boolean,
        session: Boolean,
    ): GuideViewModel.TourStartIntroTrigger =
        GuideViewModel.TourStartIntroTrigger(
            trip?.id,
            pipeline is GuidePipelineState.Idle,
            online,
            session,
        )
}
