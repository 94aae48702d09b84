package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val tripSync: TripSync,
    private val tripRealtime: TripRealtimeClient,
    private val tourPlaybackSync: TourPlaybackSync,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private var pendingCannedIntroPath: String? = null
    private val log = AppLogger(context)

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _dashboardCurrentStopName = MutableStateFlow<String?>(null)

    private val _persistedChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    private companion object

    /**
     * Tears down a guest's copy of a shared tour: realtime, audio, local rows and every published
     * flow end up empty, and the message is shown last.
     */
    private suspend fun leaveSharedTourAsGuest(
        localTripId: Long,
        serverTripId: Long,
        message: String = context.getString(R.string.msg_host_ended_sharing),
    ) {
        setTourChatSessionActive(false)
        tripRealtime.unsubscribe(serverTripId)
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        // Dropped with the rest so an intro queued before leaving has no path left to play.
        pendingCannedIntroPath = null
        tripRepository.deleteTrip(localTripId)
        tripRepository.clearActiveTourSelection()
        // Server-side clearing is best effort; local state is reset regardless.
        runCatching { tripSync.clearActiveTripIfServer(serverTripId) }
        _persistedChatMessages.value = emptyList()
        _ephemeralChatMessages.value = emptyList()
        _stops.value = emptyList()
        _dashboardCurrentStopName.value = null
        _activeTrip.value = null
        // Recomputed with no active trip after the local delete, so the left tour is not listed.
        val listed = listedSavedTrips(active = null)
        val localNonDraftCount = tripRepository.countNonDraftTrips()
        publishSavedTrips(listed, active = null, localNonDraftCount = localNonDraftCount)
        syncSessionTourArtwork(null)
        // first() suspends until the display name flow emits once; the null trip tells playback
        // sync there is no current tour.
        tourPlaybackSync.onTripChanged(null, authRepository.currentUserId(), authRepository.getAccountDisplayName().first())
        showMessage(message)
        log.ui(
            "sharing_ended_cleared",
            "leftLocalId=$localTripId saved=${_savedTrips.value.size}",
        )
    }

    fun shareInvite(onReady: (ShareInviteContent) -> Unit) {
        viewModelScope.launch {
            // With no active trip, onReady is never called; the user only sees a message.
            val trip = _activeTrip.value ?: run {
                showMessage(context.getString(R.string.msg_open_tour_to_share))
                return@launch
            }
            prepareShareInvite(trip.id, onReady)
        }
    }

    /** Shares the given tour without selecting it as the active trip. */
    fun shareInviteForTrip(tripId: Long, onReady: (ShareInviteContent) -> Unit) {
        // The id is passed on as given; the active trip is neither read nor changed.
        viewModelScope.launch {
            prepareShareInvite(tripId, onReady)
        }
    }

}
