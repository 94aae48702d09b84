package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.domain.model.ActiveTourPolicy
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSeed
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao,
    private val appSettings: AppSettingsRepository,
    private val activeTripMutex: Mutex,
) {

    /**
     * Persists the server's active tour as the device's local active trip.
     * [serverId] may be null - [ActiveTourPolicy] decides the skip reason.
     */
    suspend fun seedActiveTripFromServer(serverId: Long?): ActiveTourSeed = activeTripMutex.withLock {
        applyStoredChoiceRead()
        val storedLocalId = appSettings.getActiveTripChoice()?.localId
        val cleared = appSettings.isActiveTourCleared()
        ActiveTourPolicy.skipReason(storedLocalId, cleared, serverId)?.let { reason ->
            return ActiveTourSeed(seeded = false, reason = reason, serverId = serverId)
        }
        // Reached only when skipReason returned null, so the !! relies on the policy never passing
        // a null serverId.
        val trip = tripDao.getByServerTripId(serverId!!)
            ?: return ActiveTourSeed(seeded = false, reason = "missing_local", serverId = serverId)
        // Unanswered drafts and incomplete interviews are never stored as the active trip.
        if (trip.isUnansweredDraft || trip.interviewIncomplete) {
            return ActiveTourSeed(seeded = false, reason = "incomplete", serverId = serverId)
        }
        storeActiveTrip(trip.id)
        ActiveTourSeed(seeded = true, reason = "seeded", localId = trip.id, serverId = serverId)
    }

    /** Clear local active selection without touching server trip data. */
    suspend fun clearActiveTourSelection() {
        // Uses the same mutex as seeding, so a clear cannot land between a seed's checks and its
        // store.
        activeTripMutex.withLock {
            appSettings.setActiveTripChoice(null, null, null)
            // Seeding reads this flag and passes it to ActiveTourPolicy.
            appSettings.setActiveTourCleared(true)
        }
    }
}
