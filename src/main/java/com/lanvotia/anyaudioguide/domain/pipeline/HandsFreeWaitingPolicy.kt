package com.lanvotia.anyaudioguide.domain.pipeline

/**
 * Pure policy for the hands-free waiting UI.
 */
object HandsFreeWaitingPolicy {

    /**
     * Waiting when hands-free is on, [forceLive] is off, and something else is busy.
     */
    fun isWaiting(
        handsFreeOn: Boolean,
        forceLive: Boolean,
        openingTour: Boolean,
        pendingImage: Boolean,
        cannedIntroBusy: Boolean,
        playbackPlaying: Boolean,
        pipelineBusy: Boolean,
    ): Boolean {
        // forceLive overrides every busy signal, and with hands-free off nothing counts as
        // waiting.
        if (!handsFreeOn || forceLive) return false
        // Any single busy source is enough to keep hands-free in the waiting state.
        return openingTour ||
            pendingImage ||
            cannedIntroBusy ||
            playbackPlaying ||
            pipelineBusy
    }

    /** True unless the pipeline is idle, in error, or recording. */
    fun isPipelineBusyForWait(state: GuidePipelineState): Boolean =
        state !is GuidePipelineState.Idle &&
            state !is GuidePipelineState.Error &&
            state !is GuidePipelineState.Recording

    /** True while transcribing, generating, or synthesizing. */
    fun isTurnInFlight(state: GuidePipelineState): Boolean =
        state is GuidePipelineState.Transcribing ||
            state is GuidePipelineState.Generating ||
            state is GuidePipelineState.Synthesizing

    /**
     * An idle state alone is not enough, because an active pipeline job keeps the placeholder.
     */
    fun shouldClearActivePlaceholderOnIdle(pipelineJobActive: Boolean): Boolean =
        !pipelineJobActive

    /**
     * Clear the placeholder only when no next turn was drained and the state is idle or error.
     */
    fun shouldClearActivePlaceholderAfterJobEnd(
        state: GuidePipelineState,
        drainedNextTurn: Boolean,
    ): Boolean =
        !drainedNextTurn &&
            (state is GuidePipelineState.Idle || state is GuidePipelineState.Error)
}
