/*
 * Declares the Room queries for the conversation_place_mentions table, where rows are keyed by
 * trip and server message id. Reads come back sorted by server message id, then ord. They return
 * either a one-shot list or a Flow that re-emits whenever this table changes. Writes insert with
 * replace-on-conflict, or delete by message, by message set, by trip or all rows.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationPlaceMentionDao {

    /**
     * A conflicting row is replaced, not rejected; an id of 0 makes SQLite assign a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<ConversationPlaceMentionEntity>)

    @Query(
        """
        SELECT * FROM conversation_place_mentions
        WHERE tripId = :tripId
        ORDER BY serverMessageId ASC, ord ASC
        """,
    )
    /**
     * Same ordering as listByTripId, but the query reruns after every write to this table.
     */
    fun observeByTripId(tripId: Long): Flow<List<ConversationPlaceMentionEntity>>

    @Query(
        """
        SELECT * FROM conversation_place_mentions
        WHERE tripId = :tripId
        ORDER BY serverMessageId ASC, ord ASC
        """,
    )
    suspend fun listByTripId(tripId: Long): List<ConversationPlaceMentionEntity>

    @Query(
        """
        SELECT * FROM conversation_place_mentions
        WHERE tripId = :tripId AND serverMessageId = :serverMessageId
        ORDER BY ord ASC
        """,
    )
    suspend fun listForMessage(
        tripId: Long,
        serverMessageId: Long,
    ): List<ConversationPlaceMentionEntity>

    @Query("DELETE FROM conversation_place_mentions WHERE tripId = :tripId AND serverMessageId = :serverMessageId")
    suspend fun deleteForMessage(
        tripId: Long,
        serverMessageId: Long,
    )

    /**
     * An empty id list leaves the IN clause empty, so nothing is deleted.
     */
    @Query("DELETE FROM conversation_place_mentions WHERE tripId = :tripId AND serverMessageId IN (:serverMessageIds)")
    suspend fun deleteForMessages(
        tripId: Long,
        serverMessageIds: List<Long>,
    )

    @Query("DELETE FROM conversation_place_mentions")
    suspend fun deleteAll()

    @Query("DELETE FROM conversation_place_mentions WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: Long)
}
