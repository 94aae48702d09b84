package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class GuideViewModel(
    private val tripRealtime: TripRealtimeClient,
    internal val tourPlaybackSync: TourPlaybackSync,
    private val tourLocationShare: TourLocationShare,
    internal val authRepository: AuthRepository,
    private val _hostDisplayName: MutableStateFlow<String?>
) : ViewModel() {

    /**
     * Moves realtime subscriptions, playback sync and location sharing from the
     * previous trip to the active one, and updates the displayed host name.
     */
    internal suspend fun bindPlaybackAndPresence(previous: TripEntity?, active: TripEntity?) {
        // Unsubscribes only when the server trip id changes, so rebinding the same trip keeps its
        // subscription.
        previous?.serverTripId?.let { oldId ->
            if (oldId != active?.serverTripId) tripRealtime.unsubscribe(oldId)
        }
        val selfId = authRepository.currentUserId()
        // Suspends until the display-name flow emits at least once.
        val selfName = authRepository.getAccountDisplayName().first()
        tourPlaybackSync.onTripChanged(active, selfId, selfName)
        active?.serverTripId?.let { tripId ->
            tripRealtime.subscribe(tripId)
            tripRealtime.refreshSubscribe(tripId)
        }
        if (active != null) {
            // Called even when serverTripId is null, using the local trip id.
            tourLocationShare.onTripBound(active.id, active.serverTripId)
        } else {
            tourLocationShare.onTripCleared()
        }
        if (active != null && !active.membershipRole.equals("owner", ignoreCase = true)) {
            // Guests show the leader's label, unless it is blank or the generic "Leading" marker
            val leaderLabel = tourPlaybackSync.leaderLabel.value
                ?.takeIf { it.isNotBlank() && !it.equals("Leading", ignoreCase = true) }
            // When the leader label is null, blank or "Leading", the host name keeps its previous
            // value rather than being cleared.
            leaderLabel?.let { _hostDisplayName.value = it }
        } else {
            // Owners, and the no-trip case, show the user's own name.
            _hostDisplayName.value = selfName
        }
        applyGuestHandsFreeDefault(active)
    }

}
