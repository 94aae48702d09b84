/*
 * Routes recording stop events to the view model's hands-free or tap-to-speak finish handlers. An
 * event is acted on only while the phase is Interview, the voice session is held by create_tour,
 * and the event's mode agrees with the hands-free flag. Any other event is dropped. Each stop
 * reason then selects how the recording ends.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.RecordingEvent
import com.lanvotia.anyaudioguide.audio.RecordingStopReason
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.i18n.DurationCopy

import kotlinx.coroutines.flow.FlowCollector

internal class RecordingEventCollector(
    private val viewModel: CreateTourViewModel,
) : FlowCollector<RecordingEvent> {
    override suspend fun emit(event: RecordingEvent) {
        if (viewModel._phase.value != CreateTourPhase.Interview) return
        // An event that arrives while another owner holds the voice session returns here
        // untouched.
        if (!viewModel.voiceSession.isHeldBy("create_tour")) return
        // Only handle events whose input mode matches the current hands-free setting.
        when (event.mode) {
            VoiceInputMode.HandsFree -> {
                if (!viewModel._handsFreeEnabled.value) return
                when (event.reason) {
                    // Each reason maps to one finish call. Silence passes afterSilenceStop,
                    // MaxDuration passes a duration message built with 4, and Empty finishes
                    // quietly.
                    RecordingStopReason.Silence -> viewModel.finishHandsFreeRecording(afterSilenceStop = true)
                    RecordingStopReason.MaxDuration -> viewModel.finishHandsFreeRecording(
                        autoMessage = DurationCopy.recordingMaxDuration(viewModel.context, 4),
                    )
                    RecordingStopReason.Empty -> viewModel.finishHandsFreeRecording(quiet = true)
                    // In hands-free mode, a dead mic turns the mode off and shows a message
                    // instead of finishing the recording.
                    RecordingStopReason.DeadMic -> {
                        viewModel.disableHandsFree()
                        viewModel._message.value =
                            viewModel.context.getString(R.string.msg_hands_free_stopped_mic)
                    }
                    // Manual stops cause no action in this collector.
                    RecordingStopReason.Manual -> Unit
                }
            }
            VoiceInputMode.TapToSpeak -> {
                if (viewModel._handsFreeEnabled.value) return
                when (event.reason) {
                    RecordingStopReason.Silence -> viewModel.finishTapRecording(afterSilenceStop = true)
                    RecordingStopReason.MaxDuration -> viewModel.finishTapRecording(
                        autoMessage = DurationCopy.recordingMaxDuration(viewModel.context, 4),
                    )
                    RecordingStopReason.Empty -> viewModel.finishTapRecording(quiet = true)
                    // In tap mode, a dead mic is handled like an empty recording: it is finished
                    // quietly and hands-free is left unchanged.
                    RecordingStopReason.DeadMic -> viewModel.finishTapRecording(quiet = true)
                    RecordingStopReason.Manual -> Unit
                }
            }
        }
    }
}
