package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripDto
import com.lanvotia.anyaudioguide.data.remote.dto.ServerTripsResponse
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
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
	/**
	 * Serialises whole pulls, so deduping, lookups and linking of one run never interleave with
	 * another run's.
	 */
	private val syncMutex = Mutex()

	/**
	 * Create any local trips that exist on the server but not on this device.
	 */
	suspend fun pullMissingFromServer(
		limit: Int?,
		offset: Int,
	): TripListPull = syncMutex.withLock {
		// Runs before any lookup by server id, and again after the loop because linking and
		// imports add new server links.
		dedupeLocalServerLinksLocked()
		val path = buildString {
			append(auth.apiRoot())
			append("v1/trips")
			val q = mutableListOf<String>()
			// Limit and offset are added only when positive; limit=20, offset=40 gives
			// "v1/trips?limit=20&offset=40", offset=40 alone gives "v1/trips?offset=40".
			if (limit != null && limit > 0) q.add("limit=$limit")
			if (offset > 0) q.add("offset=$offset")
			if (q.isNotEmpty()) append('?').append(q.joinToString("&"))
		}
		val resp: HttpResponse = try {
			authorizedHttp.get(path)
		} catch (e: Exception) {
			log.warn(AppLogger.Area.NETWORK, "trip_list_fail", e.message ?: "error")
			return@withLock TripListPull(ok = false)
		}
		// Only 200 counts as success; any other status, including other 2xx codes, fails the pull.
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
		for (remote in listResponse.trips) {
			// A missing or blank role counts as "collaborator".
			val remoteRole = remote.role?.takeIf { it.isNotBlank() } ?: "collaborator"
			val existingByServer = tripDao.getByServerTripId(remote.id)
			// Logistics columns are refreshed only for rows already matched by server id, not for
			// rows just linked by uuid.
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
			// A trip created on this device carries its client uuid; linking it to the server id
			// stops an import from making a second copy.
			val uuid = remote.client_uuid?.takeIf { it.isNotBlank() }
			val byUuid = uuid?.let { tripDao.getByClientUuid(it) }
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
				importServerTrip(remote)
				imported++
			} catch (e: Throwable) {
				log.warn(AppLogger.Area.DB, "trip_import_fail", "serverId=${remote.id} ${e.message}")
			}
		}
		// The active trip may be missing from this page; fetch it directly when there is no local copy.
		val activeId = listResponse.active_trip_id
		// Ids of zero or below are treated as no active trip.
		if (activeId != null && activeId > 0) {
			val haveActive = tripDao.getByServerTripId(activeId)
			if (haveActive == null) {
				try {
					if (fetchAndImportTrip(activeId)) {
						imported++
					}
				} catch (e: Throwable) {
					log.warn(AppLogger.Area.NETWORK, "active_trip_import_fail", e.message ?: "error")
				}
			}
		}
		dedupeLocalServerLinksLocked()
		// A null or negative total falls back to the page size, so 12 returned trips give total
		// 12.
		val total = listResponse.total?.takeIf { it >= 0 } ?: listResponse.trips.size
		if (imported > 0) {
			log.db("trip_pull_missing", "imported=$imported returned=${listResponse.trips.size} total=$total")
		}
		// Called even when activeId is null.
		restoreActiveTripFromServer(activeId)
		TripListPull(
			ok = true,
			imported = imported,
			total = total,
			activeTripId = activeId,
		)
	}

	companion object
}
