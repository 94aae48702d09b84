package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.LinkedLocalCopy
import com.lanvotia.anyaudioguide.domain.model.LocalCopyRemoval
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripSync @Inject constructor(
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val conversationTurnDao: ConversationTurnDao,
    private val placeDao: PlaceDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
) {
    // Payload hash per local trip id.
    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()

    private companion object

    /**
     * Lists every local copy linked to [serverTripId] together with its counts of
     * conversation turns and places that have no server id yet.
     */
    private suspend fun linkedLocalCopies(serverTripId: Long): List<LinkedLocalCopy> =
        tripDao.getAllByServerTripId(serverTripId).map { entity ->
            LinkedLocalCopy(
                localId = entity.id,
                unsyncedTurns = conversationTurnDao.countWithoutServerId(entity.id),
                unsyncedPlaces = placeDao.countWithoutServerId(entity.id),
            )
        }

    /**
     * Deletes the local copies in [plan]'s `remove` and drops their payload-hash
     * entries. Copies in `keep` are left untouched and logged.
     */
    private suspend fun applyRemoval(serverTripId: Long, plan: LocalCopyRemoval, event: String) {
        for (localId in plan.remove) {
            tripRepository.deleteTrip(localId)
            // The hash map is keyed by local id, so a deleted copy must drop its entry or a stale
            // hash outlives the trip.
            lastSyncedPayloadHash.remove(localId)
            log.db("${event}_removed", "localId=$localId serverId=$serverTripId")
        }
        // Kept copies are never deleted here; the warning records their unsent turn and place
        // counts.
        for (copy in plan.keep) {
            log.warn(
                AppLogger.Area.DB, "${event}_kept",
                "localId=${copy.localId} serverId=$serverTripId " +
                    "unsentTurns=${copy.unsyncedTurns} unsentPlaces=${copy.unsyncedPlaces}",
            )
        }
    }

    /**
     * Deletes the trip on the server. Returns true when there is no server id or the
     * server answers OK or 404 (already gone); false on any other status. Exceptions
     * are caught, logged and reflected as a `false` return.
     */
    suspend fun deleteRemote(serverTripId: Long?): Boolean {
        // A null or non-positive id means the trip never reached the server, so there is nothing
        // to delete and callers can go on as if it succeeded.
        if (serverTripId == null || serverTripId <= 0L) return true
        return try {
            val response: HttpResponse = authorizedHttp.delete("${auth.apiRoot()}v1/trips/${serverTripId}")
            // A 404 counts as success because the trip is already gone on the server, so repeating
            // a delete after an earlier partial failure still reports true.
            val ok = response.status == HttpStatusCode.OK || response.status == HttpStatusCode.NotFound
            if (ok) {
                log.db("trip_remote_delete_ok", "serverId=$serverTripId")
            } else {
                log.warn(AppLogger.Area.NETWORK, "trip_remote_delete_fail",
                    "serverId=$serverTripId status=${response.status.value}")
            }
            ok
        } catch (e: Exception) {
            // The message can be null, so a fixed text keeps the log entry non-empty.
            log.warn(AppLogger.Area.NETWORK, "trip_remote_delete_fail", e.message ?: "error")
            false
        }
    }
}
