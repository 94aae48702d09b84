package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.model.Pace
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao,
    private val placeDao: PlaceDao
) {
    /**
     * Stores a new trip and, when stop names are given, one place per stop;
     * the first stop is marked as current, the others as planned.
     */
    suspend fun createTrip(
        title: String?,
        interests: String?,
        stopNames: List<String>,
        pace: String,
        rollingSummary: String?,
        shortDescription: String?,
        tourScope: String?,
        startDate: String? = null,
        endDate: String? = null,
        notes: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        datesNotes: String? = null,
        transportNotes: String? = null,
        transportPlanKind: String,
        transportMode: String,
        maxHoursOnRoad: String? = null,
        paceNote: String? = null,
        isUnansweredDraft: Boolean
    ): Long {
        // One timestamp, so createdAt equals updatedAt on creation.
        val now = System.currentTimeMillis()
        // Trip goes in first because each place needs the id it returns as tripId. Blank dates are
        // stored as null, and pace, plan kind and mode are saved as parsed enum names, so
        // unreadable input falls back to each default. A new random UUID per call means repeated
        // calls with the same input make separate trips.
        val tripId = tripDao.insert(
            TripEntity(
                title = title, description = shortDescription,
                startDate = startDate?.ifBlank { null }, endDate = endDate?.ifBlank { null },
                interestsJson = interests, paceRaw = Pace.parseOrDefault(pace).name,
                rollingSummary = rollingSummary, tourScope = tourScope,
                notes = notes,
                startTime = startTime, endTime = endTime,
                datesNotes = datesNotes, transportNotes = transportNotes,
                transportPlanKindRaw = TransportPlanKind.parseOrDefault(transportPlanKind).name,
                transportModeRaw = TransportMode
                    .parseOrDefault(transportMode).name,
                maxHoursOnRoad = maxHoursOnRoad, paceNote = paceNote,
                createdAt = now, updatedAt = now,
                uuid = UUID.randomUUID().toString(),
                isUnansweredQuestionTrip = isUnansweredDraft
            )
        )
        // An empty list stores the trip with no places.
        if (stopNames.isNotEmpty()) {
            // orderIndex follows list order from 0, so for ["A", "B", "C"] only "A" is CURRENT.
            // Duplicate names become separate places.
            placeDao.insertAll(
                stopNames.mapIndexed { index, name ->
                    PlaceEntity(
                        tripId = tripId, orderIndex = index, type = "STOP", name = name,
                        status = if (index == 0) "CURRENT" else "PLANNED"
                    )
                }
            )
        }
        return tripId
    }

}
