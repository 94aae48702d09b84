/*
 * Flattens the pipeline state, the audio queue's playing flag and queued count, the hands-free
 * flag and the phase into one InterviewLoopSnapshot. Only two fields of the queue state are kept.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState

internal class InterviewLoopSnapshotTransform {
    suspend operator fun invoke(
        state: InterviewPipelineState,
        queue: InterviewQueueState,
        handsFree: Boolean,
        phase: CreateTourPhase,
    ): CreateTourViewModel.InterviewLoopSnapshot = CreateTourViewModel.InterviewLoopSnapshot(
        state,
        queue.isPlaying,
        queue.queuedCount,
        handsFree,
        phase,
    )
}
