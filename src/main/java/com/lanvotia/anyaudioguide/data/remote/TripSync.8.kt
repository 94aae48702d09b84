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
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripRepository: TripRepository,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()

    companion object

    /** POST /v1/trips/{id}/advance-stop. */
    suspend fun advanceStopOnServer(localTripId: Long): Boolean {
        // A missing trip or one without a server id returns false without any request.
        val trip = tripRepository.getTrip(localTripId) ?: return false
        val serverId = trip.serverTripId ?: return false
        return try {
            val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverId/advance-stop") {
                // The endpoint is sent an empty JSON object.
                setBody(TextContent("{}", ContentType.Application.Json))
            }
            when (response.status) {
                HttpStatusCode.OK -> {
                    val body = runCatching {
                        json.decodeFromString(AdvanceStopResponse.serializer(), response.bodyAsText())
                    }.getOrNull()
                    // A body that fails to decode or has no places leaves the local plan snapshot
                    // untouched, but the call still reports success.
                    if (!body?.places.isNullOrEmpty()) {
                        tripRepository.replacePlanSnapshotFromRemote(localTripId, body?.places.orEmpty())
                    }
                    // Reached only after a 200 response; the map is keyed by local trip id.
                    lastSyncedPayloadHash.remove(localTripId)
                    log.db("trip_advance_stop_ok", "localId=$localTripId serverId=$serverId")
                    true
                }
                HttpStatusCode.NotFound -> {
                    // If syncPayload throws here, the catch below runs it a second time before
                    // reporting the result.
                    syncPayload(localTripId)
                    true
                }
                else -> {
                    log.warn(AppLogger.Area.NETWORK, "trip_advance_stop_fail", "status=${response.status.value}")
                    false
                }
            }
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "trip_advance_stop_fail", e.message ?: "error")
            // Fall back to a full payload sync; report failure only if that also fails.
            runCatching {
                syncPayload(localTripId)
                true
            }.getOrDefault(false)
        }
    }
}
