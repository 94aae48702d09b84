package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.remote.dto.toEntity
import com.lanvotia.anyaudioguide.domain.model.forPlace
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao,
) {
    /**
     * Merges remote stop places into the stored stop places of a trip by name-matching
     * the DTO's places list. Matched places get missing address coordinates and the
     * remote dwell time; unmatched DTO places are inserted as new stops. Unlike
     * [replaceStopPlacesFromRemote], this does NOT wipe and reinsert — local places and
     * any already set coordinates are preserved. If the trip has no stop places yet,
     * they are replaced from the remote list.
     */
    suspend fun mergeStopPlaceCoordsFromRemote(
        tripId: Long,
        places: List<PlaceDto>,
    ) {
        // An empty remote list leaves stored places untouched rather than clearing them.
        if (places.isEmpty()) return
        // Queue-based label match: for each duplicate label, consume the
        // first-inserted stop place and the first-listed DTO place in order.
        val existing = getStopPlaces(tripId)
        if (existing.isEmpty()) {
            replaceStopPlacesFromRemote(tripId, places)
            return
        }
        // Keys are trimmed and lowercased, so " Louvre" and "louvre" match.
        val existingQueues: Map<String, ArrayDeque<PlaceEntity>> =
            existing.groupBy { it.name.trim().lowercase() }
                .mapValues { ArrayDeque(it.value) }
        val queues = existingQueues.toMutableMap()

        places.forEachIndexed { dtoIndex, dto ->
            val nameKey = dto.name.trim().lowercase()
            // Each match is consumed, so a label listed more times remotely than locally inserts
            // the extra copies as new stops.
            val match = queues[nameKey]?.removeFirstOrNull()
            // An unmatched DTO is placed at existing.size + dtoIndex, and dtoIndex counts matched
            // DTOs too, so positions can skip numbers: with 3 stored stops, an unmatched DTO at
            // index 1 gets position 4.
            if (match == null) {
                // Newly-added stop that wasn't in the local snapshot: insert it
                // after the existing stops.
                val newPlace = dto.toEntity(tripId, existing.size + dtoIndex)
                    .copy(
                        type = "STOP",
                        status = normalizeRemoteStopStatus(dto.status ?: "", existing.size + dtoIndex),
                    )
                placeDao.insertAll(listOf(newPlace))
                return@forEachIndexed
            }
            val lat = dto.lat
            val lng = dto.lng
            if (lat != null && lng != null && match.addressId != null) {
                // Backfill pin on the linked TripAddressEntity, skipping the
                // write if a coordinate is already present.
                val addr = tripAddressDao.getByTripId(tripId).forPlace(match)
                // Only writes when both coordinates are null; a half-set pin is left untouched.
                if (addr != null && addr.latitude == null && addr.longitude == null) {
                    tripAddressDao.update(addr.copy(latitude = lat, longitude = lng))
                }
            }
            // Take over the remote stop dwell time when one is given.
            dto.dwell_minutes?.let { remoteDwell ->
                placeDao.updateDwellMinutes(match.id, remoteDwell)
            }
        }
    }

}
