package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import javax.inject.Inject
import javax.inject.Singleton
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
    companion object

    private suspend fun fetchTripDto(serverId: Long): ServerTripDto? {
        val response = authorizedHttp.get(auth.apiRoot() + "v1/trips/$serverId")
        // Any status other than 200 gives null, but a decode failure still throws to the caller.
        if (response.status != HttpStatusCode.OK) return null
        return json.decodeFromString<ServerTripDto>(response.bodyAsText())
    }

    suspend fun clearActiveTripIfServer(serverTripId: Long?) {
        // Null, zero and negative ids never reach the server, so local-only trips return without
        // any request.
        if (serverTripId == null || serverTripId <= 0) return
        try {
            val me = authorizedHttp.get(auth.apiRoot() + "v1/me")
            if (me.status != HttpStatusCode.OK) return
            val text = me.bodyAsText()
            // Only clear the server's active trip if it is still this one.
            val currentActive = runCatching {
                // A body that fails to decode gives null, which never equals a positive id, so the
                // clear is skipped rather than guessed.
                json.decodeFromString<ActiveTripMeSnippet>(text).active_trip_id
            }.getOrNull()
            if (currentActive != serverTripId) return
            val response = authorizedHttp.put(auth.apiRoot() + "v1/me/active-trip") {
                setBody(json.encodeToString(SetActiveTripBody.serializer(), SetActiveTripBody(null)))
                contentType(ContentType.Application.Json)
            }
            // Other statuses are not logged, so an unsuccessful clear leaves no trace.
            if (response.status == HttpStatusCode.OK) {
                log.db("active_trip_cleared", "serverId=$serverTripId")
            }
        } catch (e: Exception) {
            // Failures are only logged and never rethrown, so callers cannot tell whether the
            // clear happened.
            log.warn(AppLogger.Area.NETWORK, "active_trip_clear_fail", e.message ?: "error")
        }
    }

    suspend fun pushActiveTrip(localTripId: Long) {
        val trip = tripDao.getById(localTripId) ?: return
        // Drafts, incomplete interviews and trips without a server id are never pushed as active.
        if (trip.isUnansweredDraft() || trip.interviewIncomplete) return
        val serverId = trip.serverTripId ?: return
        try {
            val response = authorizedHttp.put(auth.apiRoot() + "v1/me/active-trip") {
                setBody(
                    TextContent(
                        json.encodeToString(
                            SetActiveTripBody.serializer(),
                            SetActiveTripBody(serverId),
                        ),
                        ContentType.Application.Json,
                    ),
                )
            }
            // A non-200 reply is logged with its status code and skips the success log.
            if (response.status != HttpStatusCode.OK) {
                log.warn(
                    AppLogger.Area.NETWORK,
                    "active_trip_push_fail",
                    "localId=$localTripId serverId=$serverId status=${response.status.value}",
                )
                return
            }
            log.db("active_trip_pushed", "localId=$localTripId serverId=$serverId")
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "active_trip_push_fail", e.message ?: "error")
        }
    }

    private suspend fun restoreActiveTripFromServer(activeServerId: Long?) {
        val seed = tripRepository.seedActiveTripFromServer(activeServerId)
        if (seed.seeded) {
            log.db(
                "active_trip_restored",
                "localId=${seed.localId} serverId=${seed.serverId}",
            )
        } else {
            log.db(
                "active_trip_seed_skipped",
                "reason=${seed.reason} serverId=$activeServerId",
            )
        }
    }

    private suspend fun fetchAndImportTrip(serverId: Long): Boolean {
        // False only when the server did not answer 200; decode errors are not caught here.
        val remote = fetchTripDto(serverId) ?: return false
        importServerTrip(remote)
        return true
    }

}
