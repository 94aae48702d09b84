package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Matches remote places against local places so that a known address is kept,
 * and writes coalesced stay statuses back to disk.
 */
@Singleton
class TripRepository @Inject constructor(
    private val placeDao: PlaceDao
) {

    /// Keeps a known local address for a remote place: the local match is found by
    /// serverPlaceId, or else by type, name (ignoring case) and day (default 1).
    private fun mergeRemotePlaceAddress(
        remote: PlaceEntity,
        localPlaces: List<PlaceEntity>,
        knownAddrIds: Set<Long>
    ): PlaceEntity {
        val remoteAddr = remote.addressId
        // A known remote address needs no local lookup.
        if (remoteAddr != null && remoteAddr in knownAddrIds) return remote
        // The first match in list order wins. A null day counts as day 1, so null and 1 match each
        // other.
        val local = localPlaces.firstOrNull { place ->
            (remote.serverPlaceId != null && place.serverPlaceId == remote.serverPlaceId) ||
                (place.type == remote.type &&
                    place.name.equals(remote.name, ignoreCase = true) &&
                    (place.day ?: 1) == (remote.day ?: 1))
        } ?: return remote
        // A local address wins only if it is in knownAddrIds; otherwise the remote address stays,
        // even when it is unknown.
        val localAddr = local.addressId?.takeIf { it in knownAddrIds }
        return remote.copy(
            addressId = localAddr ?: remote.addressId
        )
    }

    private suspend fun coalesceStayStatusesOnDisk(tripId: Long) {
        // Each returned (id, status) pair is written with its own update call.
        TourMapItineraryProgress.coalesceStayStatuses(getStopPlaces(tripId)).forEach { (id, status) ->
            placeDao.updateStatus(id, status)
        }
    }
}
