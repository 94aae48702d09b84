package com.lanvotia.anyaudioguide.data.repository

import androidx.room.withTransaction
import com.lanvotia.anyaudioguide.data.local.AppDatabase
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.remote.dto.TransportLegDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripAddressDto
import com.lanvotia.anyaudioguide.data.remote.dto.normalizePlaceType
import com.lanvotia.anyaudioguide.data.remote.dto.toEntity
import com.lanvotia.anyaudioguide.domain.model.StopProgressMerge
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val database: AppDatabase,
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao,
    private val transportLegDao: TransportLegDao,
) {

    // Replaces a trip's places, addresses and transport legs with the remote snapshot in one transaction.
    suspend fun replacePlanSnapshotFromRemote(
        tripId: Long,
        places: List<PlaceDto>,
        transportLegs: List<TransportLegDto>,
        addresses: List<TripAddressDto>,
        remoteRevision: Int?,
    ) {
        database.withTransaction {
            // Read before any delete below, so local stop statuses, POIs and addresses are still
            // available to merge into the new rows.
            val localPlaces = getPlaces(tripId)
            val localRevision = getTrip(tripId)?.serverRevision ?: 0
            // A missing remote revision counts as equal to the local one. A trip not found counts
            // as revision 0.
            val mergeRemoteRevision = remoteRevision ?: localRevision

            // An empty list keeps the existing addresses rather than wiping them. Transport legs
            // follow the same rule.
            if (addresses.isNotEmpty()) {
                tripAddressDao.deleteByTripId(tripId)
                tripAddressDao.insertAll(addresses.map { it.toEntity(tripId) })
            }
            // Read after the replace so address matching uses the ids now on disk.
            val knownAddrIds = tripAddressDao.getByTripId(tripId)
                .mapNotNull { it.serverAddressId }
                .toSet()

            // Blank-named places are dropped. Only types present in the snapshot are replaced, so
            // local rows of other types stay.
            places.filter { it.name.isNotBlank() }
                .groupBy { it.type.normalizePlaceType() }
                .forEach { (type, entities) ->
                    if (entities.isNotEmpty()) {
                        placeDao.deleteByType(tripId, type)
                        val stopStatusList = if (type == "STOP") {
                            val remoteStatuses = entities.mapIndexed { i, dto ->
                                normalizeRemoteStopStatus(dto.status ?: "", i)
                            }
                            val localStops = localPlaces.filter { it.type == "STOP" }
                            StopProgressMerge.resolveStatuses(
                                localKeys = localStops.map { local ->
                                    StopProgressMerge.placeKey(local.serverPlaceId, local.name)
                                },
                                localStatuses = localStops.map { it.status ?: "" },
                                remoteKeys = entities.map { remote ->
                                    StopProgressMerge.placeKey(remote.id, remote.name)
                                },
                                remoteStatuses = remoteStatuses,
                                localRevision = localRevision,
                                remoteRevision = mergeRemoteRevision,
                            )
                        } else {
                            emptyList()
                        }
                        val remoteEntities = entities.mapIndexed { i, dto ->
                            var e = dto.toEntity(tripId, sortOrder = i)
                            if (type == "STOP") {
                                // Stops without a day are placed on day 1.
                                val day = e.day ?: 1
                                // If the merge returned fewer statuses than stops, the normalized
                                // remote status at that index is used.
                                val status = stopStatusList.getOrElse(i) {
                                    normalizeRemoteStopStatus(e.status ?: "", i)
                                }
                                e = e.copy(day = day, status = status)
                            }
                            mergeRemotePlaceAddress(e, localPlaces, knownAddrIds)
                        }.let { mapped ->
                            if (type == "POINT_OF_INTEREST") {
                                mergeRemotePois(localPlaces.filter { it.type == type }, mapped)
                            } else {
                                mapped
                            }
                        }
                        placeDao.insertAll(remoteEntities)
                    }
                }
            // Runs after every type is inserted so it sees the final stop rows.
            coalesceStayStatusesOnDisk(tripId)

            if (transportLegs.isNotEmpty()) {
                transportLegDao.deleteByTripId(tripId)
                transportLegDao.insertAll(
                    transportLegs.mapIndexedNotNull { i, dto ->
                        val mode = TransportMode.fromRaw(dto.mode) ?: return@mapIndexedNotNull null
                        // A sort_order of 0 or below falls back to the leg's position in the list.
                        TransportLegEntity(
                            tripId = tripId,
                            serverLegId = dto.id,
                            sortOrder = dto.sort_order.takeIf { it > 0 } ?: i,
                            mode = mode.name,
                            fromPlaceId = dto.from_place_id,
                            toPlaceId = dto.to_place_id,
                            fromStopName = dto.from_stop_name,
                            toStopName = dto.to_stop_name,
                            fromDate = dto.from_date,
                            toDate = dto.to_date,
                            fromTime = dto.from_time,
                            toTime = dto.to_time,
                            notes = dto.notes,
                        )
                    }
                )
            }
        }
    }

}
