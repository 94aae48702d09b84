package com.lanvotia.anyaudioguide.domain.pipeline

/** Controls when queued interview turns may start while the local hands-free loop is waiting for mic. */
object InterviewTurnDrainPolicy {

    /**
     * Any state not listed here keeps queued turns waiting; Recording and Speaking still count as
     * ready.
     */
    fun isReadyToDrain(state: InterviewPipelineState): Boolean =
        state is InterviewPipelineState.Listening ||
            state is InterviewPipelineState.Idle ||
            state is InterviewPipelineState.Error ||
            state is InterviewPipelineState.Recording ||
            state is InterviewPipelineState.Speaking

    /**
     * The mic opens on its own only when no turn is running and none is queued, so it never jumps
     * ahead of a queued turn.
     */
    fun shouldStartAutoMic(pipelineActive: Boolean, queueEmpty: Boolean): Boolean =
        !pipelineActive && queueEmpty

    fun shouldClearPlaybackBeforeEnqueue(isPlaying: Boolean): Boolean = !isPlaying
}
