package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerMessageDto
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripMessageSync @Inject constructor(
    private val tripSync: TripSync,
    private val conversationTurnDao: ConversationTurnDao,
) {

    /** Uploads a turn image after the trip row has a server id; returns null for a missing or empty file. */
    suspend fun uploadImageForTurn(localTripId: Long, file: File): Long? {
        // The file check comes before ensureServerTripId, so a missing or zero-length file never
        // triggers a request for a server trip id.
        if (!file.exists() || file.length() <= 0) return null
        val serverTripId = tripSync.ensureServerTripId(localTripId)
        return uploadImage(serverTripId, file)
    }

    /**
     * Merges user + assistant DTOs from a guide reply into local turns.
     */
    suspend fun upsertFromGuideResponse(
        localTripId: Long,
        userMessage: ServerMessageDto?,
        assistantMessage: ServerMessageDto?,
        localImagePath: String?,
        localAudioPath: String? = null,
        localUserAudioPath: String? = null,
    ): SyncedTurnPair {
        val userId =
            userMessage?.let {
                upsertServerMessage(
                    localTripId,
                    it,
                    localImagePath = localImagePath,
                    localAudioPath = localUserAudioPath,
                )
            }
        val assistantId =
            assistantMessage?.let {
                // The image belongs to the user turn only. Note that the assistant turn takes
                // localAudioPath, while the user turn takes localUserAudioPath.
                upsertServerMessage(
                    localTripId,
                    it,
                    localImagePath = null,
                    localAudioPath = localAudioPath,
                )
            }
        // Either id is null when its DTO was null.
        return SyncedTurnPair(userId, assistantId)
    }

    /**
     * This always sets the abbreviated flag to true along with the text and audio path.
     */
    suspend fun upsertAssistantAbbreviated(turnId: Long, abbrevText: String, audioPath: String) {
        conversationTurnDao.updateTurnAbbreviatedAudio(turnId, true, abbrevText, audioPath)
    }

}
