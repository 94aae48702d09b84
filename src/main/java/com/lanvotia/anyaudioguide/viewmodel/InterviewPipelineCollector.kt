/*
 * Reacts to each interview pipeline state. Speaking audio is queued for playback unless muted,
 * Listening submits a pending seed, every state drains the turn queue, and Complete confirms the
 * tour.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewTurnDrainPolicy

import kotlinx.coroutines.flow.FlowCollector

internal class InterviewPipelineCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<InterviewPipelineState> {
    override suspend fun emit(state: InterviewPipelineState) {
        if (state is InterviewPipelineState.Speaking) {
            // When muted, nothing is queued, so the speech is treated as finished at once.
            if (viewModel._audioMuted.value) {
                viewModel.onGuideSpeechFinished()
            } else if (state.audioPath != viewModel.lastEnqueuedAudioPath) {
                val clearBeforeEnqueue = InterviewTurnDrainPolicy.shouldClearPlaybackBeforeEnqueue(
                    isPlaying = viewModel.interviewAudioQueue.state.value.isPlaying,
                )
                // The path is recorded before enqueue, so the next emission with this path is
                // skipped.
                viewModel.lastEnqueuedAudioPath = state.audioPath
                if (clearBeforeEnqueue) {
                    viewModel.interviewAudioQueue.clear()
                }
                viewModel.interviewAudioQueue.enqueue(state.audioPath)
            }
        }
        if (state is InterviewPipelineState.Listening) {
            viewModel.maybeSubmitPendingSeed()
        }
        viewModel.drainTurnQueue()
        if (state is InterviewPipelineState.Complete) {
            viewModel.confirmTourFromInterview()
        }
    }
}
