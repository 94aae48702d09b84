/*
 * Keeps local Room trips and the backend's trip records in step over authorized HTTP, in both
 * directions. Local changes reach the server through ensureServerTripId, which links or uploads a
 * trip once, and syncPayload, which posts the whole plan, retries on revision conflicts and skips
 * a post whose content hash matches the last accepted one. Server state comes back through
 * pullPlanFromServer, pullMissingFromServer, joinWithCode and importServerTrip, which match rows
 * by server id, then by client UUID, before creating new ones. Sharing, ban, active-trip and intro
 * calls are request wrappers that write local flags only after a success status. One non-reentrant
 * mutex orders linking, syncing, joining, pulling and local-copy removal, and an in-memory hash
 * map shared by several methods decides when a payload post can be skipped.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import com.lanvotia.anyaudioguide.data.invite.JoinRejectedException
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewIntroRequest
import com.lanvotia.anyaudioguide.data.remote.dto.InterviewIntroResponse
import com.lanvotia.anyaudioguide.data.remote.dto.InviteCreateResponse
import com.lanvotia.anyaudioguide.data.remote.dto.JoinTripRequest
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripsResponse
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourPlanDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourStartIntroRequest
import com.lanvotia.anyaudioguide.data.remote.dto.TourStartIntroResponse
import com.lanvotia.anyaudioguide.data.remote.dto.TransportLegDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripAddressDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripPayloadDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripProfileDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripUpsertRequest
import com.lanvotia.anyaudioguide.data.remote.dto.lastOpenedAtMs
import com.lanvotia.anyaudioguide.data.remote.dto.normalizePlaceType
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.data.remote.dto.updatedAtMs
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.LinkedLocalCopy
import com.lanvotia.anyaudioguide.domain.model.LocalCopyRemoval
import com.lanvotia.anyaudioguide.domain.model.ServerTripCheck
import com.lanvotia.anyaudioguide.domain.model.ServerTripPresencePolicy
import com.lanvotia.anyaudioguide.domain.model.ServerTripPresenceResult
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.InternalAPI
import io.ktor.http.contentType
import io.ktor.util.reflect.TypeInfo
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A singleton, so every caller shares one syncMutex and one lastSyncedPayloadHash map; separate
 * instances would not serialize each other's uploads or see each other's stored hashes.
 */
@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val conversationTurnDao: ConversationTurnDao,
    private val placeDao: PlaceDao,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    companion object {
        private const val MAX_REVISION_CONFLICT_RETRIES = 3
    }

    /**
     * Holds, per local trip id, the plan hash the server last accepted: a 64-character lowercase
     * hex SHA-256 from planSyncHash. syncPayloadLocked compares against it only on its first
     * attempt. Advance-stop, set-current-stop and local removals delete the entry so the next post
     * cannot be skipped. The map lives only in memory, so after a process restart the first sync
     * of each trip always posts.
     */
    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()

    /**
     * Guards linking, payload sync, joining, plan pulls, list pulls and local-copy removal. A
     * kotlinx Mutex is not reentrant: code already holding it (the *Locked methods, mutate
     * lambdas, imports run from joinWithCode or pullMissingFromServer) must not call
     * ensureServerTripId, syncPayload or any other wrapper that takes it, or the coroutine
     * suspends forever.
     */
    private val syncMutex = Mutex()

    /** Returns the server `tripId` for [localTripId], serialized through the sync mutex. */
    suspend fun ensureServerTripId(localTripId: Long): Long = syncMutex.withLock {
        // The lock makes concurrent first calls for the same trip wait, so the second call finds
        // the server id and UUID stored by the first and returns it without posting the trip
        // again.
        ensureServerTripIdLocked(localTripId)
    }

    /**
     * A thin alias of patchTripSettings with a non-null flag, so the request is always sent; an
     * ApiException from a non-200 reply reaches the caller, and the local column then stays
     * unchanged.
     */
    @Throws(ApiException::class)
    suspend fun setShowStopAdvanceBar(localTripId: Long, show: Boolean) {
        patchTripSettings(localTripId, showStopAdvanceBar = show)
    }

    /**
     * Best-effort notice that the trip was opened. Every failure, including linking the trip first
     * through ensureServerTripId, is logged under one event name and swallowed, and nothing local
     * is written on success.
     */
    suspend fun postTripOpened(localTripId: Long) {
        val serverTripId = runCatching { ensureServerTripId(localTripId) }
            .getOrElse {
                log.warn(AppLogger.Area.NETWORK, "trip_opened_post_failed", it.message ?: "error")
                return
            }
        val res = runCatching {
            authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverTripId/opened")
        }.getOrElse {
            log.warn(AppLogger.Area.NETWORK, "trip_opened_post_failed", it.message ?: "error")
            return
        }
        // Any 2xx status counts as success here, unlike most calls in this class, which require
        // exactly 200.
        if (res.status.value !in 200..299) {
            log.warn(AppLogger.Area.NETWORK, "trip_opened_post_failed", "status=${res.status.value}")
        }
    }

    @Throws(ApiException::class)
    suspend fun patchTripSettings(localTripId: Long, showStopAdvanceBar: Boolean? = null) {
        // A null flag means there is nothing to patch, so the method returns before linking the
        // trip or making any request.
        showStopAdvanceBar ?: return
        val serverTripId = ensureServerTripId(localTripId)
        val res = authorizedHttp.patch("${auth.apiRoot()}v1/trips/$serverTripId/settings") {
            setBody(TextContent(json.encodeToString(TripSettingsRequest(showStopAdvanceBar = showStopAdvanceBar)), ContentType.Application.Json))
        }
        // The local column is written only after a 200, so a rejected request leaves the local and
        // server values as they were; exceptions from the request itself also propagate.
        if (res.status != HttpStatusCode.OK) throw ApiException(res.status.value, context.getString(R.string.api_update_tour_setting_failed))
        tripDao.updateShowStopAdvanceBar(localTripId, showStopAdvanceBar)
    }

    /**
     * When a trip is set up with a single stop point, the stop
     * advance bar has nothing to advance to. Turn it off (only
     * when it's on); a failure is logged, not thrown.
     */
    suspend fun disableStopAdvanceBarIfSingleStop(localTripId: Long) {
        val stops = tripRepository.getStopPlaces(localTripId)
        // Only exactly one stop triggers the change. Zero stops, two or more stops, a missing trip
        // or a flag that is already off all leave the setting alone.
        if (stops.size != 1) return
        val trip = tripRepository.getTrip(localTripId) ?: return
        if (!trip.showStopAdvanceBar) return
        // runCatching also catches the ApiException from setShowStopAdvanceBar, so a failed patch
        // is only logged and this method does not throw for it.
        runCatching { setShowStopAdvanceBar(localTripId, false) }
            .onFailure {
                log.warn(
                    AppLogger.Area.DB,
                    "stop_bar_auto_off_failed",
                    it.message ?: "error"
                )
            }
    }

    /**
     * Returns the server id of the trip. A stored id is reused when the trip already has a client UUID,
     * and an id of another local trip with the same client UUID is linked; otherwise the trip is uploaded
     * and the server's answer is stored locally.
     */
    private suspend fun ensureServerTripIdLocked(localTripId: Long): Long {
        // The row is reread on every call; trip is a var because a freshly minted UUID is copied
        // into it below.
        var trip = tripRepository.getTrip(localTripId)
            ?: throw IllegalStateException("Trip $localTripId not found")
        // A stored server id is returned without HTTP only when a client UUID is also present. A
        // row with a server id but a blank UUID falls through, gets a UUID and is uploaded again.
        trip.serverTripId?.let { sid ->
            if (trip.clientUuid.isNotBlank()) {
                log.db("trip_ensure_cached", "localId=$localTripId serverId=$sid (no HTTP)")
                return sid
            }
        }
        // The minted UUID is written to the row before any request, so if the upload fails a later
        // call reuses the same UUID instead of minting another.
        val clientUuid = trip.clientUuid.ifBlank {
            val minted = UUID.randomUUID().toString()
            tripDao.updateClientUuid(localTripId, minted)
            trip = trip.copy(clientUuid = minted)
            minted
        }
        // Another local row that shares this UUID and already holds a server id lends its id, with
        // no HTTP. If the match is this row itself, or the other row has no server id yet, the
        // trip is uploaded below.
        val existing = tripDao.getByClientUuid(clientUuid)
        if (existing != null && existing.id != localTripId) {
            val sid = existing.serverTripId
            if (sid != null) {
                tripDao.updateServerTripId(localTripId, sid)
                log.db(
                    "trip_ensure_linked_existing",
                    "localId=$localTripId via=${existing.id} serverId=$sid",
                )
                return sid
            }
        }
        // Built once and used both for the places and legs in the request and for the hash stored
        // after success, so the stored hash describes what was actually sent.
        val snapshot = buildPayload(localTripId)
        val url = "${auth.apiRoot()}v1/trips"
        // A blank title goes out as "My tour"; the local title itself is not changed.
        val title = trip.title.ifBlank { "My tour" }
        val body = TripUpsertRequest(
            client_uuid = clientUuid,
            title = title,
            short_description = trip.shortDescription,
            start_date = dateForUpsert(trip.startDate),
            end_date = dateForUpsert(trip.endDate),
            transport_notes = trip.transportNotes.takeIf { it.isNotBlank() },
            transport_plan_kind = trip.transportPlanKind.takeIf { it.isNotBlank() },
            transport_mode = trip.transportMode.takeIf { it.isNotBlank() },
            max_hours_on_road = trip.maxHoursOnRoad.takeIf { it.isNotBlank() },
            pace_note = trip.paceNote.takeIf { it.isNotBlank() },
            start_time = trip.startTime.takeIf { it.isNotBlank() },
            end_time = trip.endTime.takeIf { it.isNotBlank() },
            dates_notes = trip.datesNotes.takeIf { it.isNotBlank() },
            notes = trip.notes,
            tour_scope = trip.tourScope,
            places = snapshot.places.takeIf { it.isNotEmpty() },
            addresses = tripRepository.getAddresses(localTripId)
                .map { it.toDto() }
                .takeIf { it.isNotEmpty() },
            transport_legs = snapshot.transport_legs.takeIf { it.isNotEmpty() },
            revision = trip.serverRevision,
        )
        val resp = authorizedHttp.post(url) { setBody(body) }
        // Only a 200 is accepted. Any other status becomes an ApiException whose message is the
        // server's error text when the body decodes as ErrorBody, else a local string with the
        // status code, and which is marked retryable for 5xx.
        val dto = if (resp.status == HttpStatusCode.OK) {
            resp.body<ServerTripDto>()
        } else {
            val raw = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_trip_sync_failed, resp.status.value) }
            throw ApiException(
                resp.status.value,
                raw,
                resp.status.value >= 500,
            )
        }
        val sid = dto.id
        // The server id is stored first, so if a later local write throws, the next call already
        // finds the trip linked and returns the id without uploading again.
        tripDao.updateServerTripId(localTripId, sid)
        tripDao.updateServerRevision(localTripId, dto.revision)
        // The device that uploads the trip records its own membership as owner.
        tripDao.updateMembershipRole(localTripId, "owner")
        applyServerUpdatedAt(localTripId, dto)
        applyRemoteGraphic(localTripId, dto)
        // The local plan is replaced with the places, legs and addresses from the server's reply.
        tripRepository.replacePlanSnapshotFromRemote(
            localTripId,
            dto.places,
            dto.transport_legs,
            dto.addresses,
        )
        // Storing the hash means a syncPayload right after linking is skipped when the rebuilt
        // payload and addresses hash the same, instead of posting the same trip twice.
        lastSyncedPayloadHash[localTripId] = planSyncHash(localTripId, json.encodeToString<TripPayloadDto>(snapshot))
        log.db("trip_sync_ok", "localId=$localTripId serverId=$sid")
        return sid
    }

    /**
     * Owns trip-metadata sync against the backend so a trip's share state is written to the
     * server as well as to the local row.
     *
     * **Triggers**:
     *   - [createInvite] — calls `POST /v1/trips/:id/invites` and, on success, marks the
     *     local row shared.
     *   - [stopSharing]  — calls `DELETE /v1/trips/:id/invites` and clears the local flag.
     */
    /**
     * Creates an invite for [localTripId]. On 201 or 200, marks the local trip
     * `isShared=true` and returns the generated [InviteCreateResponse].
     *
     * Throws [ApiException] on any other status. The local row is not mutated
     * unless the server confirms.
     */
    suspend fun createInvite(localTripId: Long): InviteCreateResponse {
        // The trip is linked or uploaded first, so creating an invite for a never-synced trip also
        // creates the trip on the server.
        val serverTripId = ensureServerTripId(localTripId)
        val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverTripId/invites") {
            // The invite endpoint receives an empty JSON object as its body.
            setBody(TextContent("{}", ContentType.Application.Json))
        }
        if (response.status != HttpStatusCode.Created && response.status != HttpStatusCode.OK) {
            // Prefer the server's error text; fall back to a local message if the body can't be read.
            val errorMessage = runCatching { response.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_invite_failed, response.status.value) }
            throw ApiException(response.status.value, errorMessage, response.status.value >= 500)
        }
        val invite = response.body<InviteCreateResponse>()
        // A reply body that fails to decode throws above, before isShared is written, even though
        // the server accepted the request.
        tripDao.updateIsShared(localTripId, true)
        log.db("trip_invite_created", "localId=$localTripId serverId=$serverTripId code=${invite.code}")
        return invite
    }

    /**
     * Disables sharing for [localTripId]. On 200, marks the local trip `isShared=false`.
     */
    suspend fun stopSharing(localTripId: Long) {
        // As in createInvite, this may first upload a trip that has no server id yet.
        val serverTripId = ensureServerTripId(localTripId)
        val response = authorizedHttp.delete("${auth.apiRoot()}v1/trips/$serverTripId/invites")
        if (response.status != HttpStatusCode.OK) {
            // Prefer the server's error text; fall back to a local message if the body can't be read.
            val errorMessage = runCatching { response.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_stop_sharing_failed, response.status.value) }
            throw ApiException(response.status.value, errorMessage, response.status.value >= 500)
        }
        // Reached only on exactly 200; other statuses throw ApiException and leave isShared as it
        // was.
        tripDao.updateIsShared(localTripId, false)
        log.db("trip_sharing_stopped", "localId=$localTripId serverId=$serverTripId")
    }

    // Remote calls that reach the backend via [AuthorizedHttp].
    /**
     * Bans a user from the trip. Throws [ApiException] on failure.
     */
    suspend fun banMember(localTripId: Long, userId: Long) {
        // The member is addressed by server trip id and user id; on success the ban is only
        // logged, and no local row changes.
        val serverId = ensureServerTripId(localTripId)
        val resp = authorizedHttp.delete("${auth.apiRoot()}v1/trips/$serverId/members/$userId")
        if (resp.status != HttpStatusCode.OK) {
            val msg = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_ban_guest_failed, resp.status.value) }
            throw ApiException(resp.status.value, msg, retryable = resp.status.value >= 500)
        }
        log.db("trip_member_banned", "localId=$localTripId serverId=$serverId userId=$userId")
    }

    /**
     * Lists bans you've issued. Throws [ApiException] on failure.
     */
    suspend fun listTripBans(): List<TripBanRow> {
        // Not tied to a trip, so no linking happens; the result is whatever the bans field decodes
        // to, which is an empty list when the field is absent.
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/me/trip-bans")
        if (resp.status != HttpStatusCode.OK) {
            val msg = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_list_bans_failed, resp.status.value) }
            throw ApiException(resp.status.value, msg, retryable = resp.status.value >= 500)
        }
        return resp.body<TripBansResponse>().bans
    }

    /**
     * Unbans a user. Throws [ApiException] on failure.
     */
    suspend fun unbanMember(serverTripId: Long, userId: Long) {
        // Takes a server trip id directly, unlike banMember, so no local lookup or upload happens
        // before the DELETE.
        val resp = authorizedHttp.delete("${auth.apiRoot()}v1/trips/$serverTripId/bans/$userId")
        if (resp.status != HttpStatusCode.OK) {
            val msg = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_unban_failed, resp.status.value) }
            throw ApiException(resp.status.value, msg, retryable = resp.status.value >= 500)
        }
        log.db("trip_member_unbanned", "serverId=$serverTripId userId=$userId")
    }

    /**
     * Revokes open invites by stopping sharing of the trip ([stopSharing]).
     */
    suspend fun revokeOpenInvites(localTripId: Long) {
        // No separate endpoint is called: revoking is exactly the invite DELETE, and it clears the
        // local shared flag in the same way.
        stopSharing(localTripId)
    }

    /** Redeem a shared-trip code. Returns the local trip id. */
    suspend fun joinWithCode(code: String): Long = syncMutex.withLock {
        // A non-null reason from JoinFailure.clientCheck rejects the code with
        // JoinRejectedException before any request is made.
        JoinFailure.clientCheck(code)?.let { throw JoinRejectedException(it) }
        // Normalise the code before sending it.
        val normalized = JoinFailure.normalize(code)
        // The whole join runs under syncMutex, so the import below cannot interleave with a list
        // pull matching the same server id.
        val result = authorizedHttp.post(auth.apiRoot() + "v1/trips/join") {
            contentType(ContentType.Application.Json)
            setBody(JoinTripRequest(code = normalized))
        }
        if (result.status == HttpStatusCode.OK) {
            val remote: ServerTripDto = result.body()
            // importServerTrip reuses a local row that already has this server id or client UUID,
            // so joining the same trip twice returns the same local id.
            val localId = importServerTrip(remote)
            // A missing or blank role falls back to "collaborator". The role and shared flag are
            // written after the import, so they override whatever the import set.
            val role = remote.role?.takeIf { it.isNotBlank() } ?: "collaborator"
            tripDao.updateMembershipRole(localId, role)
            tripDao.updateIsShared(localId, true)
            log.db("trip_join_ok", "localId=$localId serverId=${remote.id} role=$role")
            localId
        } else {
            val msg = runCatching {
                result.body<ErrorBody>().error
            }.getOrElse { context.getString(R.string.api_join_failed, result.status.value) }
            throw ApiException(result.status.value, msg, result.status.value >= 500)
        }
    }

    /**
     * The public entry point for a full plan post; see syncPayloadLocked for the skip, retry and
     * error rules. The trip must already have a server id and a client UUID, or the call returns
     * without doing anything.
     */
    suspend fun syncPayload(localTripId: Long, interviewDraft: TourDraftDto? = null) {
        syncMutex.withLock {
            syncPayloadLocked(localTripId, interviewDraft)
        }
    }

    /**
     * Runs [mutate] under the same lock as [syncPayload] and, if it reports a change, syncs the trip.
     * The sync is best-effort: a failure is only logged.
     */
    suspend fun mutatePlanAndSync(localTripId: Long, mutate: suspend () -> Boolean) {
        syncMutex.withLock {
            // mutate runs while the lock is held, so it must not call any syncMutex-taking method
            // of this class. A false result means nothing changed, and no request is made.
            if (mutate()) {
                // Exceptions from the sync, including ApiException and the IllegalStateException
                // raised at the conflict limit, are logged and dropped; a change already made by
                // mutate is not undone.
                runCatching { syncPayloadLocked(localTripId) }.onFailure { e ->
                    log.warn(AppLogger.Area.NETWORK, "trip_plan_mutate_sync_fail", e.message ?: "error")
                }
            }
        }
    }

    suspend fun notifyPlanEdited(localTripId: Long) {
        // Linking may upload the trip first. The body is built by string template: for server id
        // 42 it is {"trip_id":42}.
        val serverTripId = ensureServerTripId(localTripId)
        val response = authorizedHttp.post("${auth.apiRoot()}v1/guide/plan-edited") {
            setBody(TextContent("{\"trip_id\":$serverTripId}", ContentType.Application.Json))
        }
        // Both 200 and 204 count as success; nothing is read from the body or written locally.
        if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.NoContent) {
            throw ApiException(response.status.value, context.getString(R.string.api_record_plan_edit_failed))
        }
    }

    /** POST /v1/trips/{id}/advance-stop. */
    suspend fun advanceStopOnServer(localTripId: Long): Boolean {
        // Unlike most server calls here, the trip is not linked first: a missing trip or one
        // without a server id returns false with no request. The method takes no lock itself; its
        // fallbacks go through syncPayload, which does.
        val trip = tripRepository.getTrip(localTripId) ?: return false
        val serverId = trip.serverTripId ?: return false
        return try {
            val response = authorizedHttp.post("${auth.apiRoot()}v1/trips/$serverId/advance-stop") {
                setBody(TextContent("{}", ContentType.Application.Json))
            }
            when (response.status) {
                HttpStatusCode.OK -> {
                    val body = runCatching {
                        json.decodeFromString(AdvanceStopResponse.serializer(), response.bodyAsText())
                    }.getOrNull()
                    // The reply's places replace the local snapshot only when the body decoded and
                    // its list is non-empty; an unreadable or empty body still counts as success.
                    if (!body?.places.isNullOrEmpty()) {
                        tripRepository.replacePlanSnapshotFromRemote(localTripId, body?.places.orEmpty())
                    }
                    // The server has moved the stop, so the stored hash is dropped and the next
                    // payload post cannot be skipped as unchanged.
                    lastSyncedPayloadHash.remove(localTripId)
                    log.db("trip_advance_stop_ok", "localId=$localTripId serverId=$serverId")
                    true
                }
                // A 404 falls back to a full payload post and reports true. If that sync throws,
                // the catch below logs it and runs syncPayload once more, returning false only if
                // the second attempt also throws.
                HttpStatusCode.NotFound -> {
                    syncPayload(localTripId)
                    true
                }
                else -> {
                    log.warn(AppLogger.Area.NETWORK, "trip_advance_stop_fail", "status=${response.status.value}")
                    false
                }
            }
        } catch (e: Exception) {
            // Every exception ends up here: from the request, from the 404 sync or from replacing
            // the snapshot.
            log.warn(AppLogger.Area.NETWORK, "trip_advance_stop_fail", e.message ?: "error")
            // Fall back to a full payload sync; report failure only if that also fails.
            runCatching {
                syncPayload(localTripId)
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Tells the server which stop of the trip is current. Falls back to a full payload sync
     * when the stop has no server id or the request does not succeed.
     */
    suspend fun setCurrentStopOnServer(localTripId: Long, localStopId: Long): Boolean {
        // Returns false without a request when the trip is missing or has no server id.
        val trip = tripRepository.getTrip(localTripId) ?: return false
        val serverTripId = trip.serverTripId ?: return false
        // The stop is looked up among this trip's stop places. An id that is not a stop of this
        // trip, or a stop without a positive server place id yet, takes the full-sync branch.
        val serverPlaceId = tripRepository.getStopPlaces(localTripId)
            .firstOrNull { it.id == localStopId }
            ?.serverPlaceId
        return if (serverPlaceId == null || serverPlaceId <= 0L) {
            // That full sync uploads the plan but sends no set-current-stop request; the result is
            // true whenever syncPayload does not throw.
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
                    // A 404 also falls back to syncPayload, but outside runCatching: if it throws,
                    // the catch below logs it and tries syncPayload again.
                    if (resp.status == HttpStatusCode.NotFound) {
                        syncPayload(localTripId)
                        true
                    } else {
                        log.warn(
                            AppLogger.Area.NETWORK,
                            "trip_set_current_stop_fail",
                            "status=${resp.status.value}",
                        )
                        // Other non-200 statuses are logged and answered with a best-effort full
                        // sync, whose success decides the return value.
                        runCatching { syncPayload(localTripId); true }.getOrDefault(false)
                    }
                } else {
                    // Handled as in advanceStopOnServer: a decoded, non-empty places list replaces
                    // the local snapshot, and anything else is ignored.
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

    /** Pulls the trip's plan from the server into the local snapshot.
     * Returns whether a pull was actually performed.
     *
     * Skips when the plan pull is held for this trip, unless [force] is true. */
    suspend fun pullPlanFromServer(localTripId: Long, force: Boolean = false): Boolean = syncMutex.withLock {
        // force bypasses only the hold; a missing or unlinked trip still returns false.
        if (!force && tripRepository.isPlanPullHeld(localTripId)) {
            log.db("trip_plan_pull_held", "localId=$localTripId")
            return@withLock false
        }
        val trip = tripRepository.getTrip(localTripId) ?: return@withLock false
        val serverTripId = trip.serverTripId ?: return@withLock false
        try {
            // A non-200 status returns false before anything local is written; exceptions,
            // including decoding errors, are logged and also give false.
            val resp = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverTripId")
            if (resp.status != HttpStatusCode.OK) {
                log.warn(AppLogger.Area.NETWORK, "trip_plan_pull_fail", "status=${resp.status.value}")
                return@withLock false
            }
            val remote = json.decodeFromString(ServerTripDto.serializer(), resp.bodyAsText())
            // The plan snapshot is replaced first, with the server's revision passed along, and
            // then the trip's logistics columns, each field passed exactly as the server sent it.
            tripRepository.replacePlanSnapshotFromRemote(
                tripId = localTripId,
                places = remote.places,
                transportLegs = remote.transport_legs,
                addresses = remote.addresses,
                remoteRevision = remote.revision,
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
            // The pulled revision is stored, so the next payload post is sent against it.
            tripDao.updateServerRevision(localTripId, remote.revision)
            applyServerUpdatedAt(localTripId, remote)
            log.db("trip_plan_pulled", "localId=$localTripId serverId=$serverTripId places=${remote.places.size}")
            true
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "trip_plan_pull_fail", e.message ?: "error")
            false
        }
    }

    /**
     * Re-pulls the canonical state of one trip from the server. Returns the
     * fresh `graphic_public_id`, or the local one on any failure, and null
     * when the trip doesn't exist locally.
     */
    suspend fun refreshGraphicFromServer(localTripId: Long): String? {
        // A trip that does not exist locally yields null; an unlinked trip returns its local
        // graphic id with no request.
        val existing = tripRepository.getTrip(localTripId) ?: return null
        val serverId = existing.serverTripId ?: return existing.graphicPublicId

        return try {
            val response = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverId")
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
            // The row's graphic metadata is overwritten with the server's. The returned id comes
            // from the server's graphic URL through graphicPublicIdFromUrl, and when that gives
            // null the id read before the refresh is returned.
            applyRemoteGraphic(localTripId, remote)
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

    /**
     * Posts the trip payload for [localTripId] to the server.
     *
     * When content-hash unchanged since last successful sync → skip (first attempt only).
     * On HTTP 409 → refresh the server revision and retry; fails after more than 3 retries.
     */
    private suspend fun syncPayloadLocked(localTripId: Long, interviewDraft: TourDraftDto? = null) {
        // The payload, its JSON and its hash are computed once, before the loop. A conflict retry
        // resends the same places and legs, while the trip row is reread on each pass, so the
        // refreshed serverRevision goes into the retry.
        val payload = buildPayload(localTripId, interviewDraft)
        val payloadJson = json.encodeToString(TripPayloadDto.serializer(), payload)
        val hash = planSyncHash(localTripId, payloadJson)
        var attempt = 0
        while (true) {
            // A missing trip, a missing server id or a blank client UUID ends the call silently;
            // this method never links a trip, which is left to ensureServerTripId.
            val trip = tripRepository.getTrip(localTripId) ?: return
            val serverId = trip.serverTripId ?: return
            val clientUuid = trip.clientUuid.ifBlank { return }
            // The unchanged-content skip applies only on the first pass; after a 409 the same
            // content has to be posted again on the new revision.
            if (attempt == 0 && lastSyncedPayloadHash[localTripId] == hash) {
                log.db("trip_payload_sync_skip", "localId=$localTripId serverId=$serverId unchanged")
                return
            }
            val title = trip.title.ifBlank { "My tour" }
            val shortDescription = trip.shortDescription
            val rollingSummary = trip.rollingSummary.takeIf { it.isNotBlank() }
            val interests = trip.interests.takeIf { it.isNotBlank() }
            val pace = trip.pace.takeIf { it.isNotBlank() }
            val startDate = dateForUpsert(trip.startDate)
            val endDate = dateForUpsert(trip.endDate)
            val transportNotes = trip.transportNotes.takeIf { it.isNotBlank() }
            val transportPlanKind = trip.transportPlanKind.takeIf { it.isNotBlank() }
            val transportMode = trip.transportMode.takeIf { it.isNotBlank() }
            val maxHoursOnRoad = trip.maxHoursOnRoad.takeIf { it.isNotBlank() }
            val paceNote = trip.paceNote.takeIf { it.isNotBlank() }
            val startTime = trip.startTime.takeIf { it.isNotBlank() }
            val endTime = trip.endTime.takeIf { it.isNotBlank() }
            val datesNotes = trip.datesNotes.takeIf { it.isNotBlank() }
            val notes = trip.notes
            val tourScope = trip.tourScope
            val places = payload.places.takeIf { it.isNotEmpty() }
            // Addresses are read from the repository on each pass rather than taken from the
            // payload, and are sent as null when the list is empty.
            val addresses = tripRepository.getAddresses(localTripId).map { it.toDto() }
            val body = TripUpsertRequest(
                client_uuid = clientUuid,
                title = title,
                short_description = shortDescription,
                rolling_summary = rollingSummary,
                interests = interests,
                pace = pace,
                start_date = startDate,
                end_date = endDate,
                transport_notes = transportNotes,
                transport_plan_kind = transportPlanKind,
                transport_mode = transportMode,
                max_hours_on_road = maxHoursOnRoad,
                pace_note = paceNote,
                start_time = startTime,
                end_time = endTime,
                dates_notes = datesNotes,
                notes = notes,
                tour_scope = tourScope,
                places = places,
                addresses = addresses.takeIf { it.isNotEmpty() },
                transport_legs = payload.transport_legs.takeIf { it.isNotEmpty() },
                revision = trip.serverRevision,
            )
            val resp = authorizedHttp.post("${auth.apiRoot()}v1/trips") {
                setBody(body)
            }
            when (resp.status) {
                HttpStatusCode.OK -> {
                    // The hash is stored before the reply is read. A failure to decode or apply
                    // the reply inside runCatching is ignored, so the post still counts as
                    // accepted and the same content is skipped next time.
                    lastSyncedPayloadHash[localTripId] = hash
                    runCatching {
                        val dto = resp.body<ServerTripDto>()
                        tripDao.updateServerRevision(localTripId, dto.revision)
                        applyServerUpdatedAt(localTripId, dto)
                        applyRemoteGraphic(localTripId, dto)
                        tripRepository.replacePlanSnapshotFromRemote(
                            localTripId,
                            dto.places,
                            dto.transport_legs,
                            dto.addresses,
                        )
                    }
                    log.db("trip_payload_sync", "localId=$localTripId serverId=$serverId attempt=$attempt")
                    return
                }
                HttpStatusCode.Conflict -> {
                    // attempt counts the 409s: the first sets it to 1 and the fourth raises it to
                    // 4, past the limit, so at most four posts are made before the
                    // IllegalStateException.
                    attempt++
                    if (attempt > 3) {
                        throw IllegalStateException(
                            "trip payload sync conflict after $attempt attempts",
                        )
                    }
                    // Only the revision and timestamps are refreshed, not the plan, so the retry
                    // sends the local plan again with the newer revision. If the refresh fails, it
                    // throws and the loop ends.
                    refreshServerRevisionOnly(localTripId, serverId)
                    log.db("trip_payload_sync_conflict_retry", "localId=$localTripId serverId=$serverId attempt=$attempt")
                }
                else -> {
                    // Any other status throws ApiException with the server's error text or a local
                    // fallback, retryable for 5xx, and the stored hash is left as it was.
                    val msg = runCatching { resp.body<ErrorBody>().error }.getOrElse {
                        context.getString(R.string.api_trip_sync_failed, resp.status.value)
                    }
                    throw ApiException(resp.status.value, msg, resp.status.value >= 500)
                }
            }
        }
    }

    /** Sets the serialized upsert request as a raw JSON text body. */
    private fun HttpRequestBuilder.setTripUpsertBody(body: TripUpsertRequest) {
        val payload = json.encodeToString(body)
        val tc = TextContent(payload, ContentType.Application.Json)
        setBody(tc)
    }

    private suspend fun refreshServerRevisionOnly(localTripId: Long, serverId: Long) {
        // Used between conflict retries. A non-200 status throws IllegalStateException through
        // error(), which ends syncPayloadLocked.
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverId")
        if (resp.status != HttpStatusCode.OK) error("trip revision refresh failed status=${resp.status.value}")
        val remote = json.decodeFromString<ServerTripDto>(resp.bodyAsText())
        tripDao.updateServerRevision(localTripId, remote.revision)
        applyServerUpdatedAt(localTripId, remote)
        log.db("trip_revision_refreshed", "localId=$localTripId serverId=$serverId revision=${remote.revision}")
    }

    /**
     * Builds [TripPayloadDto] from current local DB state. Does not take [syncMutex].
     */
    suspend fun buildPayload(
        localTripId: Long,
        interviewDraft: TourDraftDto? = null,
    ): TripPayloadDto {
        // Throws IllegalStateException through error() when the trip row is missing.
        val trip = tripRepository.getTrip(localTripId) ?: error("Trip $localTripId not found")
        val rows = tripRepository.getPlacesAsDto(localTripId)
        // Legs are mapped by position onto TransportLegDto's constructor, so these arguments must
        // follow its parameter order.
        val legs = tripRepository.getTransportLegs(localTripId).map {
            TransportLegDto(
                it.serverTransportLegId,
                it.sortOrder,
                it.mode,
                it.fromServerPlaceId,
                it.toServerPlaceId,
                it.fromStopName,
                it.toStopName,
                it.fromDate,
                it.toDate,
                it.fromTime,
                it.toTime,
                it.notes,
            )
        }
        // Blank optional profile strings become null rather than empty strings, while title,
        // interests and pace go out as stored. dates joins whichever of the start and end dates
        // exist with an en dash: both give "start – end", one gives just that date, and neither
        // gives null.
        val profile = TripProfileDto(
            title = trip.title,
            interests = trip.interests,
            pace = trip.pace,
            pace_note = trip.paceNote?.takeIf { it.isNotBlank() },
            start_date = dateForUpsert(trip.startDate),
            end_date = dateForUpsert(trip.endDate),
            dates = listOfNotNull(trip.startDate, trip.endDate).joinToString(" – ").takeIf { it.isNotBlank() },
            dates_notes = trip.datesNotes?.takeIf { it.isNotBlank() },
            start_time = trip.startTime?.takeIf { it.isNotBlank() },
            end_time = trip.endTime?.takeIf { it.isNotBlank() },
            transport_notes = trip.transportNotes?.takeIf { it.isNotBlank() },
            transport_plan_kind = trip.transportPlanKind?.takeIf { it.isNotBlank() },
            transport_mode = trip.transportMode?.takeIf { it.isNotBlank() },
            max_hours_on_road = trip.maxHoursOnRoad?.takeIf { it.isNotBlank() },
        )
        // committed_stops holds only rows whose normalized type is "STOP", while places below
        // carries every row.
        val stops = rows.filter { normalizePlaceType(it.type) == "STOP" }
        // itinerary_schedule is always sent empty from here.
        val tourPlanDto = TourPlanDto(
            profile = profile,
            committed_stops = stops,
            itinerary_schedule = "",
            rolling_summary = trip.rollingSummary,
        )
        // Use the given interview draft; otherwise assemble one from the local rows.
        val draft = interviewDraft ?: TourDraft.fromTrip(
            trip = trip,
            stops = tripRepository.getStopPlaces(localTripId),
            accommodations = tripRepository.getLodgingPlaces(localTripId),
            transportLegs = tripRepository.getTransportLegs(localTripId),
        ).toDto()
        // rolling_summary, title, interests and pace appear both inside tour_plan and at the top
        // level, and all of them feed the sync hash.
        return TripPayloadDto(
            tour_plan = tourPlanDto,
            draft = draft,
            rolling_summary = trip.rollingSummary,
            places = rows,
            transport_legs = legs,
            title = trip.title,
            interests = trip.interests,
            pace = trip.pace,
        )
    }

    /** Removes the local copies linked to [serverTripId], keeping [exceptLocalId]. */
    suspend fun deleteLocalLinksTo(
        serverTripId: Long?,
        exceptLocalId: Long,
    ) {
        // A null or non-positive id means there is no server trip to match, so the method returns
        // without taking the lock.
        if (serverTripId == null || serverTripId <= 0) return
        syncMutex.withLock {
            // The server trip is treated as gone without asking the server;
            // ServerTripPresencePolicy decides which linked copies go, and exceptLocalId is passed
            // to it.
            val check = ServerTripCheck.Gone
            val linked = linkedLocalCopies(serverTripId)
            val plan = ServerTripPresencePolicy.planRemoval(check, linked, exceptLocalId)
            applyRemoval(serverTripId, plan, event = "trip_discard_linked_copy")
        }
    }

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
        // Each removed copy's hash entry is deleted with it, so the map keeps no entries for
        // deleted local ids.
        for (localId in plan.remove) {
            tripRepository.deleteTrip(localId)
            lastSyncedPayloadHash.remove(localId)
            log.db("${event}_removed", "localId=$localId serverId=$serverTripId")
        }
        // Kept copies are only reported, as a warning with their unsent turn and place counts.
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
        // Without a positive server id there is no server record to delete, so the call counts as
        // done.
        if (serverTripId == null || serverTripId <= 0L) return true
        return try {
            val response: HttpResponse = authorizedHttp.delete("${auth.apiRoot()}v1/trips/${serverTripId}")
            // A 404 counts as success, so deleting a trip that is already gone is not reported as
            // a failure.
            val ok = response.status == HttpStatusCode.OK || response.status == HttpStatusCode.NotFound
            if (ok) {
                log.db("trip_remote_delete_ok", "serverId=$serverTripId")
            } else {
                log.warn(AppLogger.Area.NETWORK, "trip_remote_delete_fail",
                    "serverId=$serverTripId status=${response.status.value}")
            }
            ok
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "trip_remote_delete_fail", e.message ?: "error")
            false
        }
    }

    /**
     * Checks with one authenticated `GET v1/trips/:id` whether a linked trip still exists
     * on the server. When [ServerTripPresencePolicy] reports it [ServerTripCheck.Gone], the
     * local copies linked to it are planned for removal and removed under the sync lock.
     * Request failures are logged and leave the status unknown instead of crashing.
     */
    suspend fun confirmServerTripPresence(serverTripId: Long): ServerTripPresenceResult {
        // Only the request is inside the try; any status code, such as 404 or 500, is handed to
        // the policy as it is.
        val status = try {
            authorizedHttp.get("${auth.apiRoot()}v1/trips/$serverTripId").status.value
        } catch (ce: CancellationException) {
            // Cancellation is rethrown, so cancelling the caller's coroutine cancels this check
            // instead of turning into an unknown status.
            throw ce
        } catch (e: Exception) {
            // Request failure: the status is unknown, not a server verdict.
            log.warn(AppLogger.Area.NETWORK, "trip_presence_check_fail", e.message ?: "error")
            null
        }
        // A null status from a failed request also goes through fromStatus; removal happens only
        // when the result is ServerTripCheck.Gone.
        val check = ServerTripPresencePolicy.fromStatus(status)
        // Starts empty, so the log line and the result report zero removed and zero kept when
        // nothing was planned.
        var plan = LocalCopyRemoval(remove = emptyList(), keep = emptyList())
        if (check == ServerTripCheck.Gone) {
            // The removal plan is computed from the state read inside the lock and applied
            // under the same lock.
            syncMutex.withLock {
                val decisions = linkedLocalCopies(serverTripId)
                // Unlike deleteLocalLinksTo, no local copy is exempted from the plan here.
                plan = ServerTripPresencePolicy.planRemoval(check, decisions)
                applyRemoval(serverTripId, plan, event = "trip_gone_on_server")
            }
        }
        log.network(
            "trip_presence_check",
            "serverId=$serverTripId status=${status ?: "none"} result=$check " +
                "removed=${plan.remove.size} kept=${plan.keep.size}",
        )
        // The result is built from the check and the plan that was actually applied.
        return ServerTripPresencePolicy.result(check, plan)
    }

	/**
	 * Create any local trips that exist on the server but not on this device.
	 */
	suspend fun pullMissingFromServer(
		limit: Int?,
		offset: Int,
	): TripListPull = syncMutex.withLock {
		// Duplicate links are collapsed first, so each server id maps to at most one local row
		// while this page is matched below.
		dedupeLocalServerLinksLocked()
		// Examples: limit 20 with offset 0 gives "v1/trips?limit=20"; a null limit with offset 40
		// gives "v1/trips?offset=40"; both give "v1/trips?limit=20&offset=40"; a non-positive
		// limit with offset 0 adds no query.
		val path = buildString {
			append(auth.apiRoot())
			append("v1/trips")
			val q = mutableListOf<String>()
			if (limit != null && limit > 0) q.add("limit=$limit")
			if (offset > 0) q.add("offset=$offset")
			if (q.isNotEmpty()) append('?').append(q.joinToString("&"))
		}
		// Request errors, non-200 statuses, unreadable or blank bodies and JSON errors all return
		// ok=false before any row is matched; only the first dedupe has run by then.
		val resp: HttpResponse = try {
			authorizedHttp.get(path)
		} catch (e: Exception) {
			log.warn(AppLogger.Area.NETWORK, "trip_list_fail", e.message ?: "error")
			return@withLock TripListPull(ok = false)
		}
		if (resp.status != HttpStatusCode.OK) {
			log.warn(AppLogger.Area.NETWORK, "trip_list_fail", "status=${resp.status.value}")
			return@withLock TripListPull(ok = false)
		}
		val body = try {
			resp.bodyAsText()
		} catch (e: Exception) {
			log.warn(AppLogger.Area.NETWORK, "trip_list_parse_fail", e.message ?: "error")
			return@withLock TripListPull(ok = false)
		}
		if (body.isBlank()) {
			log.warn(AppLogger.Area.NETWORK, "trip_list_parse_fail", "empty body status=${resp.status.value}")
			return@withLock TripListPull(ok = false)
		}
		val listResponse = try {
			json.decodeFromString<ServerTripsResponse>(body)
		} catch (e: Exception) {
			log.warn(AppLogger.Area.NETWORK, "trip_list_parse_fail", e.message ?: "error")
			return@withLock TripListPull(ok = false)
		}
		var imported = 0
		// Each listed trip is matched in order: by server id, then by client UUID, and only then
		// imported as new.
		for (remote in listResponse.trips) {
			val remoteRole = remote.role?.takeIf { it.isNotBlank() } ?: "collaborator"
			val existingByServer = tripDao.getByServerTripId(remote.id)
			// A trip already linked gets its role, revision, timestamps, graphic, shared flag,
			// intro flag, stop-bar flag and logistics refreshed, while its plan snapshot is left
			// as it is.
			if (existingByServer != null) {
				tripDao.updateMembershipRole(existingByServer.id, remoteRole)
				tripDao.updateServerRevision(existingByServer.id, remote.revision)
				applyServerUpdatedAt(existingByServer.id, remote)
				applyRemoteGraphic(existingByServer.id, remote)
				applySharedFromRemote(existingByServer.id, remote, remoteRole)
				applyTourStartIntroFromRemote(existingByServer.id, remote)
				applyShowStopAdvanceBarFromRemote(existingByServer.id, remote)
				tripRepository.applyRemoteLogisticsColumns(
					tripId = existingByServer.id,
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
				continue
			}
			val uuid = remote.client_uuid?.takeIf { it.isNotBlank() }
			val byUuid = uuid?.let { tripDao.getByClientUuid(it) }
			// A local trip with the same client UUID is pointed at this server id, replacing any
			// id it had, and gets the same metadata as above; its logistics columns and plan are
			// not written on this path.
			if (byUuid != null) {
				tripDao.updateServerTripId(byUuid.id, remote.id)
				tripDao.updateMembershipRole(byUuid.id, remoteRole)
				tripDao.updateServerRevision(byUuid.id, remote.revision)
				applyServerUpdatedAt(byUuid.id, remote)
				applyRemoteGraphic(byUuid.id, remote)
				applySharedFromRemote(byUuid.id, remote, remoteRole)
				applyTourStartIntroFromRemote(byUuid.id, remote)
				applyShowStopAdvanceBarFromRemote(byUuid.id, remote)
				log.db("trip_pull_linked", "localId=${byUuid.id} serverId=${remote.id}")
				continue
			}
			// A failed import is logged and skipped so the rest of the page still syncs.
			try {
				// importServerTrip repeats the server-id and UUID lookups, which both missed
				// above, so here it creates a new local trip; a failed import is caught below.
				importServerTrip(remote)
				// imported counts only newly created trips; linked and refreshed rows are not
				// counted.
				imported++
			} catch (e: Throwable) {
				log.warn(AppLogger.Area.DB, "trip_import_fail", "serverId=${remote.id} ${e.message}")
			}
		}
		// The active trip may be missing from this page; fetch it directly when there is no local copy.
		val activeId = listResponse.active_trip_id
		// A null or non-positive active id skips the fetch, and an active trip already present
		// locally is not fetched again.
		if (activeId != null && activeId > 0) {
			val haveActive = tripDao.getByServerTripId(activeId)
			if (haveActive == null) {
				try {
					// fetchAndImportTrip returns false when the single-trip GET answers with
					// anything but 200.
					if (fetchAndImportTrip(activeId)) {
						imported++
					}
				} catch (e: Throwable) {
					log.warn(AppLogger.Area.NETWORK, "active_trip_import_fail", e.message ?: "error")
				}
			}
		}
		// A second dedupe collapses any duplicate links left by this pass before the active trip
		// is restored.
		dedupeLocalServerLinksLocked()
		// A missing or negative total falls back to this page's size; for example, 25 returned
		// trips with no total give total=25.
		val total = listResponse.total?.takeIf { it >= 0 } ?: listResponse.trips.size
		if (imported > 0) {
			log.db("trip_pull_missing", "imported=$imported returned=${listResponse.trips.size} total=$total")
		}
		// Runs after the imports and the dedupe, so the active server trip can be found locally;
		// it is called even when activeId is null, and the repository decides what to do.
		restoreActiveTripFromServer(activeId)
		TripListPull(
			ok = true,
			imported = imported,
			total = total,
			activeTripId = activeId,
		)
	}

    /**
     * Returns null for any status but 200; request and decoding errors propagate to the caller.
     */
    private suspend fun fetchTripDto(serverId: Long): ServerTripDto? {
        val response = authorizedHttp.get(auth.apiRoot() + "v1/trips/$serverId")
        if (response.status != HttpStatusCode.OK) return null
        return json.decodeFromString<ServerTripDto>(response.bodyAsText())
    }

    /**
     * Clears the account's server-side active trip only while it is still serverTripId, so a
     * different trip that became active is not cleared. Every failure is logged and swallowed.
     */
    suspend fun clearActiveTripIfServer(serverTripId: Long?) {
        if (serverTripId == null || serverTripId <= 0) return
        try {
            val me = authorizedHttp.get(auth.apiRoot() + "v1/me")
            if (me.status != HttpStatusCode.OK) return
            val text = me.bodyAsText()
            // Only clear the server's active trip if it is still this one.
            val currentActive = runCatching {
                json.decodeFromString<ActiveTripMeSnippet>(text).active_trip_id
            }.getOrNull()
            // A body without a readable active_trip_id gives null here, which never equals the
            // positive serverTripId, so nothing is cleared.
            if (currentActive != serverTripId) return
            val response = authorizedHttp.put(auth.apiRoot() + "v1/me/active-trip") {
                setBody(json.encodeToString(SetActiveTripBody.serializer(), SetActiveTripBody(null)))
                contentType(ContentType.Application.Json)
            }
            // A non-200 reply to the PUT is neither logged nor thrown.
            if (response.status == HttpStatusCode.OK) {
                log.db("active_trip_cleared", "serverId=$serverTripId")
            }
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "active_trip_clear_fail", e.message ?: "error")
        }
    }

    /**
     * Sets the account's active trip to this trip's server id, best-effort: failures are logged
     * and never thrown.
     */
    suspend fun pushActiveTrip(localTripId: Long) {
        val trip = tripDao.getById(localTripId) ?: return
        // Unanswered drafts and trips with an unfinished interview are never pushed, and a trip
        // without a server id is skipped rather than uploaded.
        if (trip.isUnansweredDraft || trip.interviewIncomplete) return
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

    /**
     * Called only from pullMissingFromServer, under syncMutex; the repository decides whether to
     * seed, and the outcome is only logged.
     */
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

    /**
     * Returns true only when the trip was fetched with a 200 and then imported; import errors
     * propagate.
     */
    private suspend fun fetchAndImportTrip(serverId: Long): Boolean {
        val remote = fetchTripDto(serverId) ?: return false
        importServerTrip(remote)
        return true
    }

    // Request body for clearing the active trip on the server.
    @OptIn(InternalAPI::class)
    private fun clearActiveTripIfServerBody(put: HttpRequestBuilder) {
        val jsonText = json.encodeToString(SetActiveTripBody.serializer(), SetActiveTripBody(trip_id = null))
        val body = TextContent(text = jsonText, contentType = ContentType.Application.Json)
        if (body is OutgoingContent) {
            put.body = body
            put.bodyType = null
        } else {
            put.body = body
            val type: KType? = try {
                typeOf<TextContent>()
            } catch (e: Throwable) {
                null
            }
            put.bodyType = TypeInfo(TextContent::class, type)
        }
    }

    // For each server trip linked by more than one local trip, keeps the best-ranked
    // local trip and moves the active trip off the others before deleting them.
    private suspend fun dedupeLocalServerLinksLocked() {
        val linked = tripDao.getAllLinkedToServer()
        val byServer = linked.groupBy { it.serverTripId }
        for ((serverId, locals) in byServer) {
            if (locals.size <= 1) continue
            // The score is the number of conversation turns returned with a limit of 500, so
            // copies with 500 or more turns tie on this key.
            val scored = locals.map { local ->
                local to conversationTurnDao.getRecentByTripId(local.id, limit = 500).size
            }
            // Example: copies with 12, 12 and 3 turns keep whichever 12-turn copy was updated more
            // recently; if those also share updatedAt, the higher local id wins.
            val ranked = scored.sortedWith(
                compareByDescending<Pair<TripEntity, Int>> { it.second }
                    .thenByDescending { it.first.updatedAt }
                    .thenByDescending { it.first.id },
            )
            val keep = ranked.first().first
            for ((dead, _) in ranked.drop(1)) {
                // The active-trip pointer moves to the kept copy before the other copy is deleted,
                // so it does not point at a removed row.
                tripRepository.retargetActiveTrip(fromId = dead.id, toId = keep.id)
                tripRepository.deleteTrip(dead.id)
                log.db(
                    event = "trip_dedupe_deleted",
                    details = "kept=${keep.id} deleted=${dead.id} serverId=$serverId",
                )
            }
        }
    }

    /**
     * Merge a server trip into the local database: the row matched by server id or client UUID
     * is updated, otherwise a new local trip is created and its plan filled in.
     *
     * @return the local Room trip id.
     */
    suspend fun importServerTrip(remote: ServerTripDto): Long {
        // The lookup by server id comes first. An existing row keeps its plan and graphic, and
        // only the role (when the server sent a non-blank one), revision, timestamps and flags are
        // refreshed.
        val existing = tripDao.getByServerTripId(remote.id)
        if (existing != null) {
            val role = remote.role?.takeIf { it.isNotBlank() }
            if (role != null) tripDao.updateMembershipRole(existing.id, role)
            tripDao.updateServerRevision(existing.id, remote.revision)
            applyServerUpdatedAt(existing.id, remote)
            // The shared flag uses the server's role, or the row's stored role when the server
            // sent none.
            applySharedFromRemote(existing.id, remote, role ?: existing.membershipRole)
            applyTourStartIntroFromRemote(existing.id, remote)
            applyShowStopAdvanceBarFromRemote(existing.id, remote)
            return existing.id
        }

        val clientUuid = remote.client_uuid?.takeIf { it.isNotBlank() }
        if (clientUuid != null) {
            // A row with this client UUID whose server link is missing or different is linked to
            // remote.id; without a role from the server it becomes "collaborator".
            val orphan = tripDao.getByClientUuid(clientUuid)
            if (orphan != null) {
                tripDao.updateServerTripId(orphan.id, remote.id)
                tripDao.updateServerRevision(orphan.id, remote.revision)
                val role = remote.role?.takeIf { it.isNotBlank() } ?: "collaborator"
                tripDao.updateMembershipRole(orphan.id, role)
                applyServerUpdatedAt(orphan.id, remote)
                applyRemoteGraphic(orphan.id, remote)
                applySharedFromRemote(orphan.id, remote, role)
                applyTourStartIntroFromRemote(orphan.id, remote)
                applyShowStopAdvanceBarFromRemote(orphan.id, remote)
                return orphan.id
            }
        }

        // A new trip gets defaults where the server sent nothing: "My tour", the localized default
        // interests, "leisurely" pace and empty strings for the other text fields.
        val title = remote.title?.takeIf { it.isNotBlank() } ?: "My tour"
        val localId = tripRepository.createTrip(
            title = title,
            interests = remote.interests?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.interests_default_sightseeing),
            stopNames = emptyList(),
            pace = remote.pace?.takeIf { it.isNotBlank() } ?: "leisurely",
            rollingSummary = remote.rolling_summary?.takeIf { it.isNotBlank() } ?: "",
            shortDescription = remote.short_description,
            tourScope = remote.tour_scope,
            startDate = remote.start_date,
            endDate = remote.end_date,
            notes = remote.notes ?: "",
            startTime = remote.start_time ?: "",
            endTime = remote.end_time ?: "",
            datesNotes = remote.dates_notes ?: "",
            transportNotes = remote.transport_notes ?: "",
            transportPlanKind = remote.transport_plan_kind ?: "",
            transportMode = remote.transport_mode ?: "",
            maxHoursOnRoad = remote.max_hours_on_road ?: "",
            paceNote = remote.pace_note ?: "",
            isUnansweredDraft = false,
        )

        // The server's client UUID is kept when present, so later list pulls can match this row by
        // UUID; otherwise a fresh one is minted.
        val newClientUuid = clientUuid ?: UUID.randomUUID().toString()
        tripDao.updateClientUuid(localId, newClientUuid)
        tripDao.updateServerTripId(localId, remote.id)
        tripDao.updateServerRevision(localId, remote.revision)
        val role = remote.role?.takeIf { it.isNotBlank() } ?: "collaborator"
        tripDao.updateMembershipRole(localId, role)
        applyServerUpdatedAt(localId, remote)
        applyRemoteGraphic(localId, remote)
        applySharedFromRemote(localId, remote, role)
        applyTourStartIntroFromRemote(localId, remote)
        applyShowStopAdvanceBarFromRemote(localId, remote)

        // Without a plan in the given DTO, try the full trip from the server; failures are ignored.
        val withPlan = if (
            remote.places.isNotEmpty() ||
            remote.transport_legs.isNotEmpty() ||
            remote.addresses.isNotEmpty()
        ) {
            // A DTO that already carries places, legs or addresses is used as it is; an empty one
            // triggers a single-trip GET, whose errors and non-200 replies give null.
            remote
        } else {
            runCatching { fetchTripDto(remote.id) }.getOrNull()
        }
        // The snapshot is written only when there is something to write, so a trip whose server
        // plan is empty keeps its empty local plan, and the import still succeeds.
        if (withPlan != null &&
            (withPlan.places.isNotEmpty() ||
                withPlan.transport_legs.isNotEmpty() ||
                withPlan.addresses.isNotEmpty())
        ) {
            tripRepository.replacePlanSnapshotFromRemote(
                localId,
                withPlan.places,
                withPlan.transport_legs,
                withPlan.addresses,
            )
        }
        // The logged place count is 0 when no plan DTO was available.
        log.db("trip_imported", "localId=$localId serverId=${remote.id} title=$title places=${withPlan?.places?.size ?: 0}")
        return localId
    }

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
        // Example: role "Owner" with shared=false gives isShared=false, since case is ignored;
        // role "collaborator" with shared=false still gives true.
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
        // Linking happens outside the try, so a failure to get the server id propagates instead of
        // returning null.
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
        if (resp.status != HttpStatusCode.OK) {
            log.warn(AppLogger.Area.NETWORK, "tour_start_intro_post_fail", "status=${resp.status.value}")
            return null
        }
        // The body is decoded outside the try, so a 200 with an unreadable body throws to the
        // caller.
        val body: TourStartIntroResponse = resp.body()
        // Only a true flag is mirrored; false leaves the local flag as it is.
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
        // As in recordTourStartIntro, linking and body decoding sit outside the try and can throw.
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
        if (resp.status != HttpStatusCode.OK) {
            log.warn(AppLogger.Area.NETWORK, "interview_intro_post_fail", "status=${resp.status.value}")
            return null
        }
        // Unlike the tour-start intro, nothing local is updated from this reply.
        val body: InterviewIntroResponse = resp.body()
        log.db(
            "interview_intro_recorded",
            "localId=$localTripId created=${body.created} messageId=${body.message?.id}",
        )
        return body
    }

    // Request body for the interview intro POST: the intro sent as JSON text content.
    private fun HttpRequestBuilder.setInterviewIntroBody(text: String, durationMs: Long?) {
        val payload = InterviewIntroRequest(text, durationMs)
        setBody(
            TextContent(
                json.encodeToString(InterviewIntroRequest.serializer(), payload),
                ContentType.Application.Json
            )
        )
    }

    /**
     * Both server timestamps are converted by the DTO's extension functions and handed to the
     * repository; every refresh and import path in this class calls this.
     */
    private suspend fun applyServerUpdatedAt(localTripId: Long, remote: ServerTripDto) {
        tripRepository.applyServerUpdatedAt(localTripId, remote.updatedAtMs())
        tripRepository.applyLastOpenedAt(localTripId, remote.lastOpenedAtMs())
    }

    /**
     * All graphic fields are passed as the server sent them, and the public id is derived from
     * graphic_url.
     */
    private suspend fun applyRemoteGraphic(localTripId: Long, remote: ServerTripDto) {
        tripDao.updateGraphicMeta(
            tripId = localTripId,
            graphicId = remote.graphic_id,
            graphicPublicId = graphicPublicIdFromUrl(remote.graphic_url),
            graphicName = remote.graphic_name,
            graphicDescription = remote.graphic_description
        )
    }

    // The hash covers the plan payload together with the trip's current addresses.
    private suspend fun planSyncHash(localTripId: Long, payloadJson: String): String {
        // Addresses go out in the upsert request but are not inside TripPayloadDto, so they are
        // hashed alongside it; an address-only edit then changes the hash, and the post is not
        // skipped.
        val addresses = tripRepository.getAddresses(localTripId)
        val addressesJson = json.encodeToString(
            ListSerializer(TripAddressDto.serializer()),
            addresses.map { it.toDto() }
        )
        // The hashed text is the payload JSON, a newline, "addresses=" and then the address list
        // JSON.
        return payloadSha256("$payloadJson\naddresses=$addressesJson")
    }

    private fun dateForUpsert(raw: String?): String? {
        // Dates go through TourDateFormats.normalizeIsoLocalDate before being sent, both in the
        // upsert requests and in the payload profile.
        return TourDateFormats.normalizeIsoLocalDate(raw)
    }

    private fun payloadSha256(payloadJson: String): String {
        // SHA-256 over the UTF-8 bytes, written as two lowercase hex digits per byte: 32 bytes
        // give a 64-character string, and a byte of -1 is written as "ff".
        val bytes = MessageDigest.getInstance("SHA-256").digest(payloadJson.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * A JSON reply without an error field decodes to the text "error" instead of failing.
     */
    @Serializable
    private data class ErrorBody(val error: String = "error")

    /**
     * A reply without a bans field decodes to an empty list.
     */
    @Serializable
    private data class TripBansResponse(
        val bans: List<TripBanRow> = emptyList()
    )

    /** Sends the trip's addresses to the server; they travel in the trip payload. */
    suspend fun uploadStopAddresses(localTripId: Long) = syncPayload(localTripId)

    /** Pulls the trip's plan, which carries its addresses, from the server. */
    suspend fun refreshAddressesFromServer(localTripId: Long): Boolean = pullPlanFromServer(localTripId, force = false)

    /** Pulls the trip's plan, which carries the stops' coordinates, from the server. */
    suspend fun refreshGeometryFromServer(localTripId: Long): Boolean = pullPlanFromServer(localTripId, force = false)

    /** Attaches a saved address to a stop and syncs the trip when that changed it. */
    suspend fun attachAddressToStop(localTripId: Long, stopId: Long, addressKey: Long) =
        mutatePlanAndSync(localTripId) { tripRepository.attachPlaceAddress(localTripId, stopId, addressKey) }
}
