package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.local.dao.UnansweredDraftRef
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TripRepository @Inject constructor(
    private val tripDao: TripDao
) {
    /** Monotonic: only advances the stored last-opened time. */
    suspend fun applyLastOpenedAt(tripId: Long, atMs: Long) {
        // Zero or negative times are ignored, so they can never reset or lower a stored value.
        if (atMs <= 0L) return
        // A missing trip or null value counts as 0, so any positive time advances it; equal times
        // write nothing, e.g. stored 1000 and atMs 1000 is skipped.
        val current = tripDao.getById(tripId)?.lastOpenedAt ?: 0L
        if (atMs <= current) return
        tripDao.updateLastOpenedAt(tripId, atMs)
    }

    /** Monotonic: only advances the cached server updated-at value. */
    suspend fun applyServerUpdatedAt(tripId: Long, atMs: Long) {
        if (atMs <= 0L) return
        // Same rule as applyLastOpenedAt, applied to serverUpdatedAt.
        val current = tripDao.getById(tripId)?.serverUpdatedAt ?: 0L
        if (atMs <= current) return
        tripDao.updateServerUpdatedAt(tripId, atMs)
    }

    suspend fun deleteTrip(tripId: Long) {
        forgetActiveTripIf(tripId)
        tripDao.deleteById(tripId)
    }

    /** Clears the trip's unanswered-draft flag. */
    suspend fun markListedAfterFirstAnswer(tripId: Long) {
        tripDao.setUnansweredDraft(tripId, false)
    }

    /**
     * Clears the unanswered-draft flag and records the interview as in progress
     * at [createPhase].
     */
    suspend fun markInterviewInProgress(tripId: Long, createPhase: Int = 0) {
        tripDao.setUnansweredDraft(tripId, false)
        val now = System.currentTimeMillis()
        tripDao.setInterviewProgress(tripId, true, createPhase, now)
    }

    /**
     * Also sets the in-progress flag to true, not only the phase.
     */
    suspend fun setCreatePhase(tripId: Long, createPhase: Int) {
        val now = System.currentTimeMillis()
        tripDao.setInterviewProgress(tripId, true, createPhase, now)
    }

    suspend fun clearInterviewIncomplete(tripId: Long) {
        val now = System.currentTimeMillis()
        // Resets the phase to 0 but still stamps the current time.
        tripDao.setInterviewProgress(tripId, false, 0, now)
    }

    suspend fun listUnansweredDraftRefs(): List<UnansweredDraftRef> =
        tripDao.getUnansweredDraftRefs()

    suspend fun purgeUnansweredDrafts() {
        tripDao.deleteUnansweredDrafts()
    }

    // Intentionally a no-op.
    suspend fun endCurrentTrip() {
    }
}
