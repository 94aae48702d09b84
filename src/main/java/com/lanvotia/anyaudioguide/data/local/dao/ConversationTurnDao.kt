/*
 * Stores and reads a trip's conversation turns in the conversation_turns table, each row keyed by
 * a local id and scoped by tripId, with an optional serverMessageId linking it to a server
 * message. Screens observe a trip's turns as a Flow that re-emits on every table change, while
 * one-shot reads fetch recent turns or single rows. Writes either patch single columns or rewrite
 * a turn's whole content in place. The serverMessageId queries let server messages be matched to
 * local rows, duplicate copies be pruned, and unsynced rows be counted.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity

/**
 * All methods are Room queries whose SQL is fixed in the annotations.
 */
@Dao
interface ConversationTurnDao {
    /**
     * Returns the row id of the new turn, which the update and delete methods take as turnId.
     */
    @Insert
    suspend fun insert(turn: ConversationTurnEntity): Long

    /**
     * Oldest first; the id tie-break keeps turns that share a createdAt timestamp in insertion
     * order.
     */
    @Query("SELECT * FROM conversation_turns WHERE tripId = :tripId ORDER BY createdAt ASC, id ASC")
    fun observeByTripId(tripId: Long): kotlinx.coroutines.flow.Flow<List<ConversationTurnEntity>>

    /**
     * Newest first, so callers wanting chronological order must reverse the list; with limit 3 and
     * five turns, the three latest come back latest first.
     */
    @Query("SELECT * FROM conversation_turns WHERE tripId = :tripId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getRecentByTripId(tripId: Long, limit: Int): List<ConversationTurnEntity>

    /**
     * Removes every turn of the trip, synced or not.
     */
    @Query("DELETE FROM conversation_turns WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: Long)

    /**
     * Does nothing if no row has this id.
     */
    @Query("DELETE FROM conversation_turns WHERE id = :turnId")
    suspend fun deleteById(turnId: Long)

    /** Local-only system turns (never synced), such as WebSocket diagnostics. */
    @Query("DELETE FROM conversation_turns WHERE tripId = :tripId AND serverMessageId IS NULL AND role = 'system'")
    suspend fun deleteTransientWsDiagnosticTurns(tripId: Long)

    /**
     * Returns null when the id is absent.
     */
    @Query("SELECT * FROM conversation_turns WHERE id = :turnId LIMIT 1")
    suspend fun getById(turnId: Long): ConversationTurnEntity?

    @Query("UPDATE conversation_turns SET audioPath = :audioPath WHERE id = :turnId")
    suspend fun updateTurnAudioPath(turnId: Long, audioPath: String?)

    /**
     * Passing null clears the stored image path.
     */
    @Query("UPDATE conversation_turns SET imagePath = :imagePath WHERE id = :turnId")
    suspend fun updateTurnImagePath(turnId: Long, imagePath: String?)

    /**
     * Touches only this flag; the text and audio columns stay as they are.
     */
    @Query("UPDATE conversation_turns SET hasServerAudioClips = :hasServerAudioClips WHERE id = :turnId")
    suspend fun updateHasServerAudioClips(turnId: Long, hasServerAudioClips: Boolean)

    /**
     * Overwrites the stored duration for one turn only.
     */
    @Query("UPDATE conversation_turns SET serverAudioDurationMs = :serverAudioDurationMs WHERE id = :turnId")
    suspend fun updateServerAudioDurationMs(turnId: Long, serverAudioDurationMs: Long)

    /**
     * Rewrites every content column but keeps id, tripId and serverMessageId, so the row stays
     * linked to its server message. Null arguments write NULL, and a new createdAt moves the turn
     * within observeByTripId's ordering.
     */
    @Query("UPDATE conversation_turns SET role = :role, text = :text, isAbbreviated = :isAbbreviated, audioPath = :audioPath, imagePath = :imagePath, serverMediaId = :serverMediaId, serverUserId = :serverUserId, senderDisplayName = :senderDisplayName, placeMentionsJson = :placeMentionsJson, hasServerAudioClips = :hasServerAudioClips, serverAudioDurationMs = :serverAudioDurationMs, audioChaptersJson = :audioChaptersJson, createdAt = :createdAt WHERE id = :turnId")
    suspend fun updateTurnContent(
        turnId: Long,
        role: String,
        text: String,
        isAbbreviated: Boolean,
        audioPath: String?,
        imagePath: String?,
        serverMediaId: Long?,
        serverUserId: Long?,
        senderDisplayName: String?,
        placeMentionsJson: String,
        hasServerAudioClips: Boolean,
        serverAudioDurationMs: Long,
        audioChaptersJson: String?,
        createdAt: Long,
    )

    /**
     * Writes all three columns in one statement, so the abbreviated flag, the text and the audio
     * path cannot be left out of step.
     */
    @Query("UPDATE conversation_turns SET isAbbreviated = :isAbbreviated, text = :text, audioPath = :audioPath WHERE id = :turnId")
    suspend fun updateTurnAbbreviatedAudio(
        turnId: Long,
        isAbbreviated: Boolean,
        text: String,
        audioPath: String,
    )

    /**
     * If duplicates share the server id, LIMIT 1 returns just one; deleteOtherByServerMessageId
     * can then remove the rest by keeping that row's id.
     */
    @Query("SELECT * FROM conversation_turns WHERE tripId = :tripId AND serverMessageId = :serverMessageId LIMIT 1")
    suspend fun findByServerMessageId(tripId: Long, serverMessageId: Long): ConversationTurnEntity?

    @Query("DELETE FROM conversation_turns WHERE tripId = :tripId AND serverMessageId = :serverMessageId AND id != :keepId")
    suspend fun deleteOtherByServerMessageId(tripId: Long, serverMessageId: Long, keepId: Long)

    /**
     * Counts every turn lacking a server id, local-only system turns included.
     */
    @Query("SELECT COUNT(*) FROM conversation_turns WHERE tripId = :tripId AND serverMessageId IS NULL")
    suspend fun countWithoutServerId(tripId: Long): Int

    /**
     * SQL MAX skips NULLs, so this is null when the trip has no turn with a server id.
     */
    @Query("SELECT MAX(serverMessageId) FROM conversation_turns WHERE tripId = :tripId")
    suspend fun maxServerMessageId(tripId: Long): Long?

    @Query("SELECT MIN(serverMessageId) FROM conversation_turns WHERE tripId = :tripId")
    suspend fun minServerMessageId(tripId: Long): Long?

    @Query("SELECT COUNT(*) FROM conversation_turns WHERE tripId = :tripId")
    suspend fun countByTripId(tripId: Long): Int

    /**
     * Clears the turns of every trip.
     */
    @Query("DELETE FROM conversation_turns")
    suspend fun deleteAll()

    /** Per-turn flag telling whether the turn has server audio clips. */
    @Query("SELECT id AS turnId, hasServerAudioClips FROM conversation_turns WHERE tripId = :tripId")
    suspend fun serverAudioClipFlags(tripId: Long): List<TurnServerAudioClipFlag>

    /** Latest message timestamp per trip. */
    @Query("SELECT tripId, MAX(createdAt) AS lastMessageAt FROM conversation_turns GROUP BY tripId")
    suspend fun lastMessageAtByTrip(): List<TripLastMessageAt>
}
