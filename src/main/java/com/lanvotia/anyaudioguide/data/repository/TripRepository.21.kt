package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.domain.model.DraftCandidatePoi
import com.lanvotia.anyaudioguide.domain.model.DraftStop
import com.lanvotia.anyaudioguide.domain.model.pruneTransportLegsForStops
import com.lanvotia.anyaudioguide.domain.model.toDraftLeg
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val placeDao:        PlaceDao,
    private val transportLegDao: TransportLegDao,
) {
    // Draft values win; anything the draft leaves empty falls back to the previously stored row.
    private fun DraftStop.toPlace(
        tripId: Long, sortOrder: Int, tripStartDate: String,
        status: String, previous: PlaceEntity?,
    ): PlaceEntity {
        // Computed once because both the arrival date and the stored day use it, so a stop with no
        // day in the draft keeps its previous day for both.
        val effectiveDay = day ?: previous?.day
        // Unlike most fields, leaveDate, priority and worthLookingUpOnMaps take no fallback, so
        // the draft's value replaces the stored one even when null. A blank note counts as empty
        // and keeps the previous note.
        return PlaceEntity(
            tripId = tripId, serverPlaceId = serverPlaceId ?: previous?.serverPlaceId,
            placeType = "STOP", sortOrder = sortOrder, name = name, status = status,
            arriveDate = arriveDateFor(visitDate, effectiveDay, tripStartDate),
            arriveTime = timeHint ?: previous?.arriveTime,
            leaveDate = visitEndDate, leaveTime = leaveTime ?: previous?.leaveTime,
            datetimeNote = datetimeNote ?: previous?.datetimeNote, day = effectiveDay, note = note?.takeIf(String::isNotBlank) ?: previous?.note,
            priority = priority, worthLookingUpOnMaps = worthLookingUpOnMaps,
            dwellMinutes = dwellMinutes ?: previous?.dwellMinutes,
            travelThereUsingTransportMode = travelThereUsingTransportMode ?: previous?.travelThereUsingTransportMode,
            travelDurationS = travelDurationS ?: previous?.travelDurationS,
            travelDistanceM = travelDistanceM ?: previous?.travelDistanceM,
            detourMeters = detourMeters ?: previous?.detourMeters,
            addressId = addressId ?: previous?.addressId,
        )
    }

    // Drops stored legs that no longer match the stored stops; the table is rewritten only when something was pruned.
    private suspend fun pruneStoredTransportLegs(tripId: Long) {
        // Each stop is rebuilt with only name, day and serverPlaceId, the stop data handed to
        // pruning.
        val stopNames = getStopPlaces(tripId).map { stop ->
            DraftStop(name = stop.name, day = stop.day, serverPlaceId = stop.serverPlaceId)
        }
        val existingLegs = transportLegDao.getByTripId(tripId)
        val prunedLegs = pruneTransportLegsForStops(existingLegs.map { it.toDraftLeg() }, stopNames)
        if (prunedLegs.size == existingLegs.size) return
        // Deleting and reinserting renumbers sortOrder from zero with no gaps: legs 0, 1, 2 with
        // leg 1 pruned are stored as 0 and 1.
        transportLegDao.deleteByTripId(tripId)
        if (prunedLegs.isNotEmpty()) {
            // A leg's times are kept only when its date window normalizes; otherwise its dates and
            // times are all stored as null.
            transportLegDao.insertAll(prunedLegs.mapIndexed { i, leg ->
                TransportLegEntity(
                    tripId = tripId, serverTransportLegId = leg.serverTransportLegId,
                    sortOrder = i, mode = leg.mode.name,
                    fromServerPlaceId = leg.fromServerPlaceId, toServerPlaceId = leg.toServerPlaceId,
                    fromStopName = leg.fromStopName, toStopName = leg.toStopName,
                    visitDate     = leg.normalizedDateWindow()?.first?.toString(),
                    visitEndDate  = leg.normalizedDateWindow()?.second?.toString(),
                    fromTime      = leg.fromTime?.takeIf { leg.normalizedDateWindow() != null },
                    toTime        = leg.toTime?.takeIf { leg.normalizedDateWindow() != null },
                    notes         = leg.notes,
                )
            })
        }
    }

    private suspend fun syncCandidatesFromDraft(tripId: Long, candidates: List<DraftCandidatePoi>) {
        // All point-of-interest rows are replaced on every sync, so an empty list clears them.
        // Order follows the list, a missing status becomes CANDIDATE and a blank description is
        // stored as null.
        placeDao.deleteByType(tripId, "POINT_OF_INTEREST")
        if (candidates.isEmpty()) return
        placeDao.insertAll(candidates.mapIndexed { i, c ->
            PlaceEntity(
                tripId = tripId, serverPlaceId = c.serverPoiId, placeType = "POINT_OF_INTEREST",
                sortOrder = i, name = c.name, status = c.status ?: "CANDIDATE",
                worthLookingUpOnMaps = c.worthLookingUpOnMaps,
                arriveDate = c.arriveDate, arriveTime = c.arriveTime,
                leaveDate = c.leaveDate, leaveTime = c.leaveTime,
                datetimeNote = c.datetimeNote, day = c.day, priority = c.priority,
                dwellMinutes = c.dwellMinutes, travelThereUsingTransportMode = c.travelThereUsingTransportMode,
                travelDurationS = c.travelDurationS, travelDistanceM = c.travelDistanceM, detourMeters = c.detourMeters,
                addressId = c.addressId, note = c.description?.takeIf(String::isNotBlank),
            )
        })
    }
}
