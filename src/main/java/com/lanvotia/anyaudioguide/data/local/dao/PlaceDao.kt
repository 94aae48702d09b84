/*
 * Keeps a trip's places in the places table, split by a type string and ordered by sortOrder, with
 * id breaking ties. Reads come as lists, as a Flow per type or as the first name of a type. Whole
 * rows are replaced through update, while status and dwellMinutes have their own one-column
 * updates.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import kotlinx.coroutines.flow.Flow

/**
 * Room builds the implementation from these queries.
 */
@Dao
interface PlaceDao {
    /**
     * All types together, in sortOrder then id order.
     */
    @Query("SELECT * FROM places WHERE tripId = :tripId ORDER BY sortOrder ASC, id ASC")
    suspend fun getByTripId(tripId: Long): List<PlaceEntity>

    /**
     * Same ordering as getByTripId, limited to one type.
     */
    @Query("SELECT * FROM places WHERE tripId = :tripId AND type = :type ORDER BY sortOrder ASC, id ASC")
    suspend fun getByType(tripId: Long, type: String): List<PlaceEntity>

    /**
     * Re-emits the list whenever the places table changes.
     */
    @Query("SELECT * FROM places WHERE tripId = :tripId AND type = :type ORDER BY sortOrder ASC, id ASC")
    fun observeByType(tripId: Long, type: String): Flow<List<PlaceEntity>>

    /**
     * Name of the first place of this type in list order, or null when the type has none.
     */
    @Query("SELECT name FROM places WHERE tripId = :tripId AND type = :type ORDER BY sortOrder ASC, id ASC LIMIT 1")
    suspend fun getCurrentStopName(tripId: Long, type: String): String?

    @Insert
    suspend fun insertAll(rows: List<PlaceEntity>): List<Long>

    /**
     * Matches by primary key and changes nothing if no row has that key.
     */
    @Update
    suspend fun update(row: PlaceEntity)

    /**
     * Removes places of every type for the trip.
     */
    @Query("DELETE FROM places WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: Long)

    /**
     * Leaves places of other types untouched.
     */
    @Query("DELETE FROM places WHERE tripId = :tripId AND type = :type")
    suspend fun deleteByType(tripId: Long, type: String)

    /**
     * Counts places not yet given a server id.
     */
    @Query("SELECT COUNT(*) FROM places WHERE tripId = :tripId AND serverId IS NULL")
    suspend fun countWithoutServerId(tripId: Long): Int

    /**
     * No effect if the id is absent.
     */
    @Query("DELETE FROM places WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Null clears the dwell time.
     */
    @Query("UPDATE places SET dwellMinutes = :dwellMinutes WHERE id = :id")
    suspend fun updateDwellMinutes(id: Long, dwellMinutes: Int?)

    /**
     * Replaces the status without reading the row first.
     */
    @Query("UPDATE places SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)
    /**
     * Empties the table for all trips.
     */
    @Query("DELETE FROM places")
    suspend fun deleteAll()
}
