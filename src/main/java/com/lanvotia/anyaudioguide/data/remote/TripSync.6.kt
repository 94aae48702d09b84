package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import com.lanvotia.anyaudioguide.data.invite.JoinRejectedException
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.JoinTripRequestDto
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Syncs trips with the server.
 *
 * - [joinWithCode] redeems a collaboration code for membership.
 *
 * Each operation runs under [syncMutex].
 */
@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val log: AppLogger,
    private val syncMutex: Mutex,
) {
    companion object

    /** Redeem a shared-trip code. Returns the local trip id. */
    suspend fun joinWithCode(code: String): Long = syncMutex.withLock {
        // A code that fails the client check throws before any request is sent.
        JoinFailure.clientCheck(code)?.let { throw JoinRejectedException(it) }
        // Normalise the code before sending it.
        val normalized = JoinFailure.normalize(code)
        val result = authorizedHttp.post(auth.apiRoot() + "v1/trips/join") {
            contentType(ContentType.Application.Json)
            setBody(JoinTripRequestDto(normalizedCode = normalized))
        }
        // Only 200 counts as success, so any other status, including other 2xx codes, goes to the
        // error branch and throws.
        if (result.status == HttpStatusCode.OK) {
            val remote: ServerTripDto = result.body()
            val localId = importServerTrip(remote)
            // A missing or blank server role is stored as "collaborator".
            val role = remote.role?.takeIf { it.isNotBlank() } ?: "collaborator"
            tripDao.updateMembershipRole(localId, role)
            tripDao.updateIsShared(localId, true)
            log.db("trip_join_ok", "localId=$localId serverId=${remote.id} role=$role")
            localId
        } else {
            // If the error body cannot be read as ErrorBody, the message falls back to the
            // localized text with the numeric status.
            val msg = runCatching {
                result.body<ErrorBody>().error
            }.getOrElse { context.getString(R.string.api_join_failed, result.status.value) }
            // The last flag is true only for 5xx statuses.
            throw ApiException(result.status.value, msg, result.status.value >= 500)
        }
    }
}
