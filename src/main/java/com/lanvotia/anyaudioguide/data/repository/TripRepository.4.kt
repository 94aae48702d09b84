package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Being a singleton means one mutex is shared by every caller, so all changes to the active choice
 * are serialized.
 */
@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao,
    private val appSettings: AppSettingsRepository,
) {
    // Serializes every read-modify-write of the stored active-trip choice.
    private val activeTripMutex = Mutex()

    /** Forgets [tripId] as the active tour, but only if it is the stored choice. */
    suspend fun forgetActiveTripIf(tripId: Long): Unit = activeTripMutex.withLock {
        // The check and the clear share one lock, so a retarget cannot move the choice in between.
        // A choice naming another trip, or no choice at all, is left unchanged.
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
        val targetExists = tripDao.getById(toId) != null
        // With no stored choice, null is passed to shouldRetarget, which decides that case.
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
        appSettings.setActiveTripChoice(null, null, null)
        // This is false here, unlike forgetActiveTripIf, which sets it true.
        appSettings.setActiveTourCleared(false)
    }

}
