/*
 * Posts one interview turn through postGuideTurn.interview, hands the response's client actions to
 * the executor, then decides whether the caller should wait for server-produced audio. The result
 * carries awaitServerAudio = true only when synthesis was requested, the trimmed spoken text is
 * non-empty, the reply is not a bare completion marker, and the assistant message has an id; every
 * other path returns the response alone.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.guide.GuideClientActionExecutor
import java.io.File
import javax.inject.Inject

/**
 * Runs one interview turn on the server and reports whether the spoken reply needs audio synthesis.
 */
class RunInterviewTurnUseCase @Inject constructor(
    private val postGuideTurn: PostGuideTurn,
    private val clientActionExecutor: GuideClientActionExecutor,
) {
    suspend operator fun invoke(
        tripId: Long,
        turns: List<TurnDto>?,
        draft: TourDraftDto?,
        userAnswerCount: Int,
        isOpening: Boolean,
        isEditing: Boolean = false,
        runId: String?,
        synthesizeAudio: Boolean = true,
        imageFile: File? = null,
        mediaId: Long? = null,
        userAudioPath: String? = null,
    ): InterviewTurnResult {
        // Null turns become an empty list; the remaining arguments pass through unchanged.
        val response = postGuideTurn.interview(
            tripId = tripId,
            turns = turns.orEmpty(),
            draft = draft,
            userAnswerCount = userAnswerCount,
            isOpening = isOpening,
            isEditing = isEditing,
            runId = runId,
            synthesizeAudio = synthesizeAudio,
            imageFile = imageFile,
            mediaId = mediaId,
            localUserAudioPath = userAudioPath,
        )
        // Client actions run before any early return, so they execute even when nothing is spoken
        // or no audio is awaited.
        clientActionExecutor.execute(response.client_actions)

        val spoken = response.spoken_text.trim()
        if (spoken.isEmpty()) {
            return InterviewTurnResult(response = response)
        }
        if (!synthesizeAudio) {
            return InterviewTurnResult(response = response)
        }
        // The marker counts as a completion message only when the interview is complete and no
        // confirmation is pending; a marker-only reply while awaiting_confirm is true falls
        // through to the media-id check.
        val isCompletionMessage =
            response.interview_complete &&
                !response.awaiting_confirm &&
                isThumbsUpOnly(spoken)

        if (isCompletionMessage) {
            // No synthesis for the bare thumbs-up completion message.
            return InterviewTurnResult(response = response)
        }
        // Synthesis is only requested when the server returned an assistant message id.
        val hasMediaId = response.assistant_message?.id != null

        if (hasMediaId) {
            return InterviewTurnResult(response = response, awaitServerAudio = true)
        }
        return InterviewTurnResult(response = response)
    }

}
