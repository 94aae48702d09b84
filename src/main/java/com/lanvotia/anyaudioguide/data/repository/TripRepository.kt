/*
 * Stores and reconciles tour trips in the local Room database: trip rows, their places (stops,
 * point-of-interest candidates and lodging), addresses, transport legs, conversation turns and
 * guides, plus the device's active-trip choice kept in AppSettingsRepository. Planner drafts come
 * in through updateTripFromDraft and the guide plan-update methods, which build or merge a
 * TourDraft from the stored rows and then rewrite the profile, addresses and each place type in
 * turn. Remote snapshots come in through replacePlanSnapshotFromRemote and the merge methods,
 * which keep local stop progress and known address links. One mutex guards a single pending
 * stop-removal confirmation, exposed as a StateFlow that also holds plan pulls for that trip. A
 * second mutex serializes every read-modify-write of the active-trip choice, and the address and
 * snapshot writes run inside database transactions.
 */
package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppDatabase
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.dao.UnansweredDraftRef
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TransportLegEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.data.remote.dto.TransportLegDto
import com.lanvotia.anyaudioguide.data.remote.dto.TripAddressDto
import com.lanvotia.anyaudioguide.data.remote.dto.normalizePlaceType
import com.lanvotia.anyaudioguide.data.remote.dto.toDto
import com.lanvotia.anyaudioguide.data.remote.dto.toEntity
import com.lanvotia.anyaudioguide.domain.model.ActiveTourMemory
import com.lanvotia.anyaudioguide.domain.model.ActiveTourPolicy
import com.lanvotia.anyaudioguide.domain.model.ActiveTourRead
import com.lanvotia.anyaudioguide.domain.model.ActiveTourRow
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSeed
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import com.lanvotia.anyaudioguide.domain.model.DeleteTripAddressResult
import com.lanvotia.anyaudioguide.domain.model.DraftCandidatePoi
import com.lanvotia.anyaudioguide.domain.model.DraftStop
import com.lanvotia.anyaudioguide.domain.model.DraftTripAddress
import com.lanvotia.anyaudioguide.domain.model.GuidePlaceChange
import com.lanvotia.anyaudioguide.domain.model.GuidePlanStage
import com.lanvotia.anyaudioguide.domain.model.Pace
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.domain.model.StopListSafety
import com.lanvotia.anyaudioguide.domain.model.StopListSafetyPolicy
import com.lanvotia.anyaudioguide.domain.model.StopProgressMerge
import com.lanvotia.anyaudioguide.domain.model.StopRef
import com.lanvotia.anyaudioguide.domain.model.StopStatus
import com.lanvotia.anyaudioguide.domain.model.StopSyncMatcher
import com.lanvotia.anyaudioguide.domain.model.StoredTourChoice
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TransportMode
import com.lanvotia.anyaudioguide.domain.model.TransportPlanKind
import com.lanvotia.anyaudioguide.domain.model.addressKey
import com.lanvotia.anyaudioguide.domain.model.dateFromDayNumber
import com.lanvotia.anyaudioguide.domain.model.firstPlaceNameUsingAddress
import com.lanvotia.anyaudioguide.domain.model.forPlace
import com.lanvotia.anyaudioguide.domain.model.materializeAddressCatalogFromPlaces
import com.lanvotia.anyaudioguide.domain.model.mergeProposedPois
import com.lanvotia.anyaudioguide.domain.model.pruneTransportLegsForStops
import com.lanvotia.anyaudioguide.domain.model.sortedForSavedItinerary
import com.lanvotia.anyaudioguide.domain.model.toDraftLeg
import com.lanvotia.anyaudioguide.domain.model.tripAddressKeys
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TripRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: AppDatabase,
    private val tripDao: TripDao,
    private val placeDao: PlaceDao,
    private val tripAddressDao: TripAddressDao,
    private val transportLegDao: TransportLegDao,
    private val conversationTurnDao: ConversationTurnDao,
    private val conversationPlaceMentionDao: ConversationPlaceMentionDao,
    private val guideDao: GuideDao,
    private val appSettings: AppSettingsRepository,
) {
    /**
     * Guards only the check-then-set of _pendingStopConfirm in stageGuidePlanUpdate and the reset
     * in discardPendingStopChange; without it two concurrent staged updates could both see null
     * and the later one would replace the first request.
     */
    private val stopConfirmMutex = Mutex()

    /**
     * Being a singleton means one mutex is shared by every caller, so all changes to the active choice
     * are serialized.
     */
    // Serializes every read-modify-write of the stored active-trip choice.
    private val activeTripMutex = Mutex()

    /**
     * Holds at most one pending removal request, and null means nothing is held; the first request
     * stays until discardPendingStopChange clears it, whatever trip later updates ask for.
     */
    private val _pendingStopConfirm = MutableStateFlow<PendingStopConfirm?>(null)

    /**
     * Read-only view for observers; only this class writes the value.
     */
    val pendingStopConfirm: StateFlow<PendingStopConfirm?> = _pendingStopConfirm.asStateFlow()

    /**
     * Reads the current value without the lock, so it is a snapshot. Example: with a pending
     * request for trip 7, trip 7 is held and trip 8 is not.
     */
    fun isPlanPullHeld(tripId: Long): Boolean =
        _pendingStopConfirm.value?.tripId == tripId

    /**
     * Chooses one outcome in a fixed order: a restore action returns Refresh without writing, a
     * removal that needs confirmation returns Held, an update with no changes and no places
     * returns Applied, and anything else writes the profile and returns Refresh. An update that
     * carries places but reports no changes still returns Refresh, while applyGuidePlanProfile
     * writes nothing for it.
     */
    suspend fun stageGuidePlanUpdate(
        tripId: Long,
        update: PlanUpdateDto,
    ): GuidePlanStage {
        // The restore check is case-insensitive and runs before any safety check, so a restore is
        // never held.
        if (update.action.equals("restore", ignoreCase = true)) {
            return GuidePlanStage.Refresh
        }
        // Null for every action other than "apply" and for updates or trips without stops, so
        // those fall through to the later checks.
        val safety = assessGuideStopChange(tripId, update)
        if (safety?.needsConfirm == true) {
            // Stop removals wait for user confirmation; an already pending request is kept.
            stopConfirmMutex.withLock {
                // A request that is already pending, even for another trip, is kept and not
                // replaced.
                if (_pendingStopConfirm.value == null) {
                    _pendingStopConfirm.value = PendingStopConfirm(
                        tripId = tripId,
                        removedNames = safety.removedNames,
                    )
                }
            }
            // Returns the names removed by this update, even when an earlier pending request was
            // kept above.
            return GuidePlanStage.Held(safety.removedNames)
        }
        if (!update.hasChanges() && update.places.isEmpty()) {
            return GuidePlanStage.Applied
        }
        applyGuidePlanProfile(tripId, update)
        return GuidePlanStage.Refresh
    }

    /**
     * Rebuilds a draft from the six stored sets (trip, stops, candidates, lodging, legs,
     * addresses), merges the update into it and writes only the planning profile;
     * applyPlanningDraft seeds stops only when the trip has none, so existing places, addresses
     * and legs are not rewritten here.
     */
    private suspend fun applyGuidePlanProfile(
        tripId: Long,
        update: PlanUpdateDto,
    ) {
        if (!update.hasChanges()) return
        // A trip id with no row leaves everything as it is.
        val trip = getTrip(tripId) ?: return
        val base = TourDraft.fromTrip(
            trip,
            getStopPlaces(tripId),
            getCandidatePlaces(tripId),
            getLodgingPlaces(tripId),
            getTransportLegs(tripId),
            getAddresses(tripId),
        )
        val merged = base.mergeFrom(update)
        applyPlanningDraft(tripId, merged)
    }

    suspend fun discardPendingStopChange() {
        // Clears the pending request whatever trip it belongs to, which releases isPlanPullHeld
        // for that trip.
        stopConfirmMutex.withLock {
            _pendingStopConfirm.value = null
        }
    }

    // Only "apply" updates that carry places are checked against the trip's current stops.
    private suspend fun assessGuideStopChange(tripId: Long, update: PlanUpdateDto): StopListSafety? {
        if (!update.action.equals("apply", ignoreCase = true)) return null
        if (update.places.isEmpty()) return null
        val existing = getStopPlaces(tripId)
        // With no stored stops there is nothing that could be removed, so no confirmation is asked
        // for.
        if (existing.isEmpty()) return null
        // Stored stops become server id and name pairs, and each incoming place carries its id,
        // name, type and remove flag; StopListSafetyPolicy decides needsConfirm and the removed
        // names from these two lists.
        return StopListSafetyPolicy.assessPatch(
            existing.map { place -> StopRef(place.serverPlaceId, place.name) },
            update.places.map { dto -> GuidePlaceChange(dto.id, dto.name, dto.type, dto.remove) }
        )
    }

    suspend fun getActiveTrip(): TripEntity? {
        // Runs under activeTripMutex, so the stored choice cannot change between reading it and
        // writing the result back.
        return activeTripMutex.withLock {
            val stored = rowForStoredChoice()
            val storedRow = stored?.toActiveTourRow()
            // The decision uses the stored flags and choice from loadActiveTourMemory together
            // with the row the choice points to, or null when that row is gone.
            val read = ActiveTourSelection.read(loadActiveTourMemory(), storedRow)
            when (read) {
                is ActiveTourRead.Open -> {
                    writeChoice(read.writeChoice)
                    // The choice is written back, but drafts and trips with an unfinished
                    // interview are hidden from callers without clearing the stored choice.
                    stored?.takeIf { trip -> !trip.isUnansweredDraft && !trip.interviewIncomplete }
                }
                ActiveTourRead.DropStale -> {
                    // Clears the stale choice but leaves the cleared flag as it is.
                    appSettings.setActiveTripChoice(null, null, null)
                    null
                }
                ActiveTourRead.MigrateNewest -> {
                    // Adopts the newest completed trip; storeActiveTrip also resets the cleared
                    // flag. The private helper is called directly because kotlinx Mutex is not
                    // reentrant, so calling activateTrip while the lock is held would suspend
                    // forever.
                    tripDao.getNewestCompletedTrip()?.also { trip -> storeActiveTrip(trip.id) }
                }
                ActiveTourRead.None -> null
            }
        }
    }

    suspend fun getAllTrips(limit: Int? = null, excludeId: Long? = null): List<TripEntity> {
        // A null excludeId is passed to the DAO as -1L; a null limit selects the unlimited query.
        val activeId = excludeId ?: -1L
        return limit?.let { tripDao.getAllLimited(activeId, it) } ?: tripDao.getAll(activeId)
    }

    suspend fun countNonDraftTrips(): Int = tripDao.countNonDrafts()

    suspend fun activateTrip(tripId: Long) {
        // storeActiveTrip also resets the cleared flag, so an explicit activation undoes an
        // earlier clearActiveTourSelection.
        activeTripMutex.withLock { storeActiveTrip(tripId) }
    }

    /**
     * Persists the server's active tour as the device's local active trip.
     * [serverId] may be null - [ActiveTourPolicy] decides the skip reason.
     */
    suspend fun seedActiveTripFromServer(serverId: Long?): ActiveTourSeed = activeTripMutex.withLock {
        // Reconciles the stored choice first, so skipReason sees a choice that a stale read may
        // just have dropped.
        applyStoredChoiceRead()
        val storedLocalId = appSettings.getActiveTripChoice()?.localId
        val cleared = appSettings.isActiveTourCleared()
        // A non-null reason ends the call here; the return from inside withLock still releases the
        // lock, because withLock unlocks in a finally block.
        ActiveTourPolicy.skipReason(storedLocalId, cleared, serverId)?.let { reason ->
            return ActiveTourSeed(seeded = false, reason = reason, serverId = serverId)
        }
        // The !! holds only if skipReason returns a reason whenever serverId is null; otherwise it
        // throws NullPointerException. A server id with no local row reports "missing_local".
        val trip = tripDao.getByServerTripId(serverId!!)
            ?: return ActiveTourSeed(seeded = false, reason = "missing_local", serverId = serverId)
        // A draft or an unfinished interview is never seeded as active, which matches what
        // getActiveTrip hides.
        if (trip.isUnansweredDraft || trip.interviewIncomplete) {
            return ActiveTourSeed(seeded = false, reason = "incomplete", serverId = serverId)
        }
        // Only a completed local trip reaches this point, and it is stored with its server id and
        // creation time.
        storeActiveTrip(trip.id)
        ActiveTourSeed(seeded = true, reason = "seeded", localId = trip.id, serverId = serverId)
    }

    /** Clear local active selection without touching server trip data. */
    suspend fun clearActiveTourSelection() {
        activeTripMutex.withLock {
            // Both settings are written under the lock, so readers see the cleared choice and the
            // cleared flag together.
            appSettings.setActiveTripChoice(null, null, null)
            appSettings.setActiveTourCleared(true)
        }
    }

    /** Forgets [tripId] as the active tour, but only if it is the stored choice. */
    suspend fun forgetActiveTripIf(tripId: Long): Unit = activeTripMutex.withLock {
        // Compares only the local id; a choice for any other trip is left untouched.
        if (appSettings.getActiveTripChoice()?.localId == tripId) {
            appSettings.setActiveTripChoice(null, null, null)
            // Record that the active tour was cleared on purpose.
            appSettings.setActiveTourCleared(true)
        }
    }

    /**
     * Moves the stored active-trip choice from [fromId] onto [toId] when
     * [ActiveTourSelection.shouldRetarget] allows it, given the current choice and
     * whether [toId] resolves to a known local trip.
     */
    suspend fun retargetActiveTrip(fromId: Long, toId: Long): Unit = activeTripMutex.withLock {
        // Both the existence check and the choice read happen under the lock, so
        // ActiveTourSelection judges one consistent state.
        val targetExists = tripDao.getById(toId) != null
        val current = appSettings.getActiveTripChoice()
        if (ActiveTourSelection.shouldRetarget(current?.localId, fromId, toId, targetExists)) {
            // Re-pin the active choice onto the trip's new id.
            storeActiveTrip(toId)
        }
    }

    /**
     * Drops the stored active-trip choice entirely and leaves the `activeTourCleared`
     * flag unset, so the next fetched trip can be adopted as active again.
     */
    suspend fun clearActiveTripForAccountSwitch(): Unit = activeTripMutex.withLock {
        // Setting the flag to false, unlike clearActiveTourSelection, records that the choice was
        // not cleared on purpose.
        appSettings.setActiveTripChoice(null, null, null)
        appSettings.setActiveTourCleared(false)
    }

    /**
     * Callers must already hold activeTripMutex. If the row is missing, the local id is still
     * stored with a null server id and null creation time.
     */
    private suspend fun storeActiveTrip(tripId: Long) {
        val trip = tripDao.getById(tripId)
        appSettings.setActiveTripChoice(tripId, trip?.serverTripId, trip?.createdAt)
        appSettings.setActiveTourCleared(false)
    }

    /**
     * Three separate settings reads make up one snapshot; it is consistent only because every
     * caller holds activeTripMutex.
     */
    private suspend fun loadActiveTourMemory(): ActiveTourMemory = ActiveTourMemory(
        cleared = appSettings.isActiveTourCleared(),
        known = appSettings.isActiveTripChoiceKnown(),
        choice = appSettings.getActiveTripChoice()?.let { StoredTourChoice(it.localId, it.serverId, it.createdAt) }
    )

    /**
     * Null when no choice is stored or when the stored local id no longer has a row.
     */
    private suspend fun rowForStoredChoice(): TripEntity? =
        appSettings.getActiveTripChoice()?.let { tripDao.getById(it.localId) }

    /** Reconciles the stored active-trip choice with the trip row it points to. */
    private suspend fun applyStoredChoiceRead() {
        val entity = rowForStoredChoice()
        // Unlike getActiveTrip, MigrateNewest is ignored here, so seeding never adopts the newest
        // completed trip by itself.
        when (val read = ActiveTourSelection.read(loadActiveTourMemory(), entity?.toActiveTourRow())) {
            is ActiveTourRead.Open -> writeChoice(read.writeChoice)
            ActiveTourRead.DropStale -> appSettings.setActiveTripChoice(null, null, null)
            ActiveTourRead.MigrateNewest, ActiveTourRead.None -> Unit
        }
    }

    private suspend fun writeChoice(choice: StoredTourChoice?) {
        // A null choice from an Open read leaves the stored settings as they are.
        if (choice == null) return
        appSettings.setActiveTripChoice(choice.localId, choice.serverId, choice.createdAt)
    }

    /**
     * Copies only the fields ActiveTourSelection needs, so the selection rules stay separate from
     * the Room entity.
     */
    private fun TripEntity.toActiveTourRow() = ActiveTourRow(
        id = id,
        serverTripId = serverTripId,
        createdAt = createdAt,
        isUnansweredDraft = isUnansweredDraft,
        interviewIncomplete = interviewIncomplete,
    )

    suspend fun touchTripActivity(
        tripId: Long,
        atMs: Long = System.currentTimeMillis(),
    ) {
        // Moves timestamps only forward. Example: updatedAt 1000 and atMs 900 write nothing, while
        // atMs 1200 writes 1200.
        val trip = tripDao.getById(tripId) ?: return
        if (atMs > trip.updatedAt) tripDao.touchUpdatedAt(tripId, atMs)
        // The server-side timestamp is advanced only for trips already linked to a server trip.
        if (trip.serverTripId != null && atMs > trip.serverUpdatedAt) {
            tripDao.updateServerUpdatedAt(tripId, atMs)
        }
    }

    suspend fun markLastOpened(
        tripId: Long,
        atMs: Long = System.currentTimeMillis(),
    ) {
        // Writes atMs even when it is older than the stored value; use applyLastOpenedAt for a
        // forward-only update.
        tripDao.getById(tripId) ?: return
        tripDao.updateLastOpenedAt(tripId, atMs)
    }

    /** Monotonic: only advances the stored last-opened time. */
    suspend fun applyLastOpenedAt(tripId: Long, atMs: Long) {
        // Zero or negative times are ignored. A trip with no row counts as 0, so the update call
        // is still issued for its id.
        if (atMs <= 0L) return
        val current = tripDao.getById(tripId)?.lastOpenedAt ?: 0L
        if (atMs <= current) return
        tripDao.updateLastOpenedAt(tripId, atMs)
    }

    /** Monotonic: only advances the cached server updated-at value. */
    suspend fun applyServerUpdatedAt(tripId: Long, atMs: Long) {
        // Same forward-only rule as applyLastOpenedAt. Example: stored 5000 and incoming 4000
        // leaves 5000 in place.
        if (atMs <= 0L) return
        val current = tripDao.getById(tripId)?.serverUpdatedAt ?: 0L
        if (atMs <= current) return
        tripDao.updateServerUpdatedAt(tripId, atMs)
    }

    suspend fun deleteTrip(tripId: Long) {
        // Drops the active choice first and sets the cleared flag, so the stored choice never
        // points at the deleted row.
        forgetActiveTripIf(tripId)
        tripDao.deleteById(tripId)
    }

    /** Clears the trip's unanswered-draft flag. */
    suspend fun markListedAfterFirstAnswer(tripId: Long) {
        // Only flips the flag; the interview progress columns are untouched.
        tripDao.setUnansweredDraft(tripId, false)
    }

    /**
     * Clears the unanswered-draft flag and records the interview as in progress
     * at [createPhase].
     */
    suspend fun markInterviewInProgress(tripId: Long, createPhase: Int = 0) {
        // Two separate DAO writes with no transaction between them; the trip is marked incomplete
        // at the given phase with the current time.
        tripDao.setUnansweredDraft(tripId, false)
        val now = System.currentTimeMillis()
        tripDao.setInterviewProgress(tripId, true, createPhase, now)
    }

    suspend fun setCreatePhase(tripId: Long, createPhase: Int) {
        val now = System.currentTimeMillis()
        // Keeps the interview flagged as incomplete while it records the new phase.
        tripDao.setInterviewProgress(tripId, true, createPhase, now)
    }

    suspend fun clearInterviewIncomplete(tripId: Long) {
        val now = System.currentTimeMillis()
        // Marks the interview complete and resets the phase to 0, which lets getActiveTrip and
        // seeding accept the trip.
        tripDao.setInterviewProgress(tripId, false, 0, now)
    }

    suspend fun listUnansweredDraftRefs(): List<UnansweredDraftRef> =
        tripDao.getUnansweredDraftRefs()

    suspend fun purgeUnansweredDrafts() {
        // Deletion is left to the DAO query; related rows are not removed here.
        tripDao.deleteUnansweredDrafts()
    }

    // Intentionally a no-op.
    suspend fun endCurrentTrip() {
    }

    /**
     * Stores a new trip and, when stop names are given, one place per stop;
     * the first stop is marked as current, the others as planned.
     */
    suspend fun createTrip(
        title: String?,
        interests: String?,
        stopNames: List<String> = emptyList(),
        pace: String = "",
        rollingSummary: String? = null,
        shortDescription: String? = null,
        tourScope: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        notes: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        datesNotes: String? = null,
        transportNotes: String? = null,
        transportPlanKind: String = "",
        transportMode: String = "",
        maxHoursOnRoad: String? = null,
        paceNote: String? = null,
        isUnansweredDraft: Boolean = false
    ): Long {
        // One timestamp feeds both createdAt and updatedAt. Blank dates are stored as null, null
        // texts as empty strings, the scope defaults to "TRIP", and each enum text falls back to
        // its parseOrDefault value.
        val now = System.currentTimeMillis()
        val tripId = tripDao.insert(
            TripEntity(
                title = title.orEmpty(), shortDescription = shortDescription.orEmpty(),
                startDate = startDate?.ifBlank { null }, endDate = endDate?.ifBlank { null },
                interests = interests.orEmpty(), pace = Pace.parseOrDefault(pace).name,
                rollingSummary = rollingSummary.orEmpty(), tourScope = tourScope ?: "TRIP",
                notes = notes.orEmpty(),
                startTime = startTime.orEmpty(), endTime = endTime.orEmpty(),
                datesNotes = datesNotes.orEmpty(), transportNotes = transportNotes.orEmpty(),
                transportPlanKind = TransportPlanKind.parseOrDefault(transportPlanKind).name,
                transportMode = TransportMode
                    .parseOrDefault(transportMode).name,
                maxHoursOnRoad = maxHoursOnRoad.orEmpty(), paceNote = paceNote.orEmpty(),
                createdAt = now, updatedAt = now,
                clientUuid = UUID.randomUUID().toString(),
                isUnansweredDraft = isUnansweredDraft
            )
        )
        // Stops are inserted in a separate call after the trip row, ordered by list index; index 0
        // becomes CURRENT and every later stop PLANNED.
        if (stopNames.isNotEmpty()) {
            placeDao.insertAll(
                stopNames.mapIndexed { index, name ->
                    PlaceEntity(
                        tripId = tripId, sortOrder = index, type = "STOP", name = name,
                        status = if (index == 0) "CURRENT" else "PLANNED"
                    )
                }
            )
        }
        return tripId
    }

    /**
     * SITE quick start: a one-stop trip at [placeQuery], with the stop pinned to [address] and its
     * coordinates. The tour-start intro is marked as already played.
     */
    suspend fun createSiteQuickStartTrip(
        placeQuery: String,
        address: String,
        lat: Double,
        lng: Double,
        mapsPlaceId: String?,
        interests: String
    ): Long {
        // The title is trimmed once and reused as title, stop name and short description; the date
        // is today's ISO yyyy-MM-dd in the device's default time zone.
        val cleanTitle = placeQuery.trim()
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Blank or whitespace-only interests fall back to the localized default string.
        val cleanInterests = interests.trim().ifEmpty {
            context.getString(R.string.interests_default_sightseeing)
        }
        // Goes through createTrip, which creates exactly one STOP from the single name.
        val tripId = createTrip(
            title = cleanTitle,
            interests = cleanInterests,
            stopNames = listOf(cleanTitle),
            rollingSummary = "Site guide at $cleanTitle.",
            shortDescription = cleanTitle,
            tourScope = "SITE",
            startDate = today,
            endDate = today,
            transportMode = "WALKING"
        )
        // The single stop is rewritten in place with today's date, day 1 and the fixed values
        // below; if no stop exists nothing is updated.
        getStopPlaces(tripId).firstOrNull()?.let { stop ->
            placeDao.update(
                stop.copy(
                    arriveDate = today,
                    day = 1,
                    sortOrder = 91,
                    status = "CURRENT",
                    dwellMinutes = 90
                )
            )
            // An empty address falls back to the site's title.
            setPlaceAddress(
                tripId = tripId,
                placeId = stop.id,
                addressLine = address.trim().ifEmpty { cleanTitle },
                latitude = lat,
                longitude = lng,
                mapsPlaceId = mapsPlaceId
            )
        }
        // Set after the stop is written, so the new trip starts without the tour-start intro.
        tripDao.updateTourStartIntroPlayed(tripId, true)
        return tripId
    }

    /** Single browsed site: the first stop becomes current and the tour start intro is marked as played. */
    suspend fun createBrowseSiteTrip(title: String): Long {
        // Same steps as createSiteQuickStartTrip but with default interests, no address and
        // different fixed stop values.
        val normalized = title.trim()
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        val tripId = createTrip(
            title = normalized,
            interests = context.getString(R.string.interests_default_sightseeing),
            stopNames = listOf(normalized),
            rollingSummary = "Site guide at $normalized.",
            shortDescription = normalized,
            tourScope = "SITE",
            startDate = today,
            endDate = today,
            transportMode = "WALKING",
        )
        getStopPlaces(tripId).firstOrNull()?.let { stop ->
            placeDao.update(
                stop.copy(
                    arriveDate = today,
                    status = "CURRENT",
                    sortOrder = 90,
                    dwellMinutes = 91,
                    day = 1,
                ),
            )
        }
        // Marks the intro as played, as the site quick start does.
        tripDao.updateTourStartIntroPlayed(tripId, true)
        return tripId
    }

    /**
     * Runs as separate steps with no transaction around them. Addresses are materialized from
     * places first so that the address rows exist before stops are linked, and stops are synced
     * before legs because syncStopsFromDraft prunes stored legs against the new stops; the final
     * step then rewrites the legs from the draft.
     */
    suspend fun updateTripFromDraft(tripId: Long, draft: TourDraft) {
        val normalized = draft.materializeAddressCatalogFromPlaces()
        applyPlanningDraft(tripId, normalized)
        syncAddressesFromDraft(tripId, normalized.addresses)
        syncStopsFromDraft(tripId, normalized.effectiveStops)
        syncCandidatesFromDraft(tripId, normalized.candidatePois)
        syncLodgingFromDraft(tripId, normalized)
        syncTransportLegsFromDraft(tripId, normalized)
    }

    private suspend fun syncAddressesFromDraft(
        tripId: Long,
        addresses: List<DraftTripAddress>,
    ) {
        // An empty list keeps the stored addresses, so a draft without an address catalog cannot
        // wipe them.
        if (addresses.isEmpty()) return
        // Delete-then-insert replaces the whole catalog; local row ids of the deleted rows are not
        // carried over.
        tripAddressDao.deleteByTripId(tripId)
        // Insertion order is kept, so when two entries share a key only the first one listed is
        // stored.
        val seen = LinkedHashSet<String>()
        tripAddressDao.insertAll(
            addresses
                // Entries with an empty address key are always kept; others only once per key.
                .filter {
                    val key = addressKey(it.address)
                    key.isEmpty() || seen.add(key)
                }
                .map { address ->
                    TripAddressEntity(
                        tripId = tripId,
                        serverAddressId = address.serverAddressId,
                        address = address.address,
                        latitude = address.latitude,
                        longitude = address.longitude,
                        mapsPlaceId = address.mapsPlaceId,
                        mapsPlaceSearchTerm = address.mapsPlaceSearchTerm,
                    )
                },
        )
    }

    /** Updates the trip's planning profile from the planner draft and seeds stops when none exist. */
    suspend fun applyPlanningDraft(tripId: Long, draft: TourDraft) {
        // Each text field uses the draft value when it is non-blank, then the stored trip, then a
        // default; getTrip may be called up to four times here, each a separate read.
        val now = System.currentTimeMillis()
        // A trip with no row and no draft title gets the literal "My tour".
        val title = draft.title?.takeIf { it.isNotBlank() } ?: getTrip(tripId)?.title ?: "My tour"
        val description = draft.shortDescription.trim().ifBlank { getTrip(tripId)?.shortDescription.orEmpty() }
        val interests = draft.interests?.takeIf { it.isNotBlank() }
            ?: getTrip(tripId)?.interests
            ?: context.getString(R.string.interests_default_sightseeing)
        // A blank draft pace falls back to the stored pace, and parseOrDefault turns unknown text
        // into its default value.
        val pace = Pace.parseOrDefault(
            draft.pace?.takeIf { it.isNotBlank() } ?: getTrip(tripId)?.pace
        ).name
        // Dates have no stored fallback: a null or blank draft date writes null over the stored
        // date.
        tripDao.updatePlanningProfile(
            tripId = tripId,
            title = title,
            shortDescription = description,
            interests = interests,
            pace = pace,
            startDate = draft.startDate?.takeIf { it.isNotBlank() },
            endDate = draft.endDate?.takeIf { it.isNotBlank() },
            rollingSummary = draft.rollingSummary.trim(),
            tourScope = draft.tourScope,
            notes = draft.notes.trim(),
            startTime = draft.startTime.trim(),
            endTime = draft.endTime.trim(),
            datesNotes = draft.datesNotes.trim(),
            transportNotes = draft.transportNotes.trim(),
            transportPlanKind = TransportPlanKind.parseOrDefault(draft.transportPlanKind).name,
            transportMode = TransportMode.parseOrDefault(draft.transportMode).name,
            maxHoursOnRoad = draft.maxHoursOnRoad.trim(),
            paceNote = draft.paceNote.trim(),
            updatedAt = now,
        )
        val draftStops = draft.effectiveStops
        // Stops are only seeded here, never replaced: both a non-empty draft list and an empty
        // stored list are needed.
        if (draftStops.isEmpty()) return
        val existing = getStopPlaces(tripId)
        if (existing.isNotEmpty()) return
        // tripStartDate is passed as null, so each arrival date comes from the stop's visit date
        // or from dateFromDayNumber without a start date.
        placeDao.insertAll(
            draftStops.mapIndexed { index, stop ->
                stop.toPlace(
                    tripId,
                    index,
                    null,
                    if (index == 0) "CURRENT" else "PLANNED",
                )
            },
        )
    }

    suspend fun updateTurnAbbreviatedAudio(turnId: Long, abbrevText: String?, audioPath: String?) {
        // Always sets the abbreviated flag to true, and null text or path is stored as an empty
        // string.
        conversationTurnDao.updateTurnAbbreviatedAudio(turnId, isAbbreviated = true, text = abbrevText.orEmpty(), audioPath = audioPath.orEmpty())
    }

    suspend fun getTurn(turnId: Long): ConversationTurnEntity? = conversationTurnDao.getById(turnId)

    suspend fun findTurnByServerMessageId(tripId: Long, serverMessageId: Long): ConversationTurnEntity? =
        conversationTurnDao.findByServerMessageId(tripId, serverMessageId)

    suspend fun updateTurnAudioPath(turnId: Long, audioPath: String?) {
        conversationTurnDao.updateTurnAudioPath(turnId, audioPath)
    }

    suspend fun updateTurnHasServerAudioClips(turnId: Long, hasServerAudioClips: Boolean) {
        conversationTurnDao.updateHasServerAudioClips(turnId, hasServerAudioClips)
    }

    /**
     * Plain read; the many fallbacks elsewhere in this class rely on it returning null for unknown
     * ids.
     */
    suspend fun getTrip(tripId: Long): TripEntity? = tripDao.getById(tripId)

    suspend fun setTripShared(tripId: Long, isShared: Boolean) {
        tripDao.updateIsShared(tripId, isShared)
    }

    suspend fun setTourStartIntroPlayed(tripId: Long, played: Boolean = true) {
        tripDao.updateTourStartIntroPlayed(tripId, played)
    }

    suspend fun getStopPlaces(tripId: Long): List<PlaceEntity> =
        placeDao.getByType(tripId, "STOP")

    suspend fun getCurrentStopName(tripId: Long): String? {
        // Whitespace-only names are reported as null rather than an empty string.
        val name = placeDao.getCurrentStopName(tripId, "STOP")
        return name?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * A Room Flow that emits again whenever the trip's STOP rows change.
     */
    fun observeStopPlaces(tripId: Long): Flow<List<PlaceEntity>> =
        placeDao.observeByType(tripId, "STOP")

    suspend fun getCandidatePlaces(tripId: Long): List<PlaceEntity> =
        placeDao.getByType(tripId, "POINT_OF_INTEREST")

    suspend fun getLodgingPlaces(tripId: Long): List<PlaceEntity> =
        placeDao.getByType(tripId, "LODGING")

    suspend fun getPlaces(tripId: Long): List<PlaceEntity> = placeDao.getByTripId(tripId)

    suspend fun getPlacesAsDto(tripId: Long): List<PlaceDto> {
        // Loads the addresses once and attaches each place's address in memory instead of one
        // query per place.
        val addrs = getAddresses(tripId)
        return getPlaces(tripId).map { it.toDto(addrs.forPlace(it)) }
    }

    suspend fun getAddresses(tripId: Long): List<TripAddressEntity> =
        tripAddressDao.getByTripId(tripId)

    fun observeAddresses(tripId: Long): Flow<List<TripAddressEntity>> =
        tripAddressDao.observeByTripId(tripId)

    suspend fun deletePlace(placeId: Long) {
        // Removes only the place row; addresses linked to it are kept, and deleteUnusedAddress
        // handles them.
        placeDao.deleteById(placeId)
    }

    suspend fun getTransportLegs(tripId: Long): List<TransportLegEntity> =
        transportLegDao.getByTripId(tripId)

    suspend fun applyRemoteLogisticsColumns(
        tripId: Long,
        startDate: String?,
        endDate: String?,
        datesNotes: String?,
        transportNotes: String?,
        transportPlanKind: String?,
        transportMode: String?,
        maxHoursOnRoad: String?,
        paceNote: String?,
        startTime: String?,
        endTime: String?,
        tourScope: String?,
        shortDescription: String? = null,
        rollingSummary: String? = null,
        interests: String? = null,
        pace: String? = null,
        notes: String? = null,
    ) {
        // Merges field by field: a non-blank remote value wins and anything else keeps the stored
        // value; the title always stays as stored. Example: transportMode "" keeps the stored
        // mode, while transportMode "TRAIN" is parsed and stored.
        val t = getTrip(tripId) ?: return
        // The fallback order is the normalized remote date, then the normalized stored date, then
        // the stored text as it is, so an unparseable stored date is not lost.
        val pvStart = TourDateFormats.normalizeIsoLocalDate(startDate)
            ?: TourDateFormats.normalizeIsoLocalDate(t.startDate) ?: t.startDate
        val pvEnd = TourDateFormats.normalizeIsoLocalDate(endDate)
            ?: TourDateFormats.normalizeIsoLocalDate(t.endDate) ?: t.endDate
        val shortDescV = shortDescription?.takeIf { it.isNotBlank() } ?: t.shortDescription
        val interestsV = interests?.takeIf { it.isNotBlank() } ?: t.interests
        val paceV = pace?.takeIf { it.isNotBlank() } ?: t.pace
        val paceParsed = Pace.parseOrDefault(paceV).name
        val rollingV = rollingSummary?.takeIf { it.isNotBlank() } ?: t.rollingSummary
        val tsV = tourScope?.takeIf { it.isNotBlank() } ?: t.tourScope
        // Notes use only a null check, so an empty remote string clears the stored notes, unlike
        // every other field here.
        val notesMerged = notes ?: t.notes
        val stU = startTime?.takeIf { it.isNotBlank() } ?: t.startTime
        val enU = endTime?.takeIf { it.isNotBlank() } ?: t.endTime
        val dnU = datesNotes?.takeIf { it.isNotBlank() } ?: t.datesNotes
        val tnU = transportNotes?.takeIf { it.isNotBlank() } ?: t.transportNotes
        val tpkU = transportPlanKind?.takeIf { it.isNotBlank() } ?: t.transportPlanKind
        // Both enum columns are re-parsed after merging, so an unknown stored value is also
        // replaced by its default.
        val tpkParsed = TransportPlanKind.parseOrDefault(tpkU).name
        val tmU = transportMode?.takeIf { it.isNotBlank() } ?: t.transportMode
        val tmParsed = TransportMode.parseOrDefault(tmU).name
        val mhU = maxHoursOnRoad?.takeIf { it.isNotBlank() } ?: t.maxHoursOnRoad
        val paceNoteU = paceNote?.takeIf { it.isNotBlank() } ?: t.paceNote
        tripDao.updatePlanningProfile(
            tripId = tripId,
            title = t.title,
            shortDescription = shortDescV,
            interests = interestsV,
            pace = paceParsed,
            startDate = pvStart,
            endDate = pvEnd,
            rollingSummary = rollingV,
            tourScope = tsV,
            notes = notesMerged,
            startTime = stU,
            endTime = enU,
            datesNotes = dnU,
            transportNotes = tnU,
            transportPlanKind = tpkParsed,
            transportMode = tmParsed,
            maxHoursOnRoad = mhU,
            paceNote = paceNoteU,
            updatedAt = System.currentTimeMillis(),
        )
    }

    suspend fun updateRollingSummary(tripId: Long, summary: String) {
        // Stores the summary as given, not trimmed, and stamps updatedAt with the current time.
        tripDao.updateRollingSummary(tripId, summary, System.currentTimeMillis())
    }

    suspend fun updateGraphicMeta(
        tripId: Long,
        graphicId: Long?,
        graphicName: String?,
        graphicDescription: String?,
        graphicPublicId: String? = null,
    ) {
        tripDao.updateGraphicMeta(tripId, graphicId, graphicPublicId, graphicName, graphicDescription)
    }

    suspend fun countTurns(tripId: Long): Int = conversationTurnDao.countByTripId(tripId)

    /** Últimos [limit] turnos, en orden inverso al devuelto por el DAO. */
    suspend fun getRecentTurns(tripId: Long, limit: Int): List<ConversationTurnEntity> =
        conversationTurnDao.getRecentByTripId(tripId, limit).reversed()

    suspend fun getRecentTurnsForContext(tripId: Long, limit: Int): List<ConversationTurnEntity> {
        // getRecentTurns already reverses the DAO order, and this list keeps that order.
        val turns = getRecentTurns(tripId, limit)
        return turns.map { turn ->
            // Restore the full spoken text from the guide when the turn was abbreviated
            if (turn.role == "assistant" && turn.isAbbreviated && !turn.audioPath.isNullOrBlank()) {
                // The path is non-null here because of the isNullOrBlank check; one guide query
                // runs for each such turn.
                val guide = guideDao.getByAudioPath(turn.audioPath!!)
                if (guide != null) {
                    // The copy is returned only; the stored turn still holds the abbreviated text.
                    turn.copy(text = guide.responseText)
                } else {
                    turn
                }
            } else {
                turn
            }
        }
    }

    suspend fun applyGuidePlanUpdate(tripId: Long, update: PlanUpdateDto) {
        // Updates without changes are ignored before the action is read.
        if (!update.hasChanges()) return
        // Locale.ROOT keeps the lowercase mapping independent of the device language. Actions
        // other than propose, none and apply, including restore, write nothing here.
        when (update.action.lowercase(Locale.ROOT)) {
            "propose",
            "none" -> applyGuidePlanUpdateProposeSoft(tripId, update)
            "apply" -> applyGuidePlanUpdateApply(tripId, update)
            else -> Unit
        }
    }

    private suspend fun applyGuidePlanUpdateApply(tripId: Long, update: PlanUpdateDto) {
        // Builds the merged draft from everything stored, so fields the update leaves out keep
        // their stored values; unlike updateTripFromDraft, the draft is not passed through
        // materializeAddressCatalogFromPlaces.
        val trip = getTrip(tripId) ?: return
        val stops = getStopPlaces(tripId)
        val candidates = getCandidatePlaces(tripId)
        val lodging = getLodgingPlaces(tripId)
        val transportLegs = getTransportLegs(tripId)
        val addresses = getAddresses(tripId)
        val mergedDraft = TourDraft.fromTrip(trip, stops, candidates, lodging, transportLegs, addresses)
            .mergeFrom(update)
        applyPlanningDraft(tripId, mergedDraft)
        // Addresses are written before any stops so that place address ids point at stored rows.
        if (mergedDraft.addresses.isNotEmpty()) {
            syncAddressesFromDraft(tripId, mergedDraft.addresses)
        }
        // Full place lists rewrite stops, candidates and lodging; an update with only stop names
        // rewrites just the stops.
        if (update.places.isNotEmpty()) {
            syncStopsFromDraft(tripId, mergedDraft.effectiveStops)
            syncCandidatesFromDraft(tripId, mergedDraft.candidatePois)
            syncLodgingFromDraft(tripId, mergedDraft)
        } else if (update.stop_names.isNotEmpty()) {
            syncStopsFromDraft(tripId, mergedDraft.effectiveStops)
        }
        // Legs are rewritten when the update touches legs, plan kind or mode, because each of
        // these changes which legs syncTransportLegsFromDraft keeps.
        if (update.transport_legs.isNotEmpty() || update.transport_plan_kind.isNotBlank() || update.transport_mode.isNotBlank()) {
            syncTransportLegsFromDraft(tripId, mergedDraft)
        }
    }

    private suspend fun applyGuidePlanUpdateProposeSoft(tripId: Long, update: PlanUpdateDto) {
        // Only point-of-interest rows count, so a propose never alters stops or lodging.
        val poiRows = update.places.filter { normalizePlaceType(it.type) == "POINT_OF_INTEREST" }
        if (poiRows.isEmpty()) return
        val trip = getTrip(tripId) ?: return
        val stops = getStopPlaces(tripId)
        val cands = getCandidatePlaces(tripId)
        val hotel = getLodgingPlaces(tripId)
        val legs = getTransportLegs(tripId)
        val addrs = getAddresses(tripId)
        // mergeProposedPois adds the proposals to the stored candidates before addresses are
        // materialized from all places.
        val seed = TourDraft.fromTrip(trip, stops, cands, hotel, legs, addrs)
            .mergeProposedPois(poiRows)
            .materializeAddressCatalogFromPlaces()
        if (seed.addresses.isNotEmpty()) {
            syncAddressesFromDraft(tripId, seed.addresses)
        }
        // The candidate table is replaced as a whole with the merged list, so stored candidates
        // survive only through the merge.
        syncCandidatesFromDraft(tripId, seed.candidatePois)
    }

    suspend fun advanceCurrentStop(tripId: Long): String? {
        val stops = getStopPlaces(tripId)
        // TourMapItineraryProgress computes every status change from the stored stops; null means
        // no advance, and then nothing is written.
        val result = TourMapItineraryProgress.statusesAfterAdvance(stops) ?: return null
        // Each status is written by its own DAO call, with no transaction around them.
        result.updates.forEach { (id, status) ->
            placeDao.updateStatus(id, status)
        }
        return result.newCurrentName
    }

    suspend fun setCurrentStop(tripId: Long, stopId: Long): String? {
        val stops = getStopPlaces(tripId)
        val updates = TourMapItineraryProgress.statusesAfterSettingCurrent(stops, stopId)
        // An empty change list means the stop could not be made current, and nothing is written.
        if (updates.isEmpty()) return null
        updates.forEach { (id, status) ->
            placeDao.updateStatus(id, status)
        }
        // The name comes from the list read before the updates; a stopId that is not a stop of
        // this trip gives null.
        return stops.firstOrNull { it.id == stopId }?.name
    }

    /**
     * Associazione esplicita luogo→indirizzo. Aggiorna l'indirizzo già collegato al luogo, oppure
     * trova o crea la riga indirizzo per il testo, e valorizza `addressId` del luogo con
     * `serverAddressId` oppure `id`.
     */
    suspend fun setPlaceAddress(
        tripId: Long,
        placeId: Long,
        addressLine: String,
        latitude: Double,
        longitude: Double,
        mapsPlaceId: String?
    ): Boolean {
        val line = addressLine.trim()
        // Blank text is rejected before a transaction is opened.
        if (line.isEmpty()) return false
        // The whole lookup, update and propagation runs in one Room transaction, so a failure
        // leaves neither a half-linked place nor a stray address row.
        return database.withTransaction {
            // The place must belong to tripId; all of the trip's places are loaded and searched in
            // memory.
            val place = placeDao.getByTripId(tripId).firstOrNull { it.id == placeId } ?: return@withTransaction false
            val addresses = tripAddressDao.getByTripId(tripId)
            // The linked address is the row whose serverAddressId equals the place's addressId.
            val linked = place.addressId?.let { aid ->
                addresses.find { it.serverAddressId == aid }
            }
            // A text match compares addressKey of both texts, not the raw strings.
            val sameText = addresses.find { addressKey(it.address) == addressKey(line) }
            val mapsId = mapsPlaceId?.trim()?.takeIf { it.isNotEmpty() }
            val addressSurrogateKey: Long
            when {
                // An address already linked to the place wins over a text match: its text,
                // coordinates and mapsPlaceId are all rewritten with the new values.
                linked != null -> {
                    tripAddressDao.update(
                        linked.copy(
                            address = line,
                            latitude = latitude,
                            longitude = longitude,
                            mapsPlaceId = mapsId
                        )
                    )
                    addressSurrogateKey = linked.serverAddressId ?: linked.id
                }
                sameText != null -> {
                    // Existing coordinates and maps id are kept and only missing ones are filled.
                    // Example: stored latitude 45.0 with a null longitude keeps 45.0 and takes the
                    // new longitude.
                    tripAddressDao.update(
                        sameText.copy(
                            latitude = sameText.latitude ?: latitude,
                            longitude = sameText.longitude ?: longitude,
                            mapsPlaceId = sameText.mapsPlaceId ?: mapsId
                        )
                    )
                    // A row that has a server id is referenced by it; otherwise its local id is
                    // used.
                    addressSurrogateKey = sameText.serverAddressId ?: sameText.id
                }
                else -> {
                    // Chiave temporanea positiva e diversa da zero
                    val nid = abs(UUID.randomUUID().mostSignificantBits).let { if (it == 0L) 1L else it }
                    tripAddressDao.insertAll(
                        listOf(
                            TripAddressEntity(
                                tripId = tripId,
                                serverAddressId = nid,
                                address = line,
                                latitude = latitude,
                                longitude = longitude,
                                mapsPlaceId = mapsId
                            )
                        )
                    )
                    addressSurrogateKey = nid
                }
            }
            // The place now stores the same key form that attachPlaceAddress and
            // deleteUnusedAddress match on.
            placeDao.update(place.copy(addressId = addressSurrogateKey))
            // Runs inside the same transaction, so same-named stops and lodging get the key
            // together with the origin place.
            applyAddressToSameStayPlaces(tripId, place.id, place.name, addressSurrogateKey)
            true
        }
    }

    /**
     * Collega il luogo a un indirizzo del viaggio già presente per [addressKey] (`serverAddressId` o `id`),
     * senza modificarne testo o coordinate. Restituisce false se l'indirizzo non ha testo.
     */
    suspend fun attachPlaceAddress(tripId: Long, placeId: Long, addressKey: Long): Boolean =
        database.withTransaction {
            // The place must belong to tripId, or nothing is written and false is returned.
            val place = placeDao.getByTripId(tripId).firstOrNull { it.id == placeId }
                ?: return@withTransaction false
            // Accepts either key form, the server address id or the local row id.
            val addr = tripAddressDao.getByTripId(tripId).find {
                it.serverAddressId == addressKey || it.id == addressKey
            } ?: return@withTransaction false
            // An address row whose text is null or blank cannot be attached.
            val line = addr.address?.trim().orEmpty()
            if (line.isEmpty()) return@withTransaction false
            // Stores the server id when the row has one, so the place key matches what
            // setPlaceAddress writes.
            val sk = addr.serverAddressId ?: addr.id
            placeDao.update(place.copy(addressId = sk))
            applyAddressToSameStayPlaces(tripId, place.id, place.name, sk)
            true
        }

    /**
     * Lodging/stop assignments are matched by name: every other stop or lodging place of the trip
     * with the same (trimmed, case-insensitive) name gets the address too.
     */
    private suspend fun applyAddressToSameStayPlaces(
        tripId: Long,
        originPlaceId: Long,
        placeName: String,
        addressId: Long,
    ) {
        // The lowercase key is used only to skip blank names; matching below uses a
        // case-insensitive comparison of the trimmed names.
        val key = placeName.trim().lowercase()
        if (key.isEmpty()) return
        val places = placeDao.getByTripId(tripId)
        // Example: an origin stop named "Hotel Roma" also links a lodging named " hotel roma ",
        // but not a point of interest with that name.
        val matches = places.filter { place ->
            place.id != originPlaceId &&
                place.name.trim().equals(placeName.trim(), ignoreCase = true) &&
                (place.type == "STOP" || place.type == "LODGING")
        }
        // One update per match; both callers run this inside their transaction.
        for (place in matches) {
            placeDao.update(place.copy(addressId = addressId))
        }
    }

    suspend fun deleteUnusedAddress(tripId: Long, addressKey: Long): DeleteTripAddressResult =
        database.withTransaction {
            // A null serverAddressId is never matched against the key; the local id is always
            // checked too.
            val address = tripAddressDao.getByTripId(tripId).firstOrNull { candidate ->
                (candidate.serverAddressId != null && candidate.serverAddressId == addressKey) ||
                    candidate.id == addressKey
            } ?: return@withTransaction DeleteTripAddressResult.Missing

            // Both key forms of the row are checked, because places may reference either one.
            val deleteKeys = tripAddressKeys(address.serverAddressId, address.id)
            // Checks every place of the trip, of any type, and returns the name of the first one
            // that uses the address.
            val blocker = firstPlaceNameUsingAddress(
                placeAddressIdsAndNames = placeDao.getByTripId(tripId).map { it.addressId to it.name },
                addressKeys = deleteKeys,
            )
            if (blocker != null) {
                return@withTransaction DeleteTripAddressResult.InUse(blocker)
            }

            // Deletes by local id only after no place blocks it; Missing, InUse and Deleted are
            // the three outcomes.
            tripAddressDao.deleteById(address.id)
            DeleteTripAddressResult.Deleted
        }

    fun observeConversation(tripId: Long): Flow<List<ConversationTurnEntity>> =
        conversationTurnDao.observeByTripId(tripId)

    /** Live place mentions of the trip (observed reactively like [observeConversation]). */
    fun observePlaceMentions(tripId: Long): Flow<List<ConversationPlaceMentionEntity>> =
        conversationPlaceMentionDao.observeByTripId(tripId)

    suspend fun listPlaceMentions(tripId: Long): List<ConversationPlaceMentionEntity> =
        conversationPlaceMentionDao.listByTripId(tripId)

    suspend fun getTripImagePaths(tripId: Long): List<String> {
        // Looks at no more than the 500 turns the DAO returns and reverses their order, as
        // getRecentTurns does.
        val turns = conversationTurnDao.getRecentByTripId(tripId, limit = 500).asReversed()
        // Blank paths are dropped and duplicates keep their first position; files missing on disk
        // are filtered out with a file system check per path.
        return turns.mapNotNull { it.imagePath?.takeIf(String::isNotBlank) }
            .distinct()
            .filter { File(it).exists() }
    }

    fun observeGuides(tripId: Long): Flow<List<GuideEntity>> =
        guideDao.observeByTripId(tripId)

    suspend fun appendUserTurn(
        tripId: Long,
        text: String,
        stopId: Long? = null,
        audioPath: String? = null,
        imagePath: String? = null,
    ): Long {
        val turn = ConversationTurnEntity(
            tripId = tripId,
            stopId = stopId,
            role = "user",
            text = text,
            audioPath = audioPath,
            imagePath = imagePath,
            createdAt = System.currentTimeMillis(),
        )
        // The insert comes first; touchTripActivity then moves the trip's update times forward to
        // now.
        val id = conversationTurnDao.insert(turn)
        touchTripActivity(tripId)
        return id
    }

    suspend fun appendAssistantTurnAbbrev(
        tripId: Long,
        text: String,
        stopId: Long?,
        audioPath: String?,
    ): Long {
        // Marked as abbreviated with its audio path, so getRecentTurnsForContext can later restore
        // the full text from the guide with the same path.
        val id = conversationTurnDao.insert(
            ConversationTurnEntity(
                tripId = tripId,
                stopId = stopId,
                role = "assistant",
                text = text,
                isAbbreviated = true,
                audioPath = audioPath,
                createdAt = System.currentTimeMillis(),
            ),
        )
        touchTripActivity(tripId)
        return id
    }

    suspend fun appendAssistantTurnPendingAudio(
        tripId: Long,
        text: String,
        stopId: Long? = null,
    ): Long {
        // Stored without audio and not abbreviated; updateTurnAudioPath can set the path later.
        val id = conversationTurnDao.insert(
            ConversationTurnEntity(
                tripId = tripId,
                stopId = stopId,
                role = "assistant",
                text = text,
                isAbbreviated = false,
                audioPath = null,
                createdAt = System.currentTimeMillis(),
            ),
        )
        touchTripActivity(tripId)
        return id
    }

    suspend fun deleteTurn(turnId: Long) {
        conversationTurnDao.deleteById(turnId)
    }

    /** Removes all conversation turns, place mentions and guides. */
    suspend fun clearAllConversationTurns() {
        // Deletes across all trips, not only one, in three separate calls with no transaction.
        conversationTurnDao.deleteAll()
        conversationPlaceMentionDao.deleteAll()
        guideDao.deleteAll()
    }

    /**
     * Returns the id the DAO reports for the insert.
     */
    suspend fun saveGuide(guide: GuideEntity): Long = guideDao.insert(guide)

    suspend fun getGuideByServerMessageId(tripId: Long, serverMessageId: Long): GuideEntity? =
        guideDao.getByServerMessageId(tripId, serverMessageId)

    suspend fun updateGuideServerMessageId(guideId: Long, serverMessageId: Long?) {
        guideDao.updateServerMessageId(guideId, serverMessageId)
    }

    suspend fun updateGuideAudioPath(guideId: Long, audioPath: String?) {
        guideDao.updateAudioPath(guideId, audioPath)
    }

    suspend fun updateGuideContent(
        guideId: Long,
        guideType: String,
        requestSummary: String,
        responseText: String,
        audioChaptersJson: String,
        followUpPromptsJson: String,
    ) {
        guideDao.updateGuideContent(
            guideId,
            guideType,
            requestSummary,
            responseText,
            audioChaptersJson,
            followUpPromptsJson,
        )
    }

    suspend fun hasTripChatHistory(tripId: Long): Boolean {
        // Fetching a single recent turn is enough to tell whether any turn exists.
        if (conversationTurnDao.getRecentByTripId(tripId, 1).isNotEmpty()) {
            return true
        }
        // Falls back to guides, since a trip may have guides without any turns; the guide list is
        // loaded in full for this check.
        return guideDao.getByTripId(tripId).isNotEmpty()
    }

    suspend fun getGuides(tripId: Long): List<GuideEntity> = guideDao.getByTripId(tripId)

    /**
     * Replaces persisted stop places for the trip with the given remote rows.
     * Places of other types are left unchanged.
     */
    suspend fun replaceStopPlacesFromRemote(tripId: Long, rows: List<PlaceDto>) {
        // Stops are deleted before the empty check, so an empty row list clears every stop of the
        // trip.
        placeDao.deleteByType(tripId, "STOP")
        if (rows.isEmpty()) return
        // The list index is the fallback sort order, a missing day becomes 1, and a blank status
        // becomes CURRENT at index 0 and PLANNED elsewhere.
        val entities = rows.mapIndexed { index, dto ->
            dto.toEntity(tripId, index).copy(
                type = "STOP",
                day = dto.day_number ?: 1,
                status = normalizeRemoteStopStatus(raw = dto.status ?: "", index = index),
            )
        }
        placeDao.insertAll(entities)
    }

    // Replaces a trip's places, addresses and transport legs with the remote snapshot in one transaction.
    suspend fun replacePlanSnapshotFromRemote(
        tripId: Long,
        places: List<PlaceDto>,
        transportLegs: List<TransportLegDto> = emptyList(),
        addresses: List<TripAddressDto> = emptyList(),
        remoteRevision: Int? = null,
    ) {
        // One transaction covers addresses, places, stop statuses and legs, so readers never see a
        // half-applied snapshot.
        database.withTransaction {
            // Local places are captured before any deletion, because stop progress and address
            // links are merged from them.
            val localPlaces = getPlaces(tripId)
            val localRevision = getTrip(tripId)?.serverRevision ?: 0
            // Without a remote revision the local one is used, so both sides carry the same
            // revision when statuses are resolved.
            val mergeRemoteRevision = remoteRevision ?: localRevision

            // An empty address list keeps the stored addresses instead of clearing them.
            if (addresses.isNotEmpty()) {
                tripAddressDao.deleteByTripId(tripId)
                tripAddressDao.insertAll(addresses.map { it.toEntity(tripId) })
            }
            // Read after any replacement, so it holds only server address ids that exist now.
            val knownAddrIds = tripAddressDao.getByTripId(tripId)
                .mapNotNull { it.serverAddressId }
                .toSet()

            // Places with blank names are dropped; only types present in the snapshot are
            // replaced, and types absent from it keep their stored rows.
            places.filter { it.name.isNotBlank() }
                .groupBy { normalizePlaceType(it.type) }
                .forEach { (type, entities) ->
                    if (entities.isNotEmpty()) {
                        placeDao.deleteByType(tripId, type)
                        val stopStatusList = if (type == "STOP") {
                            // Remote statuses are normalized by their position in the remote list,
                            // before local progress is taken into account.
                            val remoteStatuses = entities.mapIndexed { i, dto ->
                                normalizeRemoteStopStatus(dto.status ?: "", i)
                            }
                            val localStops = localPlaces.filter { it.type == "STOP" }
                            // Local and remote stops are paired by a key built from server place
                            // id and name, and the two revisions decide whose status is kept.
                            StopProgressMerge.resolveStatuses(
                                localKeys = localStops.map { local ->
                                    StopProgressMerge.placeKey(local.serverPlaceId, local.name)
                                },
                                localStatuses = localStops.map { it.status ?: "" },
                                remoteKeys = entities.map { remote ->
                                    StopProgressMerge.placeKey(remote.id, remote.name)
                                },
                                remoteStatuses = remoteStatuses,
                                localRevision = localRevision,
                                remoteRevision = mergeRemoteRevision,
                            )
                        } else {
                            emptyList()
                        }
                        val remoteEntities = entities.mapIndexed { i, dto ->
                            var e = dto.toEntity(tripId, fallbackSortOrder = i)
                            if (type == "STOP") {
                                val day = e.day ?: 1
                                // If the resolved list is shorter than the remote list, the
                                // normalized remote status is used for that position.
                                val status = stopStatusList.getOrElse(i) {
                                    normalizeRemoteStopStatus(e.status ?: "", i)
                                }
                                e = e.copy(day = day, status = status)
                            }
                            // Every remote place, of any type, keeps a known local address when
                            // the remote one is unknown.
                            mergeRemotePlaceAddress(e, localPlaces, knownAddrIds)
                        }.let { mapped ->
                            if (type == "POINT_OF_INTEREST") {
                                // Point-of-interest rows are merged with the local candidates of
                                // that type captured before the delete.
                                mergeRemotePois(localPlaces.filter { it.type == type }, mapped)
                            } else {
                                mapped
                            }
                        }
                        placeDao.insertAll(remoteEntities)
                    }
                }
            // Runs after every type is inserted, so the statuses are coalesced across the final
            // stop rows.
            coalesceStayStatusesOnDisk(tripId)

            // An empty leg list keeps the stored legs.
            if (transportLegs.isNotEmpty()) {
                transportLegDao.deleteByTripId(tripId)
                transportLegDao.insertAll(
                    transportLegs.mapIndexedNotNull { i, dto ->
                        val mode = TransportMode.fromRaw(dto.mode) ?: return@mapIndexedNotNull null
                        TransportLegEntity(
                            tripId = tripId,
                            serverTransportLegId = dto.id,
                            sortOrder = dto.sort_order.takeIf { it > 0 } ?: i,
                            mode = mode.name,
                            fromServerPlaceId = dto.from_place_id,
                            toServerPlaceId = dto.to_place_id,
                            fromStopName = dto.from_stop_name,
                            toStopName = dto.to_stop_name,
                            fromDate = dto.from_date,
                            toDate = dto.to_date,
                            fromTime = dto.from_time,
                            toTime = dto.to_time,
                            notes = dto.notes,
                        )
                    }
                )
            }
        }
    }

    /**
     * Matches remote places against local places so that a known address is kept,
     * and writes coalesced stay statuses back to disk.
     */
    /// Keeps a known local address for a remote place: the local match is found by
    /// serverPlaceId, or else by type, name (ignoring case) and day (default 1).
    private fun mergeRemotePlaceAddress(
        remote: PlaceEntity,
        localPlaces: List<PlaceEntity>,
        knownAddrIds: Set<Long>
    ): PlaceEntity {
        // A remote address id that already exists locally is kept unchanged.
        val remoteAddr = remote.addressId
        if (remoteAddr != null && remoteAddr in knownAddrIds) return remote
        // Matches by server place id first; without one, by type, case-insensitive name and day,
        // with a missing day counted as 1.
        val local = localPlaces.firstOrNull { place ->
            (remote.serverPlaceId != null && place.serverPlaceId == remote.serverPlaceId) ||
                (place.type == remote.type &&
                    place.name.equals(remote.name, ignoreCase = true) &&
                    (place.day ?: 1) == (remote.day ?: 1))
        } ?: return remote
        // The local address is used only if it still exists. Example: remote id 55 unknown and
        // local match with known id 12 gives 12; if 12 were also unknown, 55 would stay.
        val localAddr = local.addressId?.takeIf { it in knownAddrIds }
        return remote.copy(
            addressId = localAddr ?: remote.addressId
        )
    }

    private suspend fun coalesceStayStatusesOnDisk(tripId: Long) {
        // TourMapItineraryProgress returns only the rows to change, and each is written
        // separately.
        TourMapItineraryProgress.coalesceStayStatuses(getStopPlaces(tripId)).forEach { (id, status) ->
            placeDao.updateStatus(id, status)
        }
    }

    /**
     * Merges remote stop places into the stored stop places of a trip by name-matching
     * the DTO's places list. Matched places get missing address coordinates and the
     * remote dwell time; unmatched DTO places are inserted as new stops. Unlike
     * [replaceStopPlacesFromRemote], this does NOT wipe and reinsert — local places and
     * any already set coordinates are preserved. If the trip has no stop places yet,
     * they are replaced from the remote list.
     */
    suspend fun mergeStopPlaceCoordsFromRemote(
        tripId: Long,
        places: List<PlaceDto>,
    ) {
        // An empty remote list changes nothing.
        if (places.isEmpty()) return
        // Queue-based label match: for each duplicate label, consume the
        // first-inserted stop place and the first-listed DTO place in order.
        val existing = getStopPlaces(tripId)
        // With no stored stops there is nothing to merge, so the remote list replaces them as a
        // whole.
        if (existing.isEmpty()) {
            replaceStopPlacesFromRemote(tripId, places)
            return
        }
        // Stored stops are grouped by trimmed lowercase name, each group a queue in stored order.
        // Example: local "Museum" A and B against three remote "Museum" entries pair A, then B,
        // and insert the third as new.
        val existingQueues: Map<String, ArrayDeque<PlaceEntity>> =
            existing.groupBy { it.name.trim().lowercase() }
                .mapValues { ArrayDeque(it.value) }
        val queues = existingQueues.toMutableMap()

        places.forEachIndexed { dtoIndex, dto ->
            val nameKey = dto.name.trim().lowercase()
            // removeFirstOrNull consumes the match, so one stored stop is never paired with two
            // remote entries.
            val match = queues[nameKey]?.removeFirstOrNull()
            if (match == null) {
                // Newly-added stop that wasn't in the local snapshot: insert it
                // after the existing stops.
                val newPlace = dto.toEntity(tripId, existing.size + dtoIndex)
                    .copy(
                        type = "STOP",
                        status = normalizeRemoteStopStatus(dto.status ?: "", existing.size + dtoIndex),
                    )
                placeDao.insertAll(listOf(newPlace))
                return@forEachIndexed
            }
            // Matched stops are not renamed, reordered or given new statuses, and stored stops
            // with no remote match are kept.
            val lat = dto.lat
            val lng = dto.lng
            if (lat != null && lng != null && match.addressId != null) {
                // Backfill pin on the linked TripAddressEntity, skipping the
                // write if a coordinate is already present.
                val addr = tripAddressDao.getByTripId(tripId).forPlace(match)
                // Writes only when both coordinates are missing, so a partly set pin is left
                // alone.
                if (addr != null && addr.latitude == null && addr.longitude == null) {
                    tripAddressDao.update(addr.copy(latitude = lat, longitude = lng))
                }
            }
            // Take over the remote stop dwell time when one is given.
            dto.dwell_minutes?.let { remoteDwell ->
                placeDao.updateDwellMinutes(match.id, remoteDwell)
            }
        }
    }

    // Normalising remote stop statuses, syncing a trip's stops from a draft, and deciding the
    // arrival date of a stop.
    private fun arriveDateFor(visitDate: String?, day: Int?, tripStartDate: String?): String? =
        if (visitDate.isNullOrBlank()) dateFromDayNumber(tripStartDate, day) else visitDate

    private fun normalizeRemoteStopStatus(raw: String, index: Int): String {
        // Example: " done " gives VISITED, "active" gives CURRENT, and an empty status is CURRENT
        // at index 0 and PLANNED elsewhere; any other text goes to StopStatus.fromName.
        val key = raw.trim().uppercase()
        return when {
            key.isEmpty() -> if (index == 0) "CURRENT" else "PLANNED"
            key in listOf("VISITED", "DONE", "COMPLETED") -> "VISITED"
            key == "SKIPPED" -> "SKIPPED"
            key in listOf("CURRENT", "ACTIVE", "VISITING") -> "CURRENT"
            key in listOf("PLANNED", "UPCOMING") -> "PLANNED"
            else -> StopStatus.fromName(key).name
        }
    }

    private suspend fun syncStopsFromDraft(tripId: Long, draftStops: List<DraftStop>) {
        // Stored stops are read before anything is written, because their ids and statuses are
        // needed after the delete below.
        val existingStops = getStopPlaces(tripId)
        val tripStartDate = getTrip(tripId)?.startDate
        // The draft stops are put in saved-itinerary order using the trip start date, and that
        // order becomes the new sort order.
        val orderedForSave = draftStops.sortedForSavedItinerary(tripStartDate)
        // Nothing to rewrite when the stored stops already mirror the draft field by field.
        val sameOrder = existingStops.map { it.name } == orderedForSave.map { it.name } &&
            existingStops.zip(orderedForSave).all { (existing, draftStop) ->
                existing.serverPlaceId == draftStop.serverPlaceId &&
                    existing.addressId == draftStop.addressId &&
                    existing.priority == draftStop.priority &&
                    existing.dwellMinutes == draftStop.dwellMinutes &&
                    existing.day == draftStop.day &&
                    existing.arriveTime == draftStop.timeHint &&
                    existing.arriveDate == arriveDateFor(draftStop.visitDate, draftStop.day, tripStartDate) &&
                    existing.leaveDate == draftStop.visitEndDate &&
                    existing.leaveTime == draftStop.leaveTime &&
                    existing.datetimeNote == draftStop.datetimeNote &&
                    existing.status == draftStop.status &&
                    existing.travelThereUsingTransportMode == draftStop.travelThereUsingTransportMode &&
                    existing.travelDurationS == draftStop.travelDurationS &&
                    existing.travelDistanceM == draftStop.travelDistanceM &&
                    existing.detourMeters == draftStop.detourMeters &&
                    (existing.note ?: "") == draftStop.note
            }
        // Equal name lists also mean equal length, so the zip above compared every pair.
        if (sameOrder) return

        // Pairing with the previous rows happens before the delete, since the deleted rows are the
        // only source of earlier status and field values.
        val matchedExistingByDraft = StopSyncMatcher.matchPrevious(existingStops, orderedForSave)
        val existingCurrentId = existingStops.firstOrNull { it.status == "CURRENT" }?.id
        // All stops are removed and reinserted, so the new rows get new local ids.
        placeDao.deleteByType(tripId, "STOP")

        // An empty draft leaves the trip with no stops, and legs are pruned to match.
        if (orderedForSave.isEmpty()) {
            pruneStoredTransportLegs(tripId)
            return
        }

        val places = orderedForSave.mapIndexed { index, draftStop ->
            val previous = matchedExistingByDraft[index]
            val rawStatus = draftStop.status
            // Priority order: an explicit draft status, then earlier VISITED or SKIPPED, then the
            // stop that was CURRENT, then index 0 when no stop was CURRENT, then the earlier
            // status if it is a known one, else PLANNED. Example: with no draft statuses, the stop
            // matched to the former CURRENT stays CURRENT wherever it now sits.
            val status = when {
                !rawStatus.isNullOrBlank() ->
                    StopStatus.fromName(rawStatus.trim().uppercase()).name
                previous?.status == "VISITED" -> "VISITED"
                previous?.status == "SKIPPED" -> "SKIPPED"
                existingCurrentId != null && previous?.id == existingCurrentId -> "CURRENT"
                existingCurrentId == null && index == 0 -> "CURRENT"
                else -> previous?.status?.takeIf {
                    it in listOf(
                        "VISITED",
                        "SKIPPED",
                        "PLANNED",
                        "CURRENT",
                    )
                } ?: "PLANNED"
            }
            // The previous row fills the fields the draft leaves empty.
            draftStop.toPlace(tripId, index, tripStartDate, status, previous)
        }
        // Inserted before pruning, because pruneStoredTransportLegs reads the stored stops.
        placeDao.insertAll(places)
        pruneStoredTransportLegs(tripId)
    }

    // Draft values win; anything the draft leaves empty falls back to the previously stored row.
    private fun DraftStop.toPlace(
        tripId: Long, sortOrder: Int, tripStartDate: String?,
        status: String, previous: PlaceEntity? = null,
    ): PlaceEntity {
        // The day comes from the draft or the previous row, and the arrival date is derived from
        // that day when the draft has no visit date; leave date, priority and the maps flag come
        // only from the draft.
        val effectiveDay = day ?: previous?.day
        return PlaceEntity(
            tripId = tripId, serverPlaceId = serverPlaceId ?: previous?.serverPlaceId,
            type = "STOP", sortOrder = sortOrder, name = name, status = status,
            arriveDate = arriveDateFor(visitDate, effectiveDay, tripStartDate),
            arriveTime = timeHint ?: previous?.arriveTime,
            leaveDate = visitEndDate, leaveTime = leaveTime ?: previous?.leaveTime,
            datetimeNote = datetimeNote ?: previous?.datetimeNote, day = effectiveDay, note = note?.takeIf(String::isNotBlank) ?: previous?.note,
            priority = priority, worthLookingUpOnMaps = worthLookingUpOnMaps,
            dwellMinutes = dwellMinutes ?: previous?.dwellMinutes,
            travelThereUsingTransportMode = travelThereUsingTransportMode ?: previous?.travelThereUsingTransportMode,
            travelDurationS = travelDurationS ?: previous?.travelDurationS,
            travelDistanceM = travelDistanceM ?: previous?.travelDistanceM,
            detourMeters = detourMeters ?: previous?.detourMeters,
            addressId = addressId ?: previous?.addressId,
        )
    }

    // Drops stored legs that no longer match the stored stops; the table is rewritten only when something was pruned.
    private suspend fun pruneStoredTransportLegs(tripId: Long) {
        // Rebuilds minimal draft stops from the stored rows (name, day and server id) as the input
        // to pruning.
        val stopNames = getStopPlaces(tripId).map { stop ->
            DraftStop(name = stop.name, day = stop.day, serverPlaceId = stop.serverPlaceId)
        }
        val existingLegs = transportLegDao.getByTripId(tripId)
        val prunedLegs = pruneTransportLegsForStops(existingLegs.map { it.toDraftLeg() }, stopNames)
        // An unchanged leg count means nothing was pruned, so the table is not rewritten.
        if (prunedLegs.size == existingLegs.size) return
        transportLegDao.deleteByTripId(tripId)
        if (prunedLegs.isNotEmpty()) {
            // Kept legs are renumbered from 0, their dates normalized, and their times dropped
            // when no date window remains.
            transportLegDao.insertAll(prunedLegs.mapIndexed { i, leg ->
                TransportLegEntity(
                    tripId = tripId, serverTransportLegId = leg.serverTransportLegId,
                    sortOrder = i, mode = leg.mode.name,
                    fromServerPlaceId = leg.fromServerPlaceId, toServerPlaceId = leg.toServerPlaceId,
                    fromStopName = leg.fromStopName, toStopName = leg.toStopName,
                    fromDate      = leg.normalizedDateWindow()?.first?.toString(),
                    toDate        = leg.normalizedDateWindow()?.second?.toString(),
                    fromTime      = leg.fromTime?.takeIf { leg.normalizedDateWindow() != null },
                    toTime        = leg.toTime?.takeIf { leg.normalizedDateWindow() != null },
                    notes         = leg.notes,
                )
            })
        }
    }

    private suspend fun syncCandidatesFromDraft(tripId: Long, candidates: List<DraftCandidatePoi>) {
        // Candidates are always replaced as a whole; an empty list leaves the trip with none.
        placeDao.deleteByType(tripId, "POINT_OF_INTEREST")
        if (candidates.isEmpty()) return
        // A missing status becomes CANDIDATE, and a blank description becomes a null note.
        placeDao.insertAll(candidates.mapIndexed { i, c ->
            PlaceEntity(
                tripId = tripId, serverPlaceId = c.serverPoiId, type = "POINT_OF_INTEREST",
                sortOrder = i, name = c.name, status = c.status ?: "CANDIDATE",
                worthLookingUpOnMaps = c.worthLookingUpOnMaps,
                arriveDate = c.arriveDate, arriveTime = c.arriveTime,
                leaveDate = c.leaveDate, leaveTime = c.leaveTime,
                datetimeNote = c.datetimeNote, day = c.day, priority = c.priority,
                dwellMinutes = c.dwellMinutes, travelThereUsingTransportMode = c.travelThereUsingTransportMode,
                travelDurationS = c.travelDurationS, travelDistanceM = c.travelDistanceM, detourMeters = c.detourMeters,
                addressId = c.addressId, note = c.description?.takeIf(String::isNotBlank),
            )
        })
    }

    /**
     * Replaces the trip's lodging places with the named accommodations of the draft.
     * Site-scoped drafts keep no lodging.
     */
    private suspend fun syncLodgingFromDraft(tripId: Long, draft: TourDraft) {
        // The delete runs before the scope check, so a SITE draft removes any stored lodging.
        placeDao.deleteByType(tripId, "LODGING")
        if (draft.tourScope == "SITE") return

        // Blank names are dropped before indexing, so index 0 is the first accommodation that has
        // a name.
        val accommodations = draft.accommodations.filter { it.name.isNotBlank() }
        if (accommodations.isEmpty()) return
        val places = accommodations.mapIndexed { index, acc ->
            val name = acc.name.trim()
            // The first accommodation is always the current one.
            val status = if (!acc.isCurrent && index != 0) acc.status else "CURRENT"
            // Example: with three accommodations and the second flagged current, both the first
            // and the second are stored as CURRENT.
            PlaceEntity(
                tripId = tripId,
                serverPlaceId = acc.serverAccommodationId,
                type = "LODGING",
                sortOrder = index,
                name = name,
                worthLookingUpOnMaps = acc.worthLookingUpOnMaps,
                arriveDate = acc.checkInDate,
                arriveTime = acc.arriveTime,
                leaveDate = acc.checkOutDate,
                leaveTime = acc.leaveTime,
                datetimeNote = acc.datetimeNote,
                day = acc.day,
                priority = acc.priority,
                status = status,
                dwellMinutes = acc.dwellMinutes,
                travelThereUsingTransportMode = acc.travelThereUsingTransportMode,
                travelDurationS = acc.travelDurationS,
                travelDistanceM = acc.travelDistanceM,
                detourMeters = acc.detourMeters,
                addressId = acc.addressId,
                note = acc.notes?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
        // Each accommodation keeps its list position as sort order.
        placeDao.insertAll(places)
    }

    /**
     * Replaces the trip's transport legs. Legs are stored only for a MULTIPLE transport plan
     * that still has legs after pruning them to the draft's stops.
     */
    private suspend fun syncTransportLegsFromDraft(tripId: Long, draft: TourDraft) {
        val stops = draft.effectiveStops
        // Legs are pruned against the draft's stops, not the stored ones, so the result does not
        // depend on whether stops were synced first.
        val legs = pruneTransportLegsForStops(draft.transportLegs, stops)
        // Stored legs are always deleted; any plan kind other than MULTIPLE ends with no stored
        // legs.
        transportLegDao.deleteByTripId(tripId)
        if (draft.transportPlanKindEnum != TransportPlanKind.MULTIPLE || legs.isEmpty()) return
        // Each leg gets its list position as sort order; a leg without a normalized date window
        // gets null dates.
        transportLegDao.insertAll(
            legs.mapIndexed { index, leg ->
                val (fd, td) = leg.normalizedDateWindow() ?: (null to null)
                TransportLegEntity(
                    tripId = tripId,
                    serverTransportLegId = leg.serverTransportLegId,
                    sortOrder = index,
                    mode = leg.mode.name,
                    fromServerPlaceId = leg.fromServerPlaceId,
                    toServerPlaceId = leg.toServerPlaceId,
                    fromStopName = leg.fromStopName,
                    toStopName = leg.toStopName,
                    fromDate = fd?.toString(),
                    toDate = td?.toString(),
                    // Times are kept only when the leg has a date window.
                    fromTime = if (leg.normalizedDateWindow() != null) leg.fromTime else null,
                    toTime = if (leg.normalizedDateWindow() != null) leg.toTime else null,
                    notes = leg.notes
                )
            }
        )
    }
}
