/*
 * Holds a trip's saved addresses in trip_addresses, ordered by sortOrder with id breaking ties,
 * read as lists or as a Flow and edited row by row.
 */
package com.lanvotia.anyaudioguide.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import kotlinx.coroutines.flow.Flow

/**
 * Room builds the implementation from these queries.
 */
@Dao
interface TripAddressDao {
    /**
     * Ordered by sortOrder, then id for equal sort values.
     */
    @Query("SELECT * FROM trip_addresses WHERE tripId = :tripId ORDER BY sortOrder ASC, id ASC")
    suspend fun getByTripId(tripId: Long): List<TripAddressEntity>

    /**
     * Re-emits on every change to trip_addresses.
     */
    @Query("SELECT * FROM trip_addresses WHERE tripId = :tripId ORDER BY sortOrder ASC, id ASC")
    fun observeByTripId(tripId: Long): Flow<List<TripAddressEntity>>

    /**
     * Returns the new row ids, one per input row.
     */
    @Insert
    suspend fun insertAll(rows: List<TripAddressEntity>): List<Long>

    /**
     * Matches the row by primary key and does nothing if none exists.
     */
    @Update
    suspend fun update(row: TripAddressEntity)

    /**
     * Removes every address of the trip.
     */
    @Query("DELETE FROM trip_addresses WHERE tripId = :tripId")
    suspend fun deleteByTripId(tripId: Long)

    /**
     * No effect if the id is absent.
     */
    @Query("DELETE FROM trip_addresses WHERE id = :id")
    suspend fun deleteById(id: Long)
}
