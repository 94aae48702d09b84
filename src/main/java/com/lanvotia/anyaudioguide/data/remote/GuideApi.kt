/*
 * Declares the remote calls the app makes for transcription, guide and interview turns, speech
 * synthesis, media download and message audio, plus a sign-in flag. Every method is abstract
 * except generateTurn, which forwards its arguments unchanged to generateGuide, so an implementer
 * supplies generateGuide and callers may use either name. Optional parameters default to null, or
 * to flags such as synthesizeAudio = true, so callers pass only what a request needs.
 */
package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.remote.dto.ContextPacket
import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewResponseDto
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import java.io.File
import java.io.FileNotFoundException

interface GuideApi {
    suspend fun transcribe(
        audioFile: File,
        placeNamePrompt: String,
        runId: String? = null,
        sherpaText: String? = null,
    ): String

    suspend fun generateGuide(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String? = null,
        imageFile: File? = null,
        mediaId: Long? = null,
        clientTurnId: String? = null,
        synthesizeAudio: Boolean = true,
    ): GuideResponseDto

    suspend fun generateInterviewTurn(
        tripId: Long,
        turns: List<TurnDto>,
        draft: TourDraftDto?,
        userAnswerCount: Int,
        isOpening: Boolean,
        isEditing: Boolean = false,
        runId: String? = null,
        synthesizeAudio: Boolean = true,
        mediaId: Long? = null,
        clientTurnId: String? = null,
    ): InterviewResponseDto

    suspend fun generateTurn(
        tripId: Long,
        contextPacket: ContextPacket,
        runId: String? = null,
        imageFile: File? = null,
        mediaId: Long? = null,
        clientTurnId: String? = null,
        synthesizeAudio: Boolean = true,
    ): GuideResponseDto {
        // Arguments go by position in generateGuide's parameter order; reordering either list
        // could silently swap same-typed values such as runId and clientTurnId.
        return generateGuide(tripId, contextPacket, runId, imageFile, mediaId, clientTurnId, synthesizeAudio)
    }

    /**
     * The declared throws make ApiException and FileNotFoundException visible to Java callers as
     * checked exceptions, while Kotlin callers are not forced to catch them.
     */
    @Throws(ApiException::class, FileNotFoundException::class)
    suspend fun synthesizeSpeech(
        text: String,
        outputFile: File,
        runId: String? = null,
        firstParagraph: Boolean = true,
        speed: Double? = null,
        voice: String? = null,
        preview: Boolean = false,
    ): File

    @Throws(ApiException::class, FileNotFoundException::class)
    suspend fun downloadMediaByPublicId(publicId: String, dest: File): File

    suspend fun fetchMessageAudio(
        serverTripId: Long,
        serverMessageId: Long,
    ): MessageAudioResponse

    suspend fun regenerateMessageAudio(
        localTripId: Long,
        serverMessageId: Long,
        voice: String?,
        speechSpeed: Double? = null,
        repairMissing: Boolean = false,
    )

    val isSignedIn: Boolean
}
