package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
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
    private companion object

    /**
     * Re-pulls the canonical state of one trip from the server. Returns the
     * fresh `graphic_public_id`, or the local one on any failure, and null
     * when the trip doesn't exist locally.
     */
    suspend fun refreshGraphicFromServer(localTripId: Long): String? {
        val existing = tripRepository.getTrip(localTripId) ?: return null
        // A trip with no server id has never been synced, so there is nothing to fetch and the
        // local graphic id is returned without a network call.
        val serverId = existing.serverTripId ?: return existing.graphicPublicId

        return try {
            // `apiRoot()` must end with a slash, since the path is appended directly.
            val response = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverId")
            // Any status other than 200 counts as failure and leaves local data untouched.
            if (response.status != HttpStatusCode.OK) {
                log.warn(
                    AppLogger.Area.NETWORK,
                    "trip_graphic_refresh_fail",
                    "status=${response.status.value}",
                )
                return existing.graphicPublicId
            }
            val remote: ServerTripDto = json.decodeFromString(
                ServerTripDto.serializer(),
                response.bodyAsText(),
            )
            applyRemoteGraphic(localTripId, remote)
            // Runs after the remote state is applied; a URL that yields no id falls back to the
            // local one.
            graphicPublicIdFromUrl(remote.graphic_url) ?: existing.graphicPublicId
        } catch (e: Exception) {
            log.warn(
                AppLogger.Area.NETWORK,
                "trip_graphic_refresh_fail",
                e.message ?: "error",
            )
            existing.graphicPublicId
        }
    }
}
