package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripPayloadDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripUpsertRequest
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * Last synced payload hash per local trip id, written from suspend calls that may run
     * concurrently.
     */
    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()

    companion object

    /**
     * Returns the server id of the trip. A stored id is reused when the trip already has a client UUID,
     * and an id of another local trip with the same client UUID is linked; otherwise the trip is uploaded
     * and the server's answer is stored locally.
     */
    private suspend fun ensureServerTripIdLocked(localTripId: Long): Long {
        var trip = tripRepository.getTrip(localTripId)
            ?: throw IllegalStateException("Trip $localTripId not found")
        // A stored server id is trusted only together with a client UUID; without one the trip is
        // uploaded again.
        trip.serverTripId?.let { sid ->
            if (trip.clientUuid.isNotBlank()) {
                log.db("trip_ensure_cached", "localId=$localTripId serverId=$sid (no HTTP)")
                return sid
            }
        }
        // The UUID is saved before any upload, so a failed request retried later sends the same
        // clientUuid.
        val clientUuid = trip.clientUuid.ifBlank {
            val minted = UUID.randomUUID().toString()
            tripDao.updateClientUuid(localTripId, minted)
            trip = trip.copy(clientUuid = minted)
            minted
        }
        val existing = tripDao.getByClientUuid(clientUuid)
        // Another local row sharing this UUID takes its server id without HTTP; if that row has no
        // server id either, the upload below still runs.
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
        val snapshot = buildPayload(localTripId)
        val url = "${auth.apiRoot()}v1/trips"
        // A blank title is sent as "My tour".
        val title = trip.title.ifBlank { "My tour" }
        val body = TripUpsertRequest(
            clientUuid = clientUuid,
            title = title,
            description = trip.shortDescription,
            startDate = dateForUpsert(trip.startDate),
            endDate = dateForUpsert(trip.endDate),
            routeTransportNotes = trip.transportNotes.takeIf { it.isNotBlank() },
            routeTransportPlanKind = trip.transportPlanKind.takeIf { it.isNotBlank() },
            routeTransportMode = trip.transportMode.takeIf { it.isNotBlank() },
            routeMaxHoursOnRoad = trip.maxHoursOnRoad.takeIf { it.isNotBlank() },
            routePacePreset = trip.paceNote.takeIf { it.isNotBlank() },
            routeStartTime = trip.startTime.takeIf { it.isNotBlank() },
            routeEndTime = trip.endTime.takeIf { it.isNotBlank() },
            routeDatesNotes = trip.datesNotes.takeIf { it.isNotBlank() },
            participants = trip.notes,
            groupCount = trip.tourScope,
            places = snapshot.places.takeIf { it.isNotEmpty() },
            addresses = tripRepository.getAddresses(localTripId)
                .map { it.toDto() }
                .takeIf { it.isNotEmpty() },
            transportLegs = snapshot.transport_legs.takeIf { it.isNotEmpty() },
            revision = trip.serverRevision,
        )
        val resp = authorizedHttp.post(url) { setBody(body) }
        // Only 200 is accepted; any other status throws, and nothing below is written.
        val dto = if (resp.status == HttpStatusCode.OK) {
            resp.body<ServerTripDto>()
        } else {
            // If the error body can't be read, the message falls back to a localized string with
            // the status code. The third argument is true only for 5xx.
            val raw = runCatching { resp.body<ErrorBody>().error }
                .getOrElse { context.getString(R.string.api_trip_sync_failed, resp.status.value) }
            throw ApiException(
                resp.status.value,
                raw,
                resp.status.value >= 500,
            )
        }
        val sid = dto.id
        tripDao.updateServerTripId(localTripId, sid)
        tripDao.updateServerRevision(localTripId, dto.revision)
        // The trip was created by this upload, so the local role becomes "owner".
        tripDao.updateMembershipRole(localTripId, "owner")
        applyServerUpdatedAt(localTripId, dto)
        applyRemoteGraphic(localTripId, dto)
        // The local plan is replaced with the places, legs and addresses from the server reply.
        tripRepository.replacePlanSnapshotFromRemote(
            localTripId,
            dto.places,
            dto.transport_legs,
            dto.addresses,
        )
        // The hash is taken from the snapshot sent, not from the server reply.
        lastSyncedPayloadHash[localTripId] = planSyncHash(localTripId, json.encodeToString<TripPayloadDto>(snapshot))
        log.db("trip_sync_ok", "localId=$localTripId serverId=$sid")
        return sid
    }
}
