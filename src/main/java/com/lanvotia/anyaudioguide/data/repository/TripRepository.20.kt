package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.domain.model.DraftStop
import com.lanvotia.anyaudioguide.domain.model.StopStatus
import com.lanvotia.anyaudioguide.domain.model.StopSyncMatcher
import com.lanvotia.anyaudioguide.domain.model.dateFromDayNumber
import com.lanvotia.anyaudioguide.domain.model.sortedForSavedItinerary
import javax.inject.Inject
import javax.inject.Singleton

// This file is an excerpt of a larger class. It covers normalising remote stop statuses,
// syncing a trip's stops from a draft, and deciding the arrival date of a stop.
// Members used here but declared elsewhere in the class:
//   suspend fun getTrip(tripId: Long): TripEntity?
//   suspend fun getStopPlaces(tripId: Long): List<PlaceEntity>
//   private fun DraftStop.toPlace(tripId: Long, sortOrder: Int, tripStartDate: String?, status: String, previous: PlaceEntity?): PlaceEntity
//   private suspend fun pruneStoredTransportLegs(tripId: Long)
@Singleton
class TripRepository @Inject constructor(
    private val placeDao: PlaceDao,
) {
    /**
     * A non-blank explicit visit date wins; otherwise the date is derived from the trip start and
     * the day number.
     */
    private fun arriveDateFor(visitDate: String?, day: Int?, tripStartDate: String?): String? =
        if (visitDate.isNullOrBlank()) dateFromDayNumber(tripStartDate, day) else visitDate

    private fun normalizeRemoteStopStatus(raw: String, index: Int): String {
        val key = raw.trim().uppercase()
        return when {
            // A blank status makes the first stop CURRENT and every later one PLANNED.
            key.isEmpty() -> if (index == 0) "CURRENT" else "PLANNED"
            key in listOf("VISITED", "DONE", "COMPLETED") -> "VISITED"
            key == "SKIPPED" -> "SKIPPED"
            key in listOf("CURRENT", "ACTIVE", "VISITING") -> "CURRENT"
            key in listOf("PLANNED", "UPCOMING") -> "PLANNED"
            else -> StopStatus.fromName(key).name
        }
    }

    private suspend fun syncStopsFromDraft(tripId: Long, draftStops: List<DraftStop>) {
        val existingStops = getStopPlaces(tripId)
        val tripStartDate = getTrip(tripId)?.startDate
        // Both comparison and save use this order, so each stop's list index becomes its sort
        // order.
        val orderedForSave = draftStops.sortedForSavedItinerary(tripStartDate)
        // Nothing to rewrite when the stored stops already mirror the draft field by field.
        val sameOrder = existingStops.map { it.name } == orderedForSave.map { it.name } &&
            existingStops.zip(orderedForSave).all { (existing, draftStop) ->
                existing.serverPlaceId == draftStop.serverPlaceId &&
                    existing.addressId == draftStop.addressId &&
                    existing.priority == draftStop.priority &&
                    existing.dwellMinutes == draftStop.dwellMinutes &&
                    existing.day == draftStop.day &&
                    existing.arriveTime == draftStop.timeHint &&
                    existing.arriveDate == arriveDateFor(draftStop.visitDate, draftStop.day, tripStartDate) &&
                    existing.leaveDate == draftStop.visitEndDate &&
                    existing.leaveTime == draftStop.leaveTime &&
                    existing.datetimeNote == draftStop.datetimeNote &&
                    existing.status == draftStop.status &&
                    existing.travelThereUsingTransportMode == draftStop.travelThereUsingTransportMode &&
                    existing.travelDurationS == draftStop.travelDurationS &&
                    existing.travelDistanceM == draftStop.travelDistanceM &&
                    existing.detourMeters == draftStop.detourMeters &&
                    (existing.note ?: "") == draftStop.note
            }
        // When nothing differs, rows are neither deleted nor reinserted, and transport legs are
        // not pruned.
        if (sameOrder) return

        // Matching and the CURRENT id are taken before the delete below removes every stored stop
        // row.
        val matchedExistingByDraft = StopSyncMatcher.matchPrevious(existingStops, orderedForSave)
        val existingCurrentId = existingStops.firstOrNull { it.status == "CURRENT" }?.id
        placeDao.deleteByType(tripId, "STOP")

        // An empty draft leaves the trip with no stops.
        if (orderedForSave.isEmpty()) {
            pruneStoredTransportLegs(tripId)
            return
        }

        val places = orderedForSave.mapIndexed { index, draftStop ->
            val previous = matchedExistingByDraft[index]
            val rawStatus = draftStop.status
            val status = when {
                // An explicit draft status always overrides whatever the matched stored stop had.
                !rawStatus.isNullOrBlank() ->
                    StopStatus.fromName(rawStatus.trim().uppercase()).name
                previous?.status == "VISITED" -> "VISITED"
                previous?.status == "SKIPPED" -> "SKIPPED"
                // CURRENT stays with the matched stop. If that stop left the draft, none becomes
                // CURRENT here unless its draft status says so.
                existingCurrentId != null && previous?.id == existingCurrentId -> "CURRENT"
                existingCurrentId == null && index == 0 -> "CURRENT"
                else -> previous?.status?.takeIf {
                    it in listOf(
                        "VISITED",
                        "SKIPPED",
                        "PLANNED",
                        "CURRENT",
                    )
                } ?: "PLANNED"
            }
            draftStop.toPlace(tripId, index, tripStartDate, status, previous)
        }
        placeDao.insertAll(places)
        pruneStoredTransportLegs(tripId)
    }
}
