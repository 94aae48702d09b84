package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourPlanDto
import com.lanvotia.anyaudioguide.data.remote.dto.TransportLegDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripPayloadDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripProfileDto
import com.lanvotia.anyaudioguide.data.remote.dto.normalizePlaceType
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.ServerTripCheck
import com.lanvotia.anyaudioguide.domain.model.ServerTripPresencePolicy
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val syncMutex: Mutex,
) {

    companion object

    /**
     * Builds [TripPayloadDto] from current local DB state. Does not take [syncMutex].
     */
    suspend fun buildPayload(
        localTripId: Long,
        interviewDraft: TourDraftDto?,
    ): TripPayloadDto {
        // A missing trip throws IllegalStateException instead of building a partial payload.
        val trip = tripRepository.getTrip(localTripId) ?: error("Trip $localTripId not found")
        val rows = tripRepository.getPlacesAsDto(localTripId)
        val legs = tripRepository.getTransportLegs(localTripId).map {
            TransportLegDto(
                it.serverTransportLegId,
                it.sortOrder,
                it.mode,
                it.fromServerPlaceId,
                it.toServerPlaceId,
                it.fromStopName,
                it.toStopName,
                it.fromDate,
                it.toDate,
                it.fromTime,
                it.toTime,
                it.notes,
            )
        }
        // Blank strings become null. dates joins only the non-null dates, so start only gives "A",
        // both give "A – B", and neither gives null.
        val profile = TripProfileDto(
            name = trip.title,
            interests = trip.interests,
            pace = trip.pace,
            stopTarget = trip.paceNote?.takeIf { it.isNotBlank() },
            startDate = dateForUpsert(trip.startDate),
            endDate = dateForUpsert(trip.endDate),
            dates = listOfNotNull(trip.startDate, trip.endDate).joinToString(" – ").takeIf { it.isNotBlank() },
            datesNotes = trip.datesNotes?.takeIf { it.isNotBlank() },
            startTime = trip.startTime?.takeIf { it.isNotBlank() },
            endTime = trip.endTime?.takeIf { it.isNotBlank() },
            transportNotes = trip.transportNotes?.takeIf { it.isNotBlank() },
            transportPlanKind = trip.transportPlanKind?.takeIf { it.isNotBlank() },
            transportMode = trip.transportMode?.takeIf { it.isNotBlank() },
            maxHoursOnRoad = trip.maxHoursOnRoad?.takeIf { it.isNotBlank() },
        )
        // Only rows whose normalized type is "STOP" go into plan.stops, while places still carries
        // every row.
        val stops = rows.filter { normalizePlaceType(it.type) == "STOP" }
        val tourPlanDto = TourPlanDto(
            profile = profile,
            stops = stops,
            tourBrief = "",
            lastCompletorSummary = trip.rollingSummary,
        )
        // Use the given interview draft; otherwise assemble one from the local rows.
        val draft = interviewDraft ?: TourDraft.fromTrip(
            trip = trip,
            stops = tripRepository.getStopPlaces(localTripId),
            lodgings = tripRepository.getLodgingPlaces(localTripId),
            transportLegs = tripRepository.getTransportLegs(localTripId),
        ).toDto()
        // The prev fields hold the current title, interests and pace.
        return TripPayloadDto(
            plan = tourPlanDto,
            draft = draft,
            summary = trip.rollingSummary,
            places = rows,
            transportLegs = legs,
            prevTitle = trip.title,
            prevInterests = trip.interests,
            prevPace = trip.pace,
        )
    }

    /** Removes the local copies linked to [serverTripId], keeping [exceptLocalId]. */
    suspend fun deleteLocalLinksTo(
        serverTripId: Long?,
        exceptLocalId: Long,
    ) {
        // A null or non-positive id is treated as having no server copy, so nothing is removed and
        // the lock is never taken.
        if (serverTripId == null || serverTripId <= 0) return
        // Removal runs under syncMutex. buildPayload does not take it, so it can be called while
        // the lock is held, since a coroutine Mutex is not reentrant.
        syncMutex.withLock {
            // The server trip is always treated as gone here, whatever its actual state.
            val check = ServerTripCheck.Gone
            val linked = linkedLocalCopies(serverTripId)
            val plan = ServerTripPresencePolicy.planRemoval(check, linked, exceptLocalId)
            applyRemoval(serverTripId, plan, event = "trip_discard_linked_copy")
        }
    }
}
