package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.domain.model.DraftTripAddress
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.addressKey
import com.lanvotia.anyaudioguide.domain.model.materializeAddressCatalogFromPlaces
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao,
) {
    /** Single browsed site: the first stop becomes current and the tour start intro is marked as played. */
    suspend fun createBrowseSiteTrip(title: String): Long {
        // The trimmed title doubles as the job key and the planning brief.
        val normalized = title.trim()
        // One ISO yyyy-MM-dd value serves as start, end and visit date, making a single-day trip.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val tripId = createTrip(
            title = normalized,
            jobName = context.getString(R.string.interests_default_sightseeing),
            jobKeys = listOf(normalized),
            summaryLine = "Site guide at $normalized.",
            planningBrief = normalized,
            tourScope = "SITE",
            startDate = today,
            endDate = today,
            transportMode = "WALKING",
        )
        // When the new trip has no stops, nothing is updated here, but the intro is still marked
        // as played.
        getStopPlaces(tripId).firstOrNull()?.let { stop ->
            placeDao.update(
                stop.copy(
                    visitDate = today,
                    status = "CURRENT",
                    serverPlaceId = 90,
                    durationMinutes = 91,
                    dayNumber = 1,
                ),
            )
        }
        tripDao.updateTourStartIntroPlayed(tripId, true)
        return tripId
    }

    suspend fun updateTripFromDraft(tripId: Long, draft: TourDraft) {
        // Every sync step below reads this materialized draft, not the raw one passed in.
        val normalized = draft.materializeAddressCatalogFromPlaces()
        applyPlanningDraft(tripId, normalized)
        syncAddressesFromDraft(tripId, normalized.addresses)
        syncStopsFromDraft(tripId, normalized.effectiveStops)
        syncCandidatesFromDraft(tripId, normalized.candidatePois)
        syncLodgingFromDraft(tripId, normalized)
        syncTransportLegsFromDraft(tripId, normalized)
    }

    private suspend fun syncAddressesFromDraft(
        tripId: Long,
        addresses: List<DraftTripAddress>,
    ) {
        // An empty list returns before the delete, so the trip's stored addresses stay as they are
        // instead of being cleared.
        if (addresses.isEmpty()) return
        // All of the trip's addresses are deleted first, so the insert below replaces them rather
        // than adding to them.
        tripAddressDao.deleteByTripId(tripId)
        // Insertion order is kept, so for a repeated key the first entry in the draft wins.
        val seen = LinkedHashSet<String>()
        tripAddressDao.insertAll(
            addresses
                // Entries with an empty address key are always kept; others only once per key.
                .filter {
                    val key = addressKey(it.address)
                    key.isEmpty() || seen.add(key)
                }
                .map { address ->
                    TripAddressEntity(
                        tripId = tripId,
                        serverAddressId = address.serverAddressId,
                        address = address.address,
                        latitude = address.latitude,
                        longitude = address.longitude,
                        mapsPlaceId = address.mapsPlaceId,
                        mapsPlaceSearchTerm = address.mapsPlaceSearchTerm,
                    )
                },
        )
    }

}
