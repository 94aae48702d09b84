/*
 * On each loop snapshot, decides whether to drop the user's current recording or to try starting a
 * hands-free one.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState

import kotlinx.coroutines.flow.FlowCollector

internal class InterviewLoopSnapshotCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<CreateTourViewModel.InterviewLoopSnapshot> {
    override suspend fun emit(snapshot: CreateTourViewModel.InterviewLoopSnapshot) {
        // The guide is busy or audio is still queued: stop listening to the user.
        val shouldPauseOrDiscard = snapshot.state is InterviewPipelineState.Processing ||
            snapshot.state is InterviewPipelineState.Speaking ||
            snapshot.isQueuePlaying ||
            snapshot.queuedCount > 0
        // Discarding takes priority. With any queued audio, for example queuedCount 1 while
        // Listening, the method returns before auto-recording is considered.
        if (shouldPauseOrDiscard) {
            viewModel.discardActiveRecording()
            return
        }
        // This is reached only when nothing is processing, speaking, playing or queued.
        // Auto-recording also needs hands-free, the Interview phase and the Listening state.
        if (
            snapshot.handsFree &&
            snapshot.phase == CreateTourPhase.Interview &&
            snapshot.state is InterviewPipelineState.Listening
        ) {
            viewModel.maybeStartAutoRecording()
        }
    }
}
