package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.dto.toPlaceMentionUi
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.usecase.InterviewTurnResult
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class InterviewRepository @Inject constructor(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val log: AppLogger,
) {
    /**
     * Volatile so that a mute set on another thread is seen by the turn in progress.
     */
    @Volatile
    private var audioMuted = false
    private var interviewCompletePending = false

    // Server message ids whose assistant audio the server is still preparing.
    private val _pendingAudioServerMessageIds = MutableStateFlow<Set<Long>>(emptySet())
    private val _draft = MutableStateFlow(TourDraft())

    private suspend fun handleAssistantTurn(
        result: InterviewTurnResult,
        gen: Int,
    ) {
        val response = result.response
        // Only a valid answer updates the draft.
        if (!response.invalid_answer) {
            _draft.value = _draft.value.mergeFrom(response)
        }
        // This is recomputed on every turn, so a later turn that reopens the interview or asks for
        // confirmation clears it.
        interviewCompletePending = response.interview_complete && !response.awaiting_confirm
        if (!response.interview_complete) {
            // A blank rationale is logged as a marker, so every entry shows some value.
            val open = response.interview_incomplete_rationale?.trim().orEmpty()
                .ifEmpty { "(missing interview_incomplete_rationale)" }
            log.ui(
                "interview_open_rationale",
                "complete=false awaiting_confirm=${response.awaiting_confirm} rationale=$open",
            )
        }
        val tMode = response.transport_mode?.trim().orEmpty()
        if (tMode.isNotEmpty()) {
            val rat = response.transport_mode_rationale?.trim().orEmpty()
                .ifEmpty { "(missing transport_mode_rationale)" }
            log.ui("interview_transport_rationale", "mode=$tMode rationale=$rat")
        }

        val spoken = response.spoken_text.trim()
        if (spoken.isEmpty()) {
            // Nothing speakable: dismiss this turn's placeholder and report it.
            clearPreparingPlaceholderIfCurrent(gen)
            setRecoverableError(
                context.getString(R.string.interview_guide_nothing_to_say),
            )
            return
        }

        // After a confirming thumbs-up, the reply is shown as text only.
        if (interviewCompletePending && isThumbsUpOnly(spoken)) {
            fillPreparingPlaceholder(spoken, null, response.assistant_message?.place_mentions.toPlaceMentionUi())
            resumeAfterAssistantText()
            return
        }

        // Text-only mode: the turn stays in the transcript, but no audio is played.
        if (audioMuted) {
            fillPreparingPlaceholder(spoken, null, response.assistant_message?.place_mentions.toPlaceMentionUi())
            resumeAfterAssistantText()
            return
        }

        val placeMentions = response.assistant_message?.place_mentions.toPlaceMentionUi()
        // The text is shown before any audio wait, so the transcript does not wait on the clip.
        fillPreparingPlaceholder(spoken, null, placeMentions)

        val audioFile = result.audioFile ?: run {
            var fetchedAudio: File? = null
            if (result.awaitServerAudio) {
                // Wait for the server-made clip, marking the message pending meanwhile.
                val messageId = response.assistant_message?.id
                val clipTripId = requireTripId()
                val clipTrip = tripRepository.getTrip(clipTripId)
                val serverTripId = clipTrip?.serverTripId
                // Without a message id or a positive server trip id, nothing is awaited and the
                // turn falls through to the audio-failed path.
                if (messageId != null && serverTripId != null && serverTripId > 0) {
                    log.ui("interview_await_server_tts", "messageId=$messageId")
                    _pendingAudioServerMessageIds.value = _pendingAudioServerMessageIds.value + messageId
                    // The finally block removes the id even if the wait throws or is cancelled, so
                    // the pending set never keeps a stale id. Two overlapping waits for one id
                    // share a single set entry, and the first to finish removes it.
                    try {
                        fetchedAudio = awaitServerInterviewClip(serverTripId, messageId)
                    } finally {
                        _pendingAudioServerMessageIds.value = _pendingAudioServerMessageIds.value - messageId
                    }
                }
                if (fetchedAudio == null) {
                    // Audio is optional; the text stays in the transcript.
                    log.ui("interview_guide_audio_unavailable", "messageId=$messageId textShown=true")
                    // Mute is checked again here because it may have been switched on during the
                    // clip wait. A muted user then gets no audio-failed error.
                    if (!audioMuted) {
                        setRecoverableError(
                            context.getString(R.string.interview_guide_audio_failed),
                        )
                    }
                    // Keep the conversation going even without audio.
                    resumeAfterAssistantText()
                    return
                }
            }
            // This is reached when the result has no file and server audio is not awaited.
            if (fetchedAudio == null) {
                setRecoverableError(
                    context.getString(R.string.interview_guide_nothing_to_say),
                )
                resumeAfterAssistantText()
                return
            }
            fetchedAudio
        }

        // Store the audio path on the saved turn that matches the server message.
        val assistantMessage = response.assistant_message
        if (assistantMessage != null) {
            val turn = tripRepository.findTurnByServerMessageId(requireTripId(), assistantMessage.id)
            if (turn != null) {
                tripRepository.updateTurnAudioPath(turn.id, audioFile.absolutePath)
            }
        }
        patchLastAssistantAudioPath(audioFile.absolutePath)
        setState(
            InterviewPipelineState.Speaking(
                spoken,
                audioFile.absolutePath,
            ),
        )
    }

}
