package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.SampleTripLoader
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val sampleTripLoader: SampleTripLoader,
    private val networkMonitor: NetworkMonitor,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val appSettings: AppSettingsRepository,
    private val tripRealtime: TripRealtimeClient,
    private val tripSync: TripSync,
    private val tourPlaybackSync: TourPlaybackSync,
    private val tourLocationShare: TourLocationShare,
    private val authRepository: AuthRepository,
    private val log: AppLogger,
) : ViewModel() {
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline
    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _dashboardCurrentStopName = MutableStateFlow<String?>(null)
    private val _persistedChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)
    private val _message = MutableStateFlow<String?>(null)
    private val _pendingImagePath = MutableStateFlow<String?>(null)

    private var cachedPois: List<PlaceEntity>? = null
    private var cachedAddresses: List<TripAddressEntity>? = null

    private companion object

    fun loadRomeSample(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            log.ui("load_rome_sample", "start")
            val tripId = sampleTripLoader.loadRomeSample()
            // Refreshed before the message and callback, so the loaded trip is already published
            // when onComplete runs. If any earlier step throws, onComplete is skipped.
            refreshTripInternal()
            _message.value = context.getString(R.string.msg_rome_sample_loaded)
            log.ui("load_rome_sample", "ok tripId=$tripId")
            onComplete?.invoke()
        }
    }

    fun createTour(title: String, interests: String, itineraryText: String, onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            AppLogger.i("Ui", "Creating tour: $title, interests: $interests")
            log.ui("create_tour", "start title=$title")
            // A blank itinerary is stored as null rather than as an empty string.
            val tripId = tripRepository.createDraftTrip(title, interests, itineraryText.ifBlank { null })
            // Only the first stop's id is kept, because it becomes the current stop once the trip
            // is active.
            val firstStop = tripRepository.addStop(tripId, context.getString(R.string.ui_stop_default_a))
            tripRepository.addStop(tripId, context.getString(R.string.ui_stop_default_b))
            tripRepository.selectActiveTrip(tripId)
            // Detail labels are cleared before the new current stop is selected.
            tripRepository.clearDetailLabels()
            tripRepository.selectCurrentStop(firstStop)
            refreshTripInternal()
            AppLogger.i("Ui", "Tour created successfully with ID: $tripId")
            log.ui("create_tour", "ok tripId=$tripId")
            onComplete?.invoke()
        }
    }

    /** Cancels the guide pipeline, stops audio, clears chat and pending requests, then reloads the trip. */
    fun endCurrentTrip(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            log.ui("end_trip", "start")
            // The pipeline is cancelled before audio stops and playback is marked complete. The
            // chat and pending state are then cleared before the trip reloads.
            guideRepository.cancelPipeline()
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            guideRepository.onPlaybackComplete()
            _pendingImagePath.value = null
            _persistedChatMessages.value = emptyList()
            _ephemeralChatMessages.value = emptyList()
            _pendingOfflineRequest.value = null
            refreshTripInternal()
            log.ui("end_trip", "ok")
            onComplete?.invoke()
        }
    }

    fun clearActiveTour(onComplete: (() -> Unit)? = null) {
        // Checked before launching, so an offline call returns at once and onComplete is never
        // invoked. Going ahead needs the network because the server-side active trip is cleared
        // below.
        if (!networkMonitor.isOnline.value) {
            showMessage(context.getString(R.string.msg_action_requires_online))
            log.ui("clear_active_tour", "blocked_offline")
            return
        }
        viewModelScope.launch {
            // Captured before the in-memory state is reset, because both the unsubscribe and the
            // server clear need this trip's serverTripId after _activeTrip is nulled.
            val activeTripBefore = _activeTrip.value
            log.ui("clear_active_tour", "start tripId=${activeTripBefore?.id}")
            setTourChatSessionActive(false)
            activeTripBefore?.serverTripId?.let { tripRealtime.unsubscribe(it) }
            guideRepository.cancelPipeline()
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            guideRepository.onPlaybackComplete()
            _pendingImagePath.value = null
            _pendingOfflineRequest.value = null

            val serverId = activeTripBefore?.serverTripId
            // A failing server clear is swallowed so that the local selection, resume id and
            // in-memory state are still cleared. A null serverId is passed through unchanged.
            runCatching { tripSync.clearActiveTripIfServer(serverId) }
            tripRepository.clearActiveTourSelection()
            appSettings.setResumeGuideTripId(null)

            // Reset the in-memory tour state.
            _persistedChatMessages.value = emptyList()
            _ephemeralChatMessages.value = emptyList()
            _stops.value = emptyList()
            // The caches are set to empty lists here, not back to their initial null.
            cachedPois = emptyList()
            cachedAddresses = emptyList()
            _dashboardCurrentStopName.value = null
            _activeTrip.value = null
            // Listed only after _activeTrip is nulled, and with null as the active trip, so the
            // published list reflects no tour being selected.
            val listedAfter = listedSavedTrips(null)
            val localNonDraftCount = tripRepository.countNonDraftTrips()
            publishSavedTrips(listedAfter, null, localNonDraftCount)
            syncSessionTourArtwork(null)
            // first() suspends until the display-name flow emits, so the steps below wait on it.
            tourPlaybackSync.onTripChanged(null, authRepository.currentUserId(), authRepository.getAccountDisplayName().first())
            tourLocationShare.onTripCleared()
            log.ui("clear_active_tour", "ok saved=${_savedTrips.value.size}")
            onComplete?.invoke()
        }
    }

}
