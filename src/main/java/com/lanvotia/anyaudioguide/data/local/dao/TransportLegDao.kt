/*
 * Saves and reads a trip's transport legs, which are replaced as a set by deleting by trip and
 * inserting again.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity

/**
 * Room builds the implementation from these annotations.
 */
@Dao
interface TransportLegDao {
    /**
     * Rows with id 0 receive generated ids, returned in input order.
     */
    @Insert
    suspend fun insertAll(rows: List<TransportLegEntity>): List<Long>

    /**
     * No tie-break, so equal sortOrder values come back in no fixed order.
     */
    @Query("SELECT * FROM transport_legs WHERE tripId = :tripId ORDER BY sortOrder ASC")
    suspend fun getByTripId(tripId: Long): List<TransportLegEntity>

    /**
     * Removes this trip's legs.
     */
    @Query("DELETE FROM transport_legs WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: Long)
    /**
     * Removes the legs of every trip.
     */
    @Query("DELETE FROM transport_legs")
    suspend fun deleteAll()
}
