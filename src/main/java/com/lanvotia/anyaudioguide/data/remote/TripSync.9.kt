package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * Keyed by local trip id; entries are dropped after a successful set-current-stop so the next
     * payload sync is not skipped.
     */
    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()

    companion object

    /**
     * Tells the server which stop of the trip is current. Falls back to a full payload sync
     * when the stop has no server id or the request does not succeed.
     */
    suspend fun setCurrentStopOnServer(localTripId: Long, localStopId: Long): Boolean {
        val trip = tripRepository.getTrip(localTripId) ?: return false
        // A trip that is missing or has no server id yet returns false without any network call.
        val serverTripId = trip.serverTripId ?: return false
        val serverPlaceId = tripRepository.getStopPlaces(localTripId)
            .firstOrNull { it.id == localStopId }
            ?.serverPlaceId
        // Zero or negative server place ids count as not uploaded, so only a full payload sync can
        // tell the server.
        return if (serverPlaceId == null || serverPlaceId <= 0L) {
            runCatching { syncPayload(localTripId); true }.getOrDefault(false)
        } else {
            try {
                val resp = authorizedHttp.post(
                    "${auth.apiRoot()}v1/trips/$serverTripId/set-current-stop",
                ) {
                    setBody(
                        TextContent(
                            json.encodeToString(SetCurrentStopRequest(serverPlaceId)),
                            ContentType.Application.Json,
                        )
                    )
                }
                if (resp.status != HttpStatusCode.OK) {
                    // A 404 returns true once the payload sync finishes; an exception thrown there
                    // is handled by the catch below.
                    if (resp.status == HttpStatusCode.NotFound) {
                        syncPayload(localTripId)
                        true
                    } else {
                        log.warn(
                            AppLogger.Area.NETWORK,
                            "trip_set_current_stop_fail",
                            "status=${resp.status.value}",
                        )
                        // Here and in the catch, the result is whether the fallback payload sync
                        // completed.
                        runCatching { syncPayload(localTripId); true }.getOrDefault(false)
                    }
                } else {
                    // An unparsable body or an empty place list leaves the local plan as is, and
                    // the call still returns true.
                    runCatching { json.decodeFromString<AdvanceStopResponse>(resp.bodyAsText()) }
                        .getOrNull()
                        ?.takeIf { it.places.isNotEmpty() }
                        ?.let {
                            tripRepository.replacePlanSnapshotFromRemote(
                                localTripId,
                                it.places,
                            )
                        }
                    // Clearing the stored hash lets the next payload sync go out even if the payload looks unchanged.
                    lastSyncedPayloadHash.remove(localTripId)
                    log.db("trip_set_current_stop_ok", "localId=$localTripId serverId=$serverTripId")
                    true
                }
            } catch (e: Exception) {
                log.warn(AppLogger.Area.NETWORK, "trip_set_current_stop_fail", e.message ?: "error")
                runCatching { syncPayload(localTripId); true }.getOrDefault(false)
            }
        }
    }
}
