package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import javax.inject.Inject
import javax.inject.Singleton

// Remote calls that reach the backend via [AuthorizedHttp].
@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
) {
    /**
     * Bans a user from the trip. Throws [ApiException] on failure.
     */
    suspend fun banMember(localTripId: Long, userId: Long) {
        val serverId = ensureServerTripId(localTripId)
        val resp = authorizedHttp.delete("${auth.apiRoot()}v1/trips/$serverId/members/$userId")
        // Only 200 counts as success, so any other status, including other 2xx codes, throws.
        if (resp.status != HttpStatusCode.OK) {
            // If the error body can't be parsed, falls back to a localized message carrying the
            // status code.
            val msg = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_ban_guest_failed, resp.status.value) }
            // Only statuses 500 and above are flagged as server errors; 4xx responses are not.
            throw ApiException(resp.status.value, msg, isServerError = resp.status.value >= 500)
        }
        // Reached only on success, since any failure has already thrown.
        log.db("trip_member_banned", "localId=$localTripId serverId=$serverId userId=$userId")
    }

    /**
     * Lists bans you've issued. Throws [ApiException] on failure.
     */
    suspend fun listTripBans(): List<TripBanRow> {
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/me/trip-bans")
        if (resp.status != HttpStatusCode.OK) {
            val msg = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_list_bans_failed, resp.status.value) }
            throw ApiException(resp.status.value, msg, isServerError = resp.status.value >= 500)
        }
        return resp.body<TripBansResponse>().bans
    }

    /**
     * Unbans a user. Throws [ApiException] on failure.
     */
    suspend fun unbanMember(serverTripId: Long, userId: Long) {
        // Takes a server trip id, unlike banMember, so no local-to-server lookup happens here.
        val resp = authorizedHttp.delete("${auth.apiRoot()}v1/trips/$serverTripId/bans/$userId")
        if (resp.status != HttpStatusCode.OK) {
            val msg = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_unban_failed, resp.status.value) }
            throw ApiException(resp.status.value, msg, isServerError = resp.status.value >= 500)
        }
        log.db("trip_member_unbanned", "serverId=$serverTripId userId=$userId")
    }

    /**
     * Revokes open invites by stopping sharing of the trip ([stopSharing]).
     */
    suspend fun revokeOpenInvites(localTripId: Long) {
        // Revoking invites stops all sharing of the trip, not just pending invites.
        stopSharing(localTripId)
    }

    companion object
}
