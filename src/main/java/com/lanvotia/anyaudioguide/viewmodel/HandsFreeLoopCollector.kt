/*
 * Decides on each snapshot whether to cancel, hold or start a hands-free recording. With
 * hands-free off it only cleans up leftover recordings. With it on, any busy pipeline, playback,
 * canned intro, pending image or opening trip pauses listening, and an unreleased opening-reply
 * hold defers it. Only an idle or errored pipeline with a trip starts recording.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.QuickStartHandsFreeHold
import kotlinx.coroutines.flow.FlowCollector

internal class HandsFreeLoopCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<GuideViewModel.HandsFreeLoopSnapshot> {
    override suspend fun emit(value: GuideViewModel.HandsFreeLoopSnapshot) {
        val snap = value
        if (!snap.handsFree) {
            when {
                viewModel.voiceSession.isRecording &&
                    viewModel.voiceSession.activeMode() == VoiceInputMode.HandsFree ->
                    viewModel.cancelActiveRecording("hands_free_off_loop")
                // The pipeline still reports Recording while nothing records and the mode isn't
                // tap-to-speak, so the repository is told the recording was cancelled, which
                // clears that stale state.
                !viewModel.voiceSession.isRecording &&
                    snap.state is GuidePipelineState.Recording &&
                    viewModel.voiceSession.activeMode()
                    != VoiceInputMode.TapToSpeak ->
                    viewModel.guideRepository.onRecordingCancelled()
            }
            return
        }
        val pipelineIdle = snap.state is GuidePipelineState.Idle
        val pipelineError = snap.state is GuidePipelineState.Error
        val pipelineRecording = snap.state is GuidePipelineState.Recording
        // Recording is left out of busy because counting it would make an ongoing hands-free
        // capture cancel itself on its own state.
        val pipelineBusy =
            !pipelineIdle && !pipelineError && !pipelineRecording
        val audioOrIntroBusy =
            pipelineBusy || snap.isPlaying || snap.cannedIntroBusy ||
                snap.hasPendingImage || snap.tripOpening
        if (audioOrIntroBusy) {
            if (viewModel.voiceSession.isRecording &&
                viewModel.voiceSession.activeMode() == VoiceInputMode.HandsFree
            ) {
                viewModel.cancelActiveRecording("hands_free_pause")
            }
            return
        }
        if (viewModel.openingReplyBlocksHandsFree()) {
            // When the pipeline state releases the quick-start hold, the deferral is logged as a
            // failed opening reply and cleared, so the next check falls through.
            if (QuickStartHandsFreeHold.releaseOnState(snap.state)) {
                viewModel.log.ui(
                    "hands_free_opening_reply_failed",
                    "tripId=${viewModel.deferHandsFreeUntilReplyTripId}",
                )
                viewModel.deferHandsFreeUntilReplyTripId = null
            }
        }
        if (viewModel.openingReplyBlocksHandsFree()) {
            if (viewModel.voiceSession.isRecording &&
                viewModel.voiceSession.activeMode() == VoiceInputMode.HandsFree
            ) {
                viewModel.cancelActiveRecording("hands_free_defer_opening_reply")
            }
            return
        }
        if (snap.hasTrip && (pipelineIdle || pipelineError)) {
            viewModel.maybeStartHandsFreeRecording()
        }
    }
}
