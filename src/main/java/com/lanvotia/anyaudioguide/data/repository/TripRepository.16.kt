package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.remote.dto.toEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val placeDao: PlaceDao,
    private val conversationTurnDao: ConversationTurnDao,
    private val conversationPlaceMentionDao: ConversationPlaceMentionDao,
    private val guideDao: GuideDao,
) {
    suspend fun appendAssistantTurnAbbrev(
        tripId: Long,
        text: String,
        stopId: Long?,
        audioPath: String?,
    ): Long {
        val id = conversationTurnDao.insert(
            ConversationTurnEntity(
                tripId = tripId,
                stopId = stopId,
                role = "assistant",
                text = text,
                wholeTopicPlayed = true,
                audioPath = audioPath,
                createdAt = System.currentTimeMillis(),
            ),
        )
        // Trip activity is touched only after the insert returns, so a failed insert leaves it
        // unchanged.
        touchTripActivity(tripId)
        return id
    }

    suspend fun appendAssistantTurnPendingAudio(
        tripId: Long,
        text: String,
        stopId: Long? = null,
    ): Long {
        // This turn is stored with no audio and wholeTopicPlayed false, unlike the turn stored by
        // appendAssistantTurnAbbrev.
        val id = conversationTurnDao.insert(
            ConversationTurnEntity(
                tripId = tripId,
                stopId = stopId,
                role = "assistant",
                text = text,
                wholeTopicPlayed = false,
                audioPath = null,
                createdAt = System.currentTimeMillis(),
            ),
        )
        touchTripActivity(tripId)
        return id
    }

    suspend fun deleteTurn(turnId: Long) {
        conversationTurnDao.deleteById(turnId)
    }

    /** Removes all conversation turns, place mentions and guides. */
    suspend fun clearAllConversationTurns() {
        // These deletes apply to every trip, not just one.
        conversationTurnDao.deleteAll()
        conversationPlaceMentionDao.deleteAll()
        guideDao.deleteAll()
    }

    suspend fun saveGuide(guide: GuideEntity): Long = guideDao.insert(guide)

    suspend fun getGuideByServerMessageId(tripId: Long, serverMessageId: Long): GuideEntity? =
        guideDao.getByServerMessageId(tripId, serverMessageId)

    suspend fun updateGuideServerMessageId(guideId: Long, serverMessageId: Long?) {
        guideDao.updateServerMessageId(guideId, serverMessageId)
    }

    suspend fun updateGuideAudioPath(guideId: Long, audioPath: String) {
        guideDao.updateAudioPath(guideId, audioPath)
    }

    suspend fun updateGuideContent(
        guideId: Long,
        guideType: String,
        requestSummary: String,
        responseText: String,
        audioChaptersJson: String,
        followUpPromptsJson: String,
    ) {
        guideDao.updateGuideContent(
            guideId,
            guideType,
            requestSummary,
            responseText,
            audioChaptersJson,
            followUpPromptsJson,
        )
    }

    suspend fun hasTripChatHistory(tripId: Long): Boolean {
        // Fetching one recent turn is enough to prove history exists; guides are only loaded when
        // the trip has no turns.
        if (conversationTurnDao.getRecentByTripId(tripId, 1).isNotEmpty()) {
            return true
        }
        return guideDao.getByTripId(tripId).isNotEmpty()
    }

    suspend fun getGuides(tripId: Long): List<GuideEntity> = guideDao.getByTripId(tripId)

    /**
     * Replaces persisted stop places for the trip with the given remote rows.
     * Places of other types are left unchanged.
     */
    suspend fun replaceStopPlacesFromRemote(tripId: Long, rows: List<PlaceDto>) {
        // Stops are deleted before the empty check, so an empty remote list leaves the trip with
        // no stop places at all.
        placeDao.deleteByType(tripId, "STOP")
        if (rows.isEmpty()) return
        // placeType is forced to STOP so the next replace finds and deletes these rows; a missing
        // day number becomes day 1, and a missing status is passed on as an empty string.
        val entities = rows.mapIndexed { index, dto ->
            dto.toEntity(tripId, index).copy(
                placeType = "STOP",
                modelDayNumber = dto.day_number ?: 1,
                tripStopStatus = normalizeRemoteStopStatus(raw = dto.status ?: "", index = index),
            )
        }
        placeDao.insertAll(entities)
    }

}
