package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
    private val tripRepository: TripRepository,
    private val log: AppLogger,
) {
    /**
     * Merge a server trip into the local database: the row matched by server id or client UUID
     * is updated, otherwise a new local trip is created and its plan filled in.
     *
     * @return the local Room trip id.
     */
    suspend fun importServerTrip(remote: ServerTripDto): Long {
        // Server id is checked first, so an already linked trip only gets metadata refreshed; its
        // graphic and plan are left untouched here.
        val existing = tripDao.getByServerTripId(remote.id)
        if (existing != null) {
            val role = remote.role?.takeIf { it.isNotBlank() }
            if (role != null) tripDao.updateMembershipRole(existing.id, role)
            tripDao.updateServerRevision(existing.id, remote.revision)
            applyServerUpdatedAt(existing.id, remote)
            // A blank server role keeps the role already stored locally instead of overwriting it.
            applySharedFromRemote(existing.id, remote, role ?: existing.membershipRole)
            applyTourStartIntroFromRemote(existing.id, remote)
            applyShowStopAdvanceBarFromRemote(existing.id, remote)
            return existing.id
        }

        val clientUuid = remote.client_uuid?.takeIf { it.isNotBlank() }
        if (clientUuid != null) {
            // Matching by client UUID links a local row that has no server id match yet, so
            // re-importing does not create a duplicate trip.
            val orphan = tripDao.getByClientUuid(clientUuid)
            if (orphan != null) {
                tripDao.updateServerTripId(orphan.id, remote.id)
                tripDao.updateServerRevision(orphan.id, remote.revision)
                // Unlike the first branch, a blank role falls back to "collaborator" rather than
                // any stored value.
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

        val title = remote.title?.takeIf { it.isNotBlank() } ?: "My tour"
        val localId = tripRepository.createTrip(
            title = title,
            interests = remote.interests?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.interests_default_sightseeing),
            interestTags = emptyList(),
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
            false,
        ).toLong()

        // The server's client UUID is kept when present, so a later import of the same trip can
        // still be matched through getByClientUuid.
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
            remote
        } else {
            // A failed fetch becomes null, leaving the new trip without a plan rather than
            // aborting the import.
            runCatching { fetchTripDto(remote.id) }.getOrNull()
        }
        // The plan is replaced only when at least one list is non-empty, so an empty response
        // never clears the snapshot.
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
        // places is 0 when no plan was available, for example after a failed fetch.
        log.db("trip_imported", "localId=$localId serverId=${remote.id} title=$title places=${withPlan?.places?.size ?: 0}")
        return localId
    }

    companion object
}
