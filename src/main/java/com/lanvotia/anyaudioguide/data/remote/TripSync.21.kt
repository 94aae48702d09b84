package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewIntroRequest
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewIntroResponse
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourStartIntroRequest
import com.lanvotia.anyaudioguide.data.remote.dto.TourStartIntroResponse
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    private val tripDao: TripDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    companion object

    /**
     * Reconcile a server-authoritative `shared` state onto a local trip.
     * For an `owner`, the server's `shared` flag is taken as is; for any
     * other role the local trip is always marked shared.
     */
    private suspend fun applySharedFromRemote(
        localTripId: Long,
        remote: ServerTripDto,
        role: String
    ) {
        // Case-insensitive, so "Owner" or "OWNER" also count as owner. An owner whose remote trip
        // is shared falls through and is marked shared.
        if (role.equals("owner", ignoreCase = true) && !remote.shared) {
            // Honour a server-side unshare for owners.
            tripDao.updateIsShared(localTripId, false)
            return
        }
        tripDao.updateIsShared(localTripId, true)
    }

    /**
     * Set the local tour-start-intro-played flag from server truth on refresh.
     * Only false->true is applied; a server read never resets a trip's
     * already-recorded intro.
     */
    private suspend fun applyTourStartIntroFromRemote(
        localTripId: Long,
        remote: ServerTripDto,
    ) {
        // A false from the server is ignored, so a locally recorded intro survives a refresh.
        if (!remote.tour_start_intro_played) return
        tripDao.updateTourStartIntroPlayed(localTripId, true)
    }

    /**
     * Writes the server's per-trip show-stop-advance-bar flag onto the local
     * trip. Unlike [applyTourStartIntroFromRemote], the field is applied in
     * either direction.
     */
    private suspend fun applyShowStopAdvanceBarFromRemote(
        localTripId: Long,
        remote: ServerTripDto,
    ) {
        // A server false overwrites a local true.
        tripDao.updateShowStopAdvanceBar(localTripId, remote.show_stop_advance_bar)
    }

    /**
     * Posts the spoken tour-start intro text and its duration to the server.
     *
     * Returns the full [TourStartIntroResponse] on a 200, or null on a
     * request error or any other status. When the server reports the intro
     * as played, the local trip is marked accordingly.
     * Symmetric with [recordInterviewIntro].
     */
    suspend fun recordTourStartIntro(
        localTripId: Long,
        text: String,
        durationMs: Long? = null,
    ): TourStartIntroResponse? {
        // Resolved outside the try, so anything ensureServerTripId throws reaches the caller
        // instead of becoming a null return.
        val serverTripId = ensureServerTripId(localTripId)
        val resp = try {
            authorizedHttp.post(
                "${auth.apiRoot()}v1/trips/$serverTripId/tour-start-intro",
            ) {
                setBody(
                    TextContent(
                        json.encodeToString(
                            TourStartIntroRequest.serializer(),
                            TourStartIntroRequest(text, durationMs),
                        ),
                        ContentType.Application.Json,
                    )
                )
            }
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "tour_start_intro_post_fail", e.message ?: "error")
            return null
        }
        // Only exactly 200 counts as success; any other status, including other 2xx codes, returns
        // null.
        if (resp.status != HttpStatusCode.OK) {
            log.warn(AppLogger.Area.NETWORK, "tour_start_intro_post_fail", "status=${resp.status.value}")
            return null
        }
        // Decoding runs outside the try, so a body that fails to parse throws to the caller rather
        // than returning null.
        val body: TourStartIntroResponse = resp.body()
        // A false here leaves the local flag alone, so a played intro is never cleared by this
        // response.
        if (body.tour_start_intro_played) {
            // Mirror server-truth locally without waiting for the next sync refresh.
            tripDao.updateTourStartIntroPlayed(localTripId, true)
        }
        log.db(
            "tour_start_intro_recorded",
            "localId=$localTripId created=${body.created} messageId=${body.message?.id}",
        )
        return body
    }

    /**
     * Posts the device-side interview intro text and its duration to the
     * server.
     *
     * Returns the full [InterviewIntroResponse] on a 200, or null on a
     * request error or any other status. Symmetric with [recordTourStartIntro].
     */
    suspend fun recordInterviewIntro(
        localTripId: Long,
        text: String,
        durationMs: Long? = null,
    ): InterviewIntroResponse? {
        // Resolved outside the try, so its failures propagate rather than returning null.
        val serverTripId = ensureServerTripId(localTripId)
        val resp = try {
            authorizedHttp.post(
                "${auth.apiRoot()}v1/trips/$serverTripId/interview-intro",
            ) {
                setBody(
                    TextContent(
                        json.encodeToString(
                            InterviewIntroRequest.serializer(),
                            InterviewIntroRequest(text, durationMs),
                        ),
                        ContentType.Application.Json,
                    )
                )
            }
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "interview_intro_post_fail", e.message ?: "error")
            return null
        }
        // Only exactly 200 counts as success.
        if (resp.status != HttpStatusCode.OK) {
            log.warn(AppLogger.Area.NETWORK, "interview_intro_post_fail", "status=${resp.status.value}")
            return null
        }
        // Unlike the tour-start intro, no local trip flag is written from this response.
        val body: InterviewIntroResponse = resp.body()
        log.db(
            "interview_intro_recorded",
            "localId=$localTripId created=${body.created} messageId=${body.message?.id}",
        )
        return body
    }

}
