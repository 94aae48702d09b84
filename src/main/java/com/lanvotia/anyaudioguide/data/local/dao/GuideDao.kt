/*
 * Stores and reads generated guides in the guides table, each tied to a trip and optionally to a
 * server message. Rows are inserted first, then patched with audio paths, content or a server id
 * as these become known. Lookups by server id together with deleteOtherByServerMessageId keep a
 * single row per server message.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity

/**
 * Room supplies the SQL-backed implementation from these annotations.
 */
@Dao
interface GuideDao {
    /**
     * Returns the new row id used as guideId by the update methods.
     */
    @Insert
    suspend fun insert(guide: GuideEntity): Long

    /**
     * Newest first, with no tie-break for equal timestamps.
     */
    @Query("SELECT * FROM guides WHERE tripId = :tripId ORDER BY timestamp DESC")
    suspend fun getByTripId(tripId: Long): List<GuideEntity>

    /**
     * Spans all trips, newest first.
     */
    @Query("SELECT * FROM guides ORDER BY timestamp DESC")
    suspend fun getAll(): List<GuideEntity>

    /**
     * Deletes only this trip's guides.
     */
    @Query("DELETE FROM guides WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: Long)

    /**
     * Finds the guide that owns an audio file; null if none does.
     */
    @Query("SELECT * FROM guides WHERE audioPath = :audioPath LIMIT 1")
    suspend fun getByAudioPath(audioPath: String): GuideEntity?

    @Query("SELECT * FROM guides WHERE tripId = :tripId ORDER BY timestamp DESC")
    fun observeByTripId(tripId: Long): kotlinx.coroutines.flow.Flow<List<GuideEntity>>

    /**
     * Null when no guide of this trip carries that server id.
     */
    @Query("SELECT * FROM guides WHERE tripId = :tripId AND serverMessageId = :serverMessageId LIMIT 1")
    suspend fun getByServerMessageId(tripId: Long, serverMessageId: Long): GuideEntity?

    @Query("DELETE FROM guides WHERE tripId = :tripId AND serverMessageId = :serverMessageId AND id != :keepId")
    suspend fun deleteOtherByServerMessageId(tripId: Long, serverMessageId: Long, keepId: Long)

    /**
     * Null when the id is absent.
     */
    @Query("SELECT * FROM guides WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): GuideEntity?

    @Query("UPDATE guides SET audioPath = :audioPath WHERE id = :guideId")
    suspend fun updateAudioPath(guideId: Long, audioPath: String?)

    /**
     * Columns outside the SET list, such as audioPath, serverMessageId and timestamp, keep their
     * values.
     */
    @Query("UPDATE guides SET guideType = :guideType, requestSummary = :requestSummary, responseText = :responseText, audioChaptersJson = :audioChaptersJson, followUpPromptsJson = :followUpPromptsJson WHERE id = :guideId")
    suspend fun updateGuideContent(
        guideId: Long,
        guideType: String,
        requestSummary: String,
        responseText: String,
        audioChaptersJson: String,
        followUpPromptsJson: String,
    )

    /**
     * Passing null detaches the guide from its server message.
     */
    @Query("UPDATE guides SET serverMessageId = :serverMessageId WHERE id = :guideId")
    suspend fun updateServerMessageId(guideId: Long, serverMessageId: Long?)
    /**
     * Removes the guides of every trip.
     */
    @Query("DELETE FROM guides")
    suspend fun deleteAll()
}
