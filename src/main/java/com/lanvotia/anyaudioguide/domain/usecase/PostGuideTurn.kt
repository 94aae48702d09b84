/*
 * Sends a guide or interview turn to the remote GuideApi and then stores the returned user and
 * assistant messages locally through TripMessageSync. Both paths derive a client turn id from the
 * local audio file name and run the API call through GuideCallRetry under the GENERATING step.
 * Only after a response arrives do they upsert the messages along with the local image and audio
 * paths. The guide path returns the synced turn ids with the response, while the interview path
 * may upload a photo first and returns only the response.
 */
package com.lanvotia.anyaudioguide.domain.usecase

import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.domain.model.PipelineStep
import java.io.File
import java.util.UUID
import javax.inject.Inject

class PostGuideTurn @Inject constructor(
    private val guideApi: GuideApi,
    private val guideCallRetry: GuideCallRetry,
    private val tripMessageSync: TripMessageSync,
) {
    suspend fun guide(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String,
        imageFile: File?,
        mediaId: Long?,
        localUserAudioPath: String?,
        synthesizeAudio: Boolean = true,
    ): PostedGuideTurn {
        // Computed outside the lambda, so every invocation of the block sends the same id; for
        // "/rec/turn_42.m4a" it is "turn_42".
        val clientTurnId = clientTurnIdFor(localUserAudioPath)
        val response = guideCallRetry.invoke(PipelineStep.GENERATING, runId) {
            guideApi.generateTurn(
                tripId = tripId,
                contextPacket = contextPacket,
                runId = runId,
                imageFile = imageFile,
                mediaId = mediaId,
                clientTurnId = clientTurnId,
                synthesizeAudio = synthesizeAudio,
            )
        }

        // Runs only if the call above returned; an exception there skips local persistence
        // entirely.
        val synced = tripMessageSync.upsertFromGuideResponse(
            localTripId = tripId,
            userMessage = response.user_message,
            assistantMessage = response.assistant_message,
            localImagePath = imageFile?.absolutePath,
            localUserAudioPath = localUserAudioPath,
        )
        return PostedGuideTurn(
            response = response,
            userTurnId = synced.userTurnId,
            assistantTurnId = synced.assistantTurnId,
        )
    }

    suspend fun interview(
        tripId: Long,
        turns: List<TurnDto>,
        draft: TourDraftDto?,
        userAnswerCount: Int,
        isOpening: Boolean,
        isEditing: Boolean,
        runId: String?,
        synthesizeAudio: Boolean,
        imageFile: File? = null,
        mediaId: Long? = null,
        localUserAudioPath: String? = null,
    ): InterviewResponseDto {
        // Reuse the caller's pre-uploaded media; otherwise upload the photo first.
        var photoMediaId: Long? = mediaId
        // A supplied mediaId wins even when imageFile is also given; a null upload result throws
        // IllegalStateException before any API call.
        if (mediaId == null && imageFile != null) {
            photoMediaId = tripMessageSync.uploadImageForTurn(tripId, imageFile)
                ?: error("Couldn't upload photo")
        }
        val clientTurnId = clientTurnIdFor(localUserAudioPath)
        // Unlike guide, runId may be null here and is passed as-is to the retry wrapper and the
        // API.
        val response = guideCallRetry.invoke(PipelineStep.GENERATING, runId) {
            guideApi.generateInterviewTurn(
                tripId = tripId,
                turns = turns,
                draft = draft,
                userAnswerCount = userAnswerCount,
                isOpening = isOpening,
                isEditing = isEditing,
                runId = runId,
                synthesizeAudio = synthesizeAudio,
                mediaId = photoMediaId,
                clientTurnId = clientTurnId,
            )
        }
        // Persist the conversation locally as well.
        tripMessageSync.upsertFromGuideResponse(
            localTripId = tripId,
            userMessage = response.user_message,
            assistantMessage = response.assistant_message,
            localImagePath = imageFile?.absolutePath,
            localUserAudioPath = localUserAudioPath,
        )
        // The ids from the local upsert are discarded here, so callers get only the server
        // response.
        return response
    }

    /**
     * A path like "/rec/.m4a" yields an empty name without extension, which is blank, so it falls
     * back to a random UUID.
     */
    companion object {
        // Client turn id taken from the local audio file's name without extension;
        // turns without audio get a random UUID.
        fun clientTurnIdFor(localUserAudioPath: String?): String =
            localUserAudioPath?.let { File(it).nameWithoutExtension }
                ?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString()
    }
}
