package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.pipeline.ActiveTripChatHistoryPolicy
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

@HiltViewModel
class GuideViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val voiceSession: VoiceSessionController,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val appSettings: AppSettingsRepository,
    private val tripSync: TripSync,
    private val log: AppLogger,
) : ViewModel() {

    private var activeTripChatSyncGeneration: Long = 0L
    private var activeTripChatSyncJob: Job? = null
    private var activeTripChatSyncTripId: Long? = null
    private var deferHandsFreeUntilReplyTripId: Long? = null
    private var pendingQuickStartText: String? = null
    private var pendingQuickStartTripId: Long? = null
    private var selectTripJob: Job? = null

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)

    private val _tripOpenProgress = MutableStateFlow(TripOpenProgress())

    private val _chatHistoryRetryPending = MutableStateFlow(false)

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)

    private val _tourChatSessionActive = MutableStateFlow(false)

    private val _pendingImagePath = MutableStateFlow<String?>(null)

    private val gpsAlertLatch = GpsAlertLatch()

    /** Candidate places of the active trip. */
    private var cachedPois: List<PlaceEntity> = emptyList()

    private var cachedAddresses: List<TripAddressEntity> = emptyList()

    private companion object

    /**
     * Opens a trip: cancels pending work, loads the trip with its places and addresses,
     * notifies the sync service, refreshes the opening progress and sends any quick-start opener.
     */
    fun selectTrip(tripId: Long, onComplete: (() -> Unit)? = null) {
        // A repeated request for the trip already being opened only runs the callback; it does not
        // restart loading or cancel the running job.
        if (_tripOpenProgress.value.active && _tripOpenProgress.value.tripId == tripId) {
            onComplete?.invoke()
            return
        }
        _tripOpenProgress.value = TripOpenProgress(
            active = true,
            tripId = tripId,
            message = context.getString(R.string.guide_opening_tour),
        )
        if (voiceSession.isRecording() && voiceSession.activeMode() == VoiceInputMode.HandsFree) {
            cancelActiveRecording("trip_opening")
        }
        // The callback fires as soon as opening is accepted, before the trip has loaded, so
        // callers must not rely on the new trip state being present.
        onComplete?.invoke()
        // Cancelling the chat sync and advancing the generation means results from an earlier sync
        // run can be told apart from this opening's run.
        activeTripChatSyncJob?.cancel()
        activeTripChatSyncGeneration = ActiveTripChatHistoryPolicy.nextGeneration(activeTripChatSyncGeneration)
        activeTripChatSyncJob = null
        activeTripChatSyncTripId = null
        _chatHistoryRetryPending.value = false
        // Only the latest selection keeps running; an earlier job is cancelled so it cannot
        // overwrite state for the newer trip.
        selectTripJob?.cancel()
        selectTripJob = viewModelScope.launch {
            val selectedTrip = tripRepository.getTrip(tripId)
            if (selectedTrip?.interviewIncomplete == true) {
                log.ui("select_trip_skip_incomplete", "tripId=$tripId")
                // Progress is reset only if it still belongs to this trip, since a newer selection
                // may have replaced it.
                if (_tripOpenProgress.value.tripId == tripId) {
                    _tripOpenProgress.value = TripOpenProgress()
                }
                return@launch
            }
            log.ui("select_trip", "start tripId=$tripId")
            // The previous trip's pipeline, audio, pending image and temporary messages are
            // cleared before the new trip is activated.
            gpsAlertLatch.clear()
            guideRepository.cancelPipeline()
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            guideRepository.onPlaybackComplete()
            _pendingImagePath.value = null
            _ephemeralChatMessages.value = emptyList()
            _pendingOfflineRequest.value = null
            tripRepository.markLastOpened(tripId)
            tripRepository.activateTrip(tripId)

            // The trip is read again after the writes above so the published entity reflects them.
            // If it is null, the stops, places and addresses become empty.
            val trip = tripRepository.getTrip(tripId)
            _activeTrip.value = trip
            if (_tourChatSessionActive.value) {
                appSettings.setResumeGuideTripId(tripId)
            }
            val listedTrips = listedSavedTrips(trip)
            val localNonDraftCount = tripRepository.countNonDraftTrips()
            publishSavedTrips(listedTrips, trip, localNonDraftCount)
            _stops.value = trip?.let { tripRepository.getStopPlaces(it.id) }.orEmpty()
            cachedPois = trip?.let { tripRepository.getCandidatePlaces(it.id) }.orEmpty()
            cachedAddresses = trip?.let { tripRepository.getAddresses(it.id) }.orEmpty()
            // Sync failures are ignored so opening still completes. If postTripOpened throws,
            // pushActiveTrip is skipped.
            runCatching {
                tripSync.postTripOpened(tripId)
                tripSync.pushActiveTrip(tripId)
            }
            // Progress is done/total clamped to 0..1; for example, 3 of 4 gives 0.75.
            try {
                refreshTripInternal(
                    clearQueue = true,
                    reloadTrip = false,
                ) { done, total ->
                    _tripOpenProgress.value = TripOpenProgress(
                        active = true,
                        tripId = tripId,
                        pct = (done.toFloat() / total).coerceIn(0f, 1f),
                        message = context.getString(R.string.guide_opening_tour_messages),
                    )
                }
                log.ui("select_trip", "ok tripId=$tripId")
            } finally {
                // This also runs on failure or cancellation, and it clears progress only if the
                // progress still belongs to this trip.
                if (_tripOpenProgress.value.tripId == tripId) {
                    _tripOpenProgress.value = TripOpenProgress()
                }
                resetAlertTravelGate()
                // Quick-start text is used only if it was queued for this trip, and it is cleared
                // either way so it is sent at most once.
                val quick = pendingQuickStartText.takeIf { pendingQuickStartTripId == tripId }
                pendingQuickStartTripId = null
                pendingQuickStartText = null
                if (!quick.isNullOrBlank()) {
                    log.ui("quick_start_send", "tripId=$tripId len=${quick.length}")
                    sendTextMessage(quick)
                } else if (deferHandsFreeUntilReplyTripId == tripId) {
                    deferHandsFreeUntilReplyTripId = null
                }
            }
        }
    }
}
