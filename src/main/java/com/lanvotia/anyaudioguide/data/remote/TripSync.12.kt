package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.TourDraftDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripPayloadDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripUpsertRequest
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.HttpStatusCode
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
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
     * This map is held in memory only, so the first sync after process start always posts.
     */
    private val lastSyncedPayloadHash = ConcurrentHashMap<Long, String>()

    companion object

    /**
     * Posts the trip payload for [localTripId] to the server.
     *
     * When content-hash unchanged since last successful sync → skip (first attempt only).
     * On HTTP 409 → refresh the server revision and retry; fails after more than 3 retries.
     */
    private suspend fun syncPayloadLocked(localTripId: Long, interviewDraft: TourDraftDto) {
        // The payload and its hash are built once and stay fixed across conflict retries.
        val payload = buildPayload(localTripId, interviewDraft)
        val payloadJson = json.encodeToString(TripPayloadDto.serializer(), payload)
        val hash = planSyncHash(localTripId, payloadJson)
        var attempt = 0
        while (true) {
            // The trip is re-read on every iteration so retries send the current revision. The
            // function returns without posting if the trip is gone, has no server id yet, or has a
            // blank client UUID.
            val trip = tripRepository.getTrip(localTripId) ?: return
            val serverId = trip.serverTripId ?: return
            val clientUuid = trip.clientUuid.ifBlank { return }
            // The skip applies only before the first POST. After a 409 the same payload must be
            // re-sent with the refreshed revision, even though its hash matches.
            if (attempt == 0 && lastSyncedPayloadHash[localTripId] == hash) {
                log.db("trip_payload_sync_skip", "localId=$localTripId serverId=$serverId unchanged")
                return
            }
            // A blank title is replaced with a default.
            val title = trip.title.ifBlank { "My tour" }
            val shortDescription = trip.shortDescription
            // Blank optional strings are sent as null. shortDescription, notes and tourScope are
            // sent unchanged.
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
                expected_revision = trip.serverRevision,
            )
            val resp = authorizedHttp.post("${auth.apiRoot()}v1/trips") {
                setBody(body)
            }
            when (resp.status) {
                HttpStatusCode.OK -> {
                    // The hash is recorded before the response body is parsed. A failure while
                    // applying the server copy therefore does not cause the same payload to be
                    // re-posted.
                    lastSyncedPayloadHash[localTripId] = hash
                    // Failures while parsing or applying the server response are swallowed. The
                    // POST already succeeded, so the sync still counts as done.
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
                    attempt++
                    if (attempt > 3) {
                        throw IllegalStateException(
                            "trip payload sync conflict after $attempt attempts",
                        )
                    }
                    // The next iteration re-reads the trip, so expected_revision picks up the
                    // revision stored here.
                    refreshServerRevisionOnly(localTripId, serverId)
                    log.db("trip_payload_sync_conflict_retry", "localId=$localTripId serverId=$serverId attempt=$attempt")
                }
                else -> {
                    val msg = runCatching { resp.body<ErrorBody>().error }.getOrElse {
                        context.getString(R.string.api_trip_sync_failed, resp.status.value)
                    }
                    // The third argument is true for 5xx statuses, for example 503, and false for
                    // codes such as 400.
                    throw ApiException(resp.status.value, msg, resp.status.value >= 500)
                }
            }
        }
    }
}
