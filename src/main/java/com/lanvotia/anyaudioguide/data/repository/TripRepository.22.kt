package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import com.lanvotia.anyaudioguide.domain.model.pruneTransportLegsForStops
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val placeDao: PlaceDao,
    private val transportLegDao: TransportLegDao
) {

    /**
     * Replaces the trip's lodging places with the named accommodations of the draft.
     * Site-scoped drafts keep no lodging.
     */
    private suspend fun syncLodgingFromDraft(tripId: Long, draft: TourDraft) {
        // Clearing comes before the scope and emptiness checks, so a SITE draft or one with no
        // named accommodation leaves the trip with no lodging at all.
        placeDao.deleteByType(tripId, "LODGING")
        if (draft.tourScope == "SITE") return

        val accommodations = draft.accommodations.filter { it.name.isNotBlank() }
        if (accommodations.isEmpty()) return
        // Indexes count only named accommodations, so "first" means the first non-blank name; e.g.
        // blank, A, B stores A at order 0 and B at 1.
        val places = accommodations.mapIndexed { index, acc ->
            val name = acc.name.trim()
            // The first accommodation is always the current one.
            val status = if (!acc.isCurrent && index != 0) acc.status else "CURRENT"
            PlaceEntity(
                tripId = tripId,
                serverPlaceId = acc.serverAccommodationId,
                placeType = "LODGING",
                orderIndex = index,
                name = name,
                worthLookingUpOnMaps = acc.worthLookingUpOnMaps,
                checkInDate = acc.checkInDate,
                arriveTime = acc.arriveTime,
                checkOutDate = acc.checkOutDate,
                leaveTime = acc.leaveTime,
                datetimeNote = acc.datetimeNote,
                day = acc.day,
                priority = acc.priority,
                status = status,
                dwellMinutes = acc.dwellMinutes,
                transportMode = acc.travelThereUsingTransportMode,
                travelDurationS = acc.travelDurationS,
                travelDistanceM = acc.travelDistanceM,
                detourMeters = acc.detourMeters,
                addressId = acc.addressId,
                description = acc.notes?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
        placeDao.insertAll(places)
    }

    /**
     * Replaces the trip's transport legs. Legs are stored only for a MULTIPLE transport plan
     * that still has legs after pruning them to the draft's stops.
     */
    private suspend fun syncTransportLegsFromDraft(tripId: Long, draft: TourDraft) {
        val stops = draft.effectiveStops
        val legs = pruneTransportLegsForStops(draft.transportLegs, stops)
        // Deleting before the plan-kind check means switching away from MULTIPLE, or pruning every
        // leg away, clears the stored legs.
        transportLegDao.deleteByTripId(tripId)
        if (draft.transportPlanKindEnum != TransportPlanKind.MULTIPLE || legs.isEmpty()) return
        transportLegDao.insertAll(
            legs.mapIndexed { index, leg ->
                val (fd, td) = leg.normalizedDateWindow() ?: (null to null)
                TransportLegEntity(
                    tripId = tripId,
                    serverTransportLegId = leg.serverTransportLegId,
                    orderIndex = index,
                    mode = leg.mode.name,
                    fromServerPlaceId = leg.fromServerPlaceId,
                    toServerPlaceId = leg.toServerPlaceId,
                    fromStopName = leg.fromStopName,
                    toStopName = leg.toStopName,
                    fromDate = fd?.toString(),
                    toDate = td?.toString(),
                    // Times are kept only when the leg has a date window.
                    fromTime = if (leg.normalizedDateWindow() != null) leg.fromTime else null,
                    toTime = if (leg.normalizedDateWindow() != null) leg.toTime else null,
                    notes = leg.notes
                )
            }
        )
    }
}
