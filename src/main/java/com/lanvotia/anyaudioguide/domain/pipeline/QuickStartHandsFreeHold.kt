package com.lanvotia.anyaudioguide.domain.pipeline

/**
 * Quick Start hands-free: keeps the local mic loop parked while the active trip is the one being
 * waited on, unless live mode is forced.
 */
object QuickStartHandsFreeHold {

    /**
     * A null waiting id never blocks, and forceLive overrides a matching trip.
     */
    fun blocks(waitingTripId: Long?, activeTripId: Long?, forceLive: Boolean): Boolean =
        waitingTripId != null && !forceLive && activeTripId == waitingTripId

    /** Release the hold when the pipeline reaches an error state. */
    fun releaseOnState(state: GuidePipelineState): Boolean =
        state is GuidePipelineState.Error
}
