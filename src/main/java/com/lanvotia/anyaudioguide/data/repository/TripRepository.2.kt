package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.domain.model.ActiveTourRead
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import com.lanvotia.anyaudioguide.domain.model.GuidePlaceChange
import com.lanvotia.anyaudioguide.domain.model.StopListSafety
import com.lanvotia.anyaudioguide.domain.model.StopListSafetyPolicy
import com.lanvotia.anyaudioguide.domain.model.StopRef
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao,
    private val appSettings: AppSettingsRepository
) {
    /**
     * Serializes reading and rewriting the stored active-trip choice, so getActiveTrip and
     * activateTrip cannot interleave their writes.
     */
    private val activeTripMutex = Mutex()

    // Only "apply" updates that carry places are checked against the trip's current stops.
    private suspend fun assessGuideStopChange(tripId: Long, update: PlanUpdateDto): StopListSafety? {
        if (!update.action.equals("apply", ignoreCase = true)) return null
        if (update.places.isEmpty()) return null
        val existing = getStopPlaces(tripId)
        // A trip with no stops yet has nothing to compare against, so no assessment is made.
        if (existing.isEmpty()) return null
        return StopListSafetyPolicy.assessPatch(
            existing.map { place -> StopRef(place.serverPlaceId, place.name) },
            update.places.map { dto -> GuidePlaceChange(dto.id, dto.name, dto.type, dto.remove) }
        )
    }

    suspend fun getActiveTrip(): TripEntity? {
        return activeTripMutex.withLock {
            val stored = rowForStoredChoice()
            val storedRow = stored?.toActiveTourRow()
            val read = ActiveTourSelection.read(loadActiveTourMemory(), storedRow)
            when (read) {
                is ActiveTourRead.Open -> {
                    // The choice is persisted even when the trip itself is withheld below for
                    // being an unanswered draft or having an incomplete interview.
                    writeChoice(read.writeChoice)
                    stored?.takeIf { trip -> !trip.isUnansweredDraft() && !trip.interviewIncomplete }
                }
                ActiveTourRead.DropStale -> {
                    appSettings.setActiveTripChoice(null, null, null)
                    null
                }
                ActiveTourRead.MigrateNewest -> {
                    // Falls back to the newest completed trip and stores it as active; if none
                    // exists, nothing is stored and null is returned.
                    tripDao.getNewestCompletedTrip()?.also { trip -> storeActiveTrip(trip.id) }
                }
                ActiveTourRead.None -> null
            }
        }
    }

    suspend fun getAllTrips(limit: Int? = null, excludeId: Long? = null): List<TripEntity> {
        val activeId = excludeId ?: -1L
        // A null limit returns every trip.
        return limit?.let { tripDao.getAllLimited(activeId, it) } ?: tripDao.getAll(activeId)
    }

    suspend fun countNonDraftTrips(): Int = tripDao.countNonDrafts()

    suspend fun activateTrip(tripId: Long) {
        activeTripMutex.withLock { storeActiveTrip(tripId) }
    }

}
