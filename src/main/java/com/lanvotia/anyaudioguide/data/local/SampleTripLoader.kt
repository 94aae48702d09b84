/*
 * Builds a new trip and its stops from a bundled JSON asset and stores them. loadRomeSample reads
 * the asset, decodes it with the injected Json, and inserts the trip first. It then tags every
 * stop with the id that insert returned, writes the stops in one batch, and returns that id.
 */
package com.lanvotia.anyaudioguide.data.local

import android.content.Context

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.RomeSampleDto
import com.lanvotia.anyaudioguide.logging.AppLogger

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Loads the Rome Day 2 sample trip from assets into the database. */
@Singleton
class SampleTripLoader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val placeDao: PlaceDao,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * All asset reading and database work runs on the IO dispatcher. A missing asset or malformed
     * JSON throws before anything is inserted.
     */
    suspend fun loadRomeSample(): Long = withContext(Dispatchers.IO) {
        log.db("rome_sample_load_start", "")
        val jsonStr = context.assets.open("rome_day2_sample.json")
            .bufferedReader().use { it.readText() }
        // The decoded title, interests, pace and rolling summary are copied onto the trip
        // unchanged.
        val sample = json.decodeFromString(RomeSampleDto.serializer(), jsonStr)
        // One timestamp fills both createdAt and updatedAt, so a fresh trip shows them equal.
        val now = System.currentTimeMillis()
        val trip = TripEntity(
            title = sample.title,
            interests = sample.interests,
            pace = sample.pace,
            rollingSummary = sample.rollingSummary,
            createdAt = now,
            updatedAt = now,
            clientUuid = UUID.randomUUID().toString(),
        )
        // The trip must exist first, because every stop below stores this returned tripId.
        val tripId = tripDao.insert(trip)
        // Every stop gets day 1, whatever the JSON holds; the planned arrival text is kept as the
        // stop's time note.
        val places = sample.stops.map { dto ->
            PlaceEntity(
                tripId = tripId,
                type = "STOP",
                sortOrder = dto.sortOrder,
                name = dto.name,
                datetimeNote = dto.plannedArrival,
                day = 1,
                status = dto.status,
            )
        }
        // Stops keep the sortOrder from the JSON rather than their position in the list.
        placeDao.insertAll(places)
        // The logged stop count is the size of the JSON stop list.
        log.db("rome_sample_load_ok", "tripId=$tripId stops=${sample.stops.size}")
        tripId
    }
}
