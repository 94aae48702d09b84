package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.HandsFreeWaitingPolicy
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class GuideViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val guideRepository: GuideRepository,
    private val voiceSession: VoiceSessionController,
    private val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    private val appSettings: AppSettingsRepository,
    private val locationTracker: LocationTracker,
    private val tripMessageSync: TripMessageSync,
    private val log: AppLogger,
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)

    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val _message = MutableStateFlow<String?>(context.getString(R.string.msg_ready_start))
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * A buffer of one lets tryEmit from non-suspending code hand a signal to a collector that is
     * busy, instead of failing.
     */
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _pendingImagePath = MutableStateFlow<String?>(null)

    /**
     * While false, a pipeline in Recording refuses new guide requests in canStartGuideRequest.
     */
    private var overlapCapture = false

    private var tapToSpeakEnabled = false

    /**
     * No-op when GPS is off or there is no location fix. The log is written only when the tag was
     * actually written.
     */
    private suspend fun maybeGeotagPendingImage(file: File) {
        if (!appSettings.isGpsEnabled()) return
        val loc = locationTracker.location.value ?: return
        val wrote = withContext(Dispatchers.IO) { writeGeotag(file, loc) }
        if (wrote) {
            log.ui("image_geotagged", "path=${file.name} lat=${loc.latitude} lon=${loc.longitude}")
        }
    }

    fun discardPendingImage() {
        val path = _pendingImagePath.value ?: return
        _pendingImagePath.value = null
        // State is cleared first so the UI drops the image at once. File deletion runs later off
        // the main thread.
        viewModelScope.launch(Dispatchers.IO) { deletePendingImage(path) }
        log.ui("image_discarded", "path=$path")
    }

    fun sendPendingImageAlone() {
        val path = _pendingImagePath.value
        log.ui("image_send_alone", "path=$path")
        // The log runs before this check, so a tap with no pending image is still recorded.
        val imagePath = path ?: return
        // Recording is cancelled before the trip is checked, so it stops even when there is no
        // active trip.
        cancelActiveRecording("send_pending_image")
        val trip = _activeTrip.value ?: return
        val spot = _stops.value.find { it.status == "CURRENT" }
        val imageFile = File(imagePath)
        // Non-owners post the photo to the trip chat instead of starting a guide turn.
        if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
            val serverTripId = trip.serverTripId
            if (serverTripId == null) {
                showMessage(context.getString(R.string.msg_tour_not_synced))
                return
            }
            // A null online state counts as offline.
            if (networkMonitor.isOnline.value != true) {
                showMessage(context.getString(R.string.msg_offline_reconnect_photo))
                return
            }
            val photoText = context.getString(R.string.msg_photo_label)
            // The pending path is cleared before sending. On failure only the placeholder is
            // removed, so the image is not offered again.
            _pendingImagePath.value = null
            showSendingPlaceholder(text = photoText, imagePath = imagePath, notify = true)
            viewModelScope.launch {
                try {
                    tripMessageSync.postUserMessage(trip.id, photoText, imageFile)
                    log.ui("guest_chat_image", "tripId=$serverTripId")
                    showMessage(context.getString(R.string.msg_sent_to_host))
                } catch (e: ApiException) {
                    clearSendingPlaceholder()
                    showMessage(e.message ?: context.getString(R.string.msg_could_not_send_photo))
                } catch (e: Exception) {
                    clearSendingPlaceholder()
                    showMessage(e.message ?: context.getString(R.string.msg_could_not_send_photo))
                }
            }
            return
        }
        // An offline owner's photo is queued without the sign-in and pipeline checks in
        // canStartGuideRequest.
        if (networkMonitor.isOnline.value != true) {
            _pendingImagePath.value = null
            queueOfflineRequest(
                request = PendingOfflineGuideRequest.Image(
                    tripId = trip.id,
                    placeId = spot?.id,
                    photoFile = imageFile,
                ),
                placeholderText = context.getString(R.string.msg_photo_label),
                imagePath = imagePath,
            )
            return
        }
        // Photo turns pass interruptPlayback = false so current narration keeps playing. The check
        // runs before the pending path is cleared, so a refused request keeps the image.
        if (!canStartGuideRequest(requireTrip = true, interruptPlayback = false)) return
        _pendingImagePath.value = null
        val photoText = context.getString(R.string.msg_photo_label)
        val placeholderId = showSendingPlaceholder(text = photoText, imagePath = imagePath)
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                placeholderId = placeholderId,
                tripId = trip.id,
                placeId = spot?.id,
                photoFile = imageFile,
            ),
        )
    }

    fun onRecordAboutPendingImage(): Boolean {
        val online = networkMonitor.isOnline.value == true
        val hasPending = _pendingImagePath.value != null
        log.ui("record_about_pending_image", "online=$online pendingImage=$hasPending")
        // This gate runs after logging, so every tap is logged whatever the outcome.
        if (_pendingImagePath.value == null) return false
        if (!tapToSpeakEnabled) return false
        if (!hasMicPermission()) {
            // The message is set even if no collector takes the signal.
            _headsetPermissionNeeded.tryEmit(Unit)
            _message.value = context.getString(R.string.guide_mic_required_record)
            return false
        }
        // This runs before canStartGuideRequest, so any active recording is cancelled even when
        // the request is then refused.
        cancelActiveRecording("record_about_pending_image")
        if (!canStartGuideRequest()) return false
        voiceSession.claim("guide", VoiceSessionConfig.activeTripTapToSpeak)
        // Mic start can throw; the repository is told the recording was cancelled so its state
        // does not stay in a started phase.
        val started = runCatching { voiceSession.start("guide") }
        if (started.isFailure) {
            guideRepository.onRecordingCancelled()
            _message.value = context.getString(R.string.msg_could_not_start_mic)
            return false
        }
        // Reported only after start succeeded.
        guideRepository.onRecordingStarted()
        return true
    }

    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * @param interruptPlayback when true, stops speaker playback if the pipeline is currently playing.
     */
    private fun canStartGuideRequest(
        requireTrip: Boolean = true,
        interruptPlayback: Boolean = true,
    ): Boolean {
        if (!guideApi.isSignedIn) {
            _message.value = context.getString(R.string.msg_sign_in_continue)
            log.ui("request_blocked", "not_signed_in")
            return false
        }
        // The checks run in order (sign-in, trip, recording), so only the first failing reason is
        // shown.
        if (requireTrip && _activeTrip.value == null) {
            _message.value = context.getString(R.string.msg_load_trip_first)
            log.ui("request_blocked", "no_trip")
            return false
        }
        val state = guideRepository.pipelineState.value
        if (state is GuidePipelineState.Recording && !overlapCapture) {
            log.ui("request_blocked", "pipeline_busy state=Recording")
            return false
        }
        // An in-flight turn does not block; the request is allowed and only logged, and
        // submitOrEnqueueTurn decides whether it waits.
        if (HandsFreeWaitingPolicy.isTurnInFlight(state)) {
            log.ui("request_enqueue", "was=${state::class.simpleName}")
        }
        // Playback stops only when the caller allows it and the pipeline is in Playing.
        if (interruptPlayback && state is GuidePipelineState.Playing) stopPlayback()
        return true
    }

    fun retry() {
        log.ui("retry_requested", "")
        guideRepository.retryLastFailedStep()
    }

    fun dismissGuideError() {
        log.ui("guide_error_dismissed", "")
        guideRepository.dismissError()
    }
}
