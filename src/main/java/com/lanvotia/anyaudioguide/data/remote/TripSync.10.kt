package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * One lock for every trip, so pulls run one at a time and two pulls never interleave their
     * snapshot, column and revision writes. Because the class is a singleton, all callers share
     * this lock.
     */
    private val syncMutex = Mutex()

    companion object

    /** Pulls the trip's plan from the server into the local snapshot.
     * Returns whether a pull was actually performed.
     *
     * Skips when the plan pull is held for this trip, unless [force] is true. */
    suspend fun pullPlanFromServer(localTripId: Long, force: Boolean): Boolean = syncMutex.withLock {
        // A held pull is skipped unless force is set. The lock is still taken first, so a held
        // check never overlaps a running pull.
        if (!force && tripRepository.isPlanPullHeld(localTripId)) {
            log.db("trip_plan_pull_held", "localId=$localTripId")
            return@withLock false
        }
        val trip = tripRepository.getTrip(localTripId) ?: return@withLock false
        // A trip with no server id has nothing to fetch, so no request is made.
        val serverTripId = trip.serverTripId ?: return@withLock false
        try {
            val resp = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverTripId")
            // Only 200 counts. Any other status leaves local data untouched.
            if (resp.status != HttpStatusCode.OK) {
                log.warn(AppLogger.Area.NETWORK, "trip_plan_pull_fail", "status=${resp.status.value}")
                return@withLock false
            }
            // A body that fails to decode throws before any local write. The catch turns it into
            // false and the stored plan stays as it was.
            val remote = json.decodeFromString(ServerTripDto.serializer(), resp.bodyAsText())
            tripRepository.replacePlanSnapshotFromRemote(
                localTripId = localTripId,
                placesJson = remote.places,
                transportLegsJson = remote.transport_legs,
                addressesJson = remote.addresses,
                serverRevision = remote.revision,
            )
            tripRepository.applyRemoteLogisticsColumns(
                tripId = localTripId,
                startDate = remote.start_date,
                endDate = remote.end_date,
                datesNotes = remote.dates_notes,
                transportNotes = remote.transport_notes,
                transportPlanKind = remote.transport_plan_kind,
                transportMode = remote.transport_mode,
                maxHoursOnRoad = remote.max_hours_on_road,
                paceNote = remote.pace_note,
                startTime = remote.start_time,
                endTime = remote.end_time,
                tourScope = remote.tour_scope,
                shortDescription = remote.short_description,
                rollingSummary = remote.rolling_summary,
                interests = remote.interests,
                pace = remote.pace,
                notes = remote.notes,
            )
            // The revision is stored only after the snapshot and logistics writes have returned.
            // If either throws, the catch returns false without advancing it.
            tripDao.updateServerRevision(localTripId, remote.revision)
            applyServerUpdatedAt(localTripId, remote)
            log.db("trip_plan_pulled", "localId=$localTripId serverId=$serverTripId places=${remote.places.size}")
            true
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "trip_plan_pull_fail", e.message ?: "error")
            false
        }
    }

}
