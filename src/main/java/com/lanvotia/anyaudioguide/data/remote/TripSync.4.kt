package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.InviteCreateResponse
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Owns trip-metadata sync against the backend so a trip's share state is written to the
 * server as well as to the local row.
 *
 * **Triggers**:
 *   - [createInvite] — calls `POST /v1/trips/:id/invites` and, on success, marks the
 *     local row shared.
 *   - [stopSharing]  — calls `DELETE /v1/trips/:id/invites` and clears the local flag.
 */
@Singleton
class TripSync @Inject constructor(
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val tripDao: TripDao,
    private val json: Json,
    private val context: Context,
    private val log: AppLogger,
) {
    /**
     * Creates an invite for [localTripId]. On 201 or 200, marks the local trip
     * `isShared=true` and returns the generated [InviteCreateResponse].
     *
     * Throws [ApiException] on any other status. The local row is not mutated
     * unless the server confirms.
     */
    suspend fun createInvite(localTripId: Long): InviteCreateResponse {
        // The URL uses the server-side trip id, not the local row id, so both are logged below.
        val serverTripId = ensureServerTripId(localTripId)
        // apiRoot() is joined with no separator, so it must end with a slash.
        val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverTripId/invites") {
            // The invite request carries no fields; an empty JSON object is sent as the body.
            setBody(TextContent("{}", ContentType.Application.Json))
        }
        if (response.status != HttpStatusCode.Created && response.status != HttpStatusCode.OK) {
            // Prefer the server's error text; fall back to a local message if the body can't be read.
            val errorMessage = runCatching { response.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_invite_failed, response.status.value) }
            // The last argument is true only for 5xx statuses: 503 gives true, 409 gives false.
            throw ApiException(response.status.value, errorMessage, response.status.value >= 500)
        }
        val invite = response.body<InviteCreateResponse>()
        // Runs only after the body has parsed, so a throw while reading the invite leaves isShared
        // unchanged.
        tripDao.updateIsShared(localTripId, true)
        log.db("trip_invite_created", "localId=$localTripId serverId=$serverTripId code=${invite.code}")
        return invite
    }

    /**
     * Disables sharing for [localTripId]. On 200, marks the local trip `isShared=false`.
     */
    suspend fun stopSharing(localTripId: Long) {
        val serverTripId = ensureServerTripId(localTripId)
        val response = authorizedHttp.delete("${auth.apiRoot()}v1/trips/$serverTripId/invites")
        // Only 200 counts as success here; createInvite also accepts 201.
        if (response.status != HttpStatusCode.OK) {
            // Prefer the server's error text; fall back to a local message if the body can't be read.
            val errorMessage = runCatching { response.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_stop_sharing_failed, response.status.value) }
            throw ApiException(response.status.value, errorMessage, response.status.value >= 500)
        }
        // Reached only after the server confirms, so on any thrown error the local flag stays as
        // it was.
        tripDao.updateIsShared(localTripId, false)
        log.db("trip_sharing_stopped", "localId=$localTripId serverId=$serverTripId")
    }

    companion object
}
