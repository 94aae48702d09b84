package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class GuideViewModel(
    private val tripRepository: TripRepository,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val tripSync: TripSync,
) : ViewModel() {

    private val log = AppLogger.guide()

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)

    private val _tripOpenProgress = MutableStateFlow(TripOpenProgress())

    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)

    private val _tourChatSessionActive = MutableStateFlow(false)

    private val _handsFreeEnabled = MutableStateFlow(false)

    private companion object

    // Guests (anyone who is not the trip owner) start with hands-free turned off.
    private fun applyGuestHandsFreeDefault(trip: TripEntity?) {
        // A null trip is not a guest; the role check ignores case.
        val isGuest = trip != null && !trip.membershipRole.equals("owner", ignoreCase = true)
        if (!isGuest) return
        // Acts only while hands-free is on, so repeat calls neither cancel recording nor log
        // again.
        if (!_handsFreeEnabled.value) return
        _handsFreeEnabled.value = false
        cancelActiveRecording("guest_hands_free_default_off")
        // The mic is reclaimed only during a tour chat session, after recording is cancelled.
        if (_tourChatSessionActive.value) {
            claimMicForCurrentMode()
        }
        log.ui("hands_free_enabled", "enabled=false reason=guest_default")
    }

    private fun syncSessionTourArtwork(trip: TripEntity?) {
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    /**
     * Activates a saved tour, syncs it with the server and refreshes the trip.
     * When a different trip is active, hands over to [selectTrip] instead.
     */
    fun applySavedTourPlan(
        tripId: Long,
        onComplete: (() -> Unit)? = null,
    ) {
        viewModelScope.launch {
            val currentSessionId = _activeTrip.value?.id
            // With no active trip, or the same one, activation proceeds here; a different active
            // trip goes to selectTrip with the same callback.
            if (currentSessionId != null && currentSessionId != tripId) {
                selectTrip(tripId, onComplete = onComplete)
                return@launch
            }
            log.ui(
                "apply_saved_tour_plan",
                "tripId=$tripId playing=${guideAudioPlayer.state.value.isPlaying}",
            )
            _pendingOfflineRequest.value = null
            tripRepository.activateTrip(tripId)
            // Sync errors are swallowed, so the trip stays activated locally and the refresh and
            // onComplete still run.
            runCatching {
                tripSync.ensureServerTripId(tripId)
                tripSync.pushActiveTrip(tripId)
            }
            refreshTripInternal(syncRemote = false)
            tripSync.disableStopAdvanceBarIfSingleStop(tripId)
            // Refreshed again so the trip reflects state after disableStopAdvanceBarIfSingleStop,
            // not just activation.
            refreshTripInternal(syncRemote = false)
            onComplete?.invoke()
        }
    }

    fun noteTourOpened(tripId: Long) {
        viewModelScope.launch {
            tripRepository.markLastOpened(tripId)
            tripSync.postTripOpened(tripId)
        }
    }

    /**
     * Null unless a trip open is in progress.
     */
    private fun openingTripId(): Long? = _tripOpenProgress.value.takeIf { it.active }?.tripId

}
