package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.data.remote.dto.normalizePlaceType
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.materializeAddressCatalogFromPlaces
import com.lanvotia.anyaudioguide.domain.model.mergeProposedPois
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val placeDao: PlaceDao,
) {
    private suspend fun applyGuidePlanUpdateProposeSoft(tripId: Long, update: PlanUpdateDto) {
        // Only point-of-interest rows are merged, compared after normalizePlaceType.
        val poiRows = update.places.filter { normalizePlaceType(it.type) == "POINT_OF_INTEREST" }
        if (poiRows.isEmpty()) return
        val trip = getTrip(tripId) ?: return
        val stops = getStopPlaces(tripId)
        val cands = getCandidatePlaces(tripId)
        val hotel = getLodgingPlaces(tripId)
        val legs = getTransportLegs(tripId)
        val addrs = getAddresses(tripId)
        // Proposed POIs are merged into a draft of the trip's current state before the address
        // catalog is built from its places.
        val seed = materializeAddressCatalogFromPlaces(
            mergeProposedPois(
                TourDraft.fromTrip(trip, stops, cands, hotel, legs, addrs),
                poiRows,
            ),
        )
        // Addresses are written only when the merged draft has some, so an empty catalog leaves
        // stored addresses untouched; candidates are synced either way.
        if (seed.addresses.isNotEmpty()) {
            syncAddressesFromDraft(tripId, seed.addresses)
        }
        syncCandidatesFromDraft(tripId, seed.candidatePois)
    }

    suspend fun advanceCurrentStop(tripId: Long): String? {
        val stops = getStopPlaces(tripId)
        // When no advance is possible, nothing is written and null is returned.
        val result = TourMapItineraryProgress.statusesAfterAdvance(stops) ?: return null
        result.updates.forEach { (id, status) ->
            placeDao.updateStatus(id, status)
        }
        return result.newCurrentName
    }

    suspend fun setCurrentStop(tripId: Long, stopId: Long): String? {
        val stops = getStopPlaces(tripId)
        val updates = TourMapItineraryProgress.statusesAfterSettingCurrent(stops, stopId)
        // An empty update list writes nothing and returns null.
        if (updates.isEmpty()) return null
        updates.forEach { (id, status) ->
            placeDao.updateStatus(id, status)
        }
        // The name is taken from the stops read before the status writes.
        return stops.firstOrNull { it.id == stopId }?.name
    }
}
