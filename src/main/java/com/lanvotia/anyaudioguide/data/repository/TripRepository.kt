package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.data.local.AppDatabase
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.dao.ConversationPlaceMentionDao
import com.lanvotia.anyaudioguide.data.local.dao.ConversationTurnDao
import com.lanvotia.anyaudioguide.data.local.dao.GuideDao
import com.lanvotia.anyaudioguide.data.local.dao.PlaceDao
import com.lanvotia.anyaudioguide.data.local.dao.TransportLegDao
import com.lanvotia.anyaudioguide.data.local.dao.TripAddressDao
import com.lanvotia.anyaudioguide.data.local.dao.TripDao
import com.lanvotia.anyaudioguide.data.remote.dto.PlanUpdateDto
import com.lanvotia.anyaudioguide.domain.model.GuidePlanStage
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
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
     * Serialises the check-then-set on the pending confirmation so two concurrent updates cannot
     * both install one.
     */
    private val stopConfirmMutex = Mutex()
    private val activeTripMutex = Mutex()
    private val _pendingStopConfirm = MutableStateFlow<PendingStopConfirm?>(null)
    val pendingStopConfirm: StateFlow<PendingStopConfirm?> = _pendingStopConfirm.asStateFlow()

    /**
     * A pending confirmation blocks plan pulls only for the trip it belongs to; other trips are
     * unaffected.
     */
    fun isPlanPullHeld(tripId: Long): Boolean =
        _pendingStopConfirm.value?.tripId == tripId

    suspend fun stageGuidePlanUpdate(
        tripId: Long,
        update: PlanUpdateDto,
    ): GuidePlanStage {
        // A restore skips the stop-removal check and applies nothing here; the caller only
        // refreshes.
        if (update.action.equals("restore", ignoreCase = true)) {
            return GuidePlanStage.Refresh
        }
        val safety = assessGuideStopChange(tripId, update)
        if (safety?.needsConfirm == true) {
            // Stop removals wait for user confirmation; an already pending request is kept.
            stopConfirmMutex.withLock {
                if (_pendingStopConfirm.value == null) {
                    _pendingStopConfirm.value = PendingStopConfirm(
                        tripId = tripId,
                        removedNames = safety.removedNames,
                    )
                }
            }
            // Held carries this update's removed names, even when an earlier request for another
            // trip or other names stays the pending one.
            return GuidePlanStage.Held(safety.removedNames)
        }
        if (!update.hasChanges() && update.places.isEmpty()) {
            return GuidePlanStage.Applied
        }
        // If update.places is non-empty but hasChanges() is false, nothing is written, yet Refresh
        // is still returned.
        applyGuidePlanProfile(tripId, update)
        return GuidePlanStage.Refresh
    }

    private suspend fun applyGuidePlanProfile(
        tripId: Long,
        update: PlanUpdateDto,
    ) {
        if (!update.hasChanges()) return
        // A missing trip makes the update a silent no-op.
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

    /**
     * Clears whichever trip's request is pending, without checking the trip id.
     */
    suspend fun discardPendingStopChange() {
        stopConfirmMutex.withLock {
            _pendingStopConfirm.value = null
        }
    }

}
