package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.model.ActiveTourMemory
import com.lanvotia.anyaudioguide.domain.model.ActiveTourRead
import com.lanvotia.anyaudioguide.domain.model.ActiveTourRow
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import com.lanvotia.anyaudioguide.domain.model.StoredTourChoice
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao,
    private val appSettings: AppSettingsRepository
) {
    private suspend fun storeActiveTrip(tripId: Long) {
        val trip = tripDao.getById(tripId)
        // If the trip row is missing, the local id is still stored, with null server id and
        // creation time.
        appSettings.setActiveTripChoice(tripId, trip?.serverTripId, trip?.createdAt)
        // Recording a choice also resets the cleared flag, so an explicit pick overrides an
        // earlier opt-out.
        appSettings.setActiveTourCleared(false)
    }

    private suspend fun loadActiveTourMemory(): ActiveTourMemory = ActiveTourMemory(
        optedOut = appSettings.isActiveTourCleared(),
        choiceRecorded = appSettings.isActiveTripChoiceKnown(),
        choice = appSettings.getActiveTripChoice()?.let { StoredTourChoice(it.localId, it.serverId, it.createdAt) }
    )

    private suspend fun rowForStoredChoice(): TripEntity? =
        appSettings.getActiveTripChoice()?.let { tripDao.getById(it.localId) }

    /** Reconciles the stored active-trip choice with the trip row it points to. */
    private suspend fun applyStoredChoiceRead() {
        val entity = rowForStoredChoice()
        when (val read = ActiveTourSelection.read(loadActiveTourMemory(), entity?.toActiveTourRow())) {
            is ActiveTourRead.Open -> writeChoice(read.writeChoice)
            // A stale choice has all three fields cleared together.
            ActiveTourRead.DropStale -> appSettings.setActiveTripChoice(null, null, null)
            // These outcomes write nothing here.
            ActiveTourRead.MigrateNewest, ActiveTourRead.None -> Unit
        }
    }

    private suspend fun writeChoice(choice: StoredTourChoice?) {
        // A null choice leaves the stored choice untouched.
        if (choice == null) return
        appSettings.setActiveTripChoice(choice.localId, choice.serverId, choice.createdAt)
    }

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
        val trip = tripDao.getById(tripId) ?: return
        // Timestamps never move backward, so a late or stale atMs leaves updatedAt as is.
        if (atMs > trip.updatedAt) tripDao.touchUpdatedAt(tripId, atMs)
        // Only trips with a server id get serverUpdatedAt bumped, and only forward: with
        // serverUpdatedAt 1000, atMs 900 writes nothing.
        if (trip.serverTripId != null && atMs > trip.serverUpdatedAt) {
            tripDao.updateServerUpdatedAt(tripId, atMs)
        }
    }

    suspend fun markLastOpened(
        tripId: Long,
        atMs: Long = System.currentTimeMillis(),
    ) {
        // Unknown trip ids are ignored rather than written.
        tripDao.getById(tripId) ?: return
        tripDao.updateLastOpenedAt(tripId, atMs)
    }
}
