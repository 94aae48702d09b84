package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GuideViewModel
    constructor(
        private val guideRepository: GuideRepository,
        private val networkMonitor: NetworkMonitor,
        private val guideAudioPlayer: GuideAudioPlayer,
        private val appSettings: AppSettingsRepository,
        private val locationTracker: LocationTracker,
        private val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
        private val tourLocationShare: TourLocationShare,
        private val log: AppLogger,
    ) : ViewModel() {
        private val gpsEnabled: StateFlow<Boolean> = appSettings.gpsEnabled
    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val chatMessages: StateFlow<List<ChatMessageItem>> = _ephemeralChatMessages.asStateFlow()
    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)
    private val _audioMuted = MutableStateFlow(false)
    private val gpsAlertLatch = GpsAlertLatch()

    private val _cannedIntroBusy = MutableStateFlow(false)
    private var pendingCannedIntroPath: String? = null
    private var guideAutoPlayHeld = false
    private var guideHoldStoppedPath: String? = null
    private var guideWaitingAtHoldPath: String? = null

    /** Puts the recognized text into the understanding placeholder and advances its delivery stage. */
    private fun fillUnderstandingPlaceholder(
        text: String,
        ephemeralId: Long? = null,
        guestSelfPost: Boolean = false,
    ) {
        val display = text.trim()
        if (display.isEmpty()) return
        // Defaults to the same id as clearUnderstandingPlaceholder, so both act on one shared
        // placeholder unless a turn passes its own id.
        val phId = ephemeralId ?: -3L
        val before = _ephemeralChatMessages.value
        // Read from the list before the transition, because a photo already attached to the
        // placeholder changes which delivery stage applies.
        val hasPhoto =
            before.any { it.id == phId && !it.imagePath.isNullOrBlank() }
        // A guest's own typed post counts as a submitted draft rather than a speech-to-text
        // result. The stage may be null, and then no status copy is set.
        val deliveryStage =
            if (guestSelfPost) {
                TurnUserDeliveryStatus.onSubmit(
                    isGuest = false,
                    hasImage = hasPhoto,
                    hasAudio = false,
                    hasDraftText = true,
                )
            } else {
                TurnUserDeliveryStatus.afterSpeechToText(hasImage = hasPhoto)
            }
        val status = deliveryStage?.let { userDeliveryCopy(it) }
        val updated =
            TurnUserDeliveryStatus.transitionEphemeral(
                messages = before,
                ephemeralId = phId,
                stage = deliveryStage,
                statusMessage = status,
                contentFallback = display,
            )
        // The list is written even when nothing changed, but the log line is only emitted on a
        // real change.
        val changed = updated != before
        _ephemeralChatMessages.value = updated
        if (changed) {
            log.ui("understanding_filled", "len=${display.length}")
        }
    }

    // Removes every message with this id, and logs only if at least one was removed.
    private fun clearUnderstandingPlaceholder(ephemeralId: Long = -3L) {
        val before = _ephemeralChatMessages.value
        val updated = before.filterNot { it.id == ephemeralId }
        if (updated.size != before.size) {
            _ephemeralChatMessages.value = updated
            log.ui("understanding_cleared", "id=$ephemeralId")
        }
    }

    private fun clearActiveTurnPlaceholder() {
        activeTurnEphemeralId?.let { clearSendingPlaceholder(it) }
        activeTurnEphemeralId = null
    }

    // A queued request is dropped from the queue only while it is being started. It is put back
    // whenever the start is busy or rejected, so a later flush retries it.
    private fun flushPendingOfflineRequest() {
        val pending = _pendingOfflineRequest.value ?: return
        if (!networkMonitor.isOnline.value) return
        clearEphemeralOfflineUi()
        _pendingOfflineRequest.value = null
        log.ui("offline_flush", "type=${pending::class.simpleName} tripId=${pending.tripId}")
        // interruptPlayback = false keeps a queued request from cutting into a clip that is
        // already playing.
        if (!canStartGuideRequest(requireTrip = true, interruptPlayback = false)) {
            _pendingOfflineRequest.value = pending
            log.ui("offline_flush_defer", "reason=busy tripId=${pending.tripId}")
            return
        }
        val started = when (pending) {
            is PendingOfflineGuideRequest.Text ->
                guideRepository.runPipelineFromText(
                    pending.tripId,
                    pending.text,
                    pending.stopId,
                    pending.imageFile,
                )
            is PendingOfflineGuideRequest.Audio ->
                guideRepository.runPipeline(
                    pending.tripId,
                    pending.audioFile,
                    pending.stopId,
                    pending.afterSilenceStop,
                    pending.requireWakePhrase,
                )
            is PendingOfflineGuideRequest.Image ->
                guideRepository.runPipelineFromImage(
                    pending.tripId,
                    pending.imageFile,
                    pending.stopId,
                )
            is PendingOfflineGuideRequest.ImageAndAudio ->
                guideRepository.runPipelineFromImageAndAudio(
                    pending.tripId,
                    pending.imageFile,
                    pending.audioFile,
                    pending.stopId,
                    pending.afterSilenceStop,
                    pending.requireWakePhrase,
                )
        }
        // A false result means the repository refused the request, which is treated the same as
        // busy.
        if (!started) {
            _pendingOfflineRequest.value = pending
            log.ui("offline_flush_defer", "reason=rejected tripId=${pending.tripId}")
        }
    }

    private var activeTurnEphemeralId: Long? = null
    private val _tourChatSessionActive = MutableStateFlow(false)
    private val _handsFreeEnabled = MutableStateFlow(false)
    private var lastAutoPlayedPath: String? = null

    private fun maybeAutoPlayGuide(state: GuidePipelineState, messages: List<ChatMessageItem>) {
        if (!isTripOwner) return
        if (_audioMuted.value) return
        val playing = state as? GuidePipelineState.Playing ?: return
        val path = playing.audioPath
        // Waits until the clip appears in the chat list, so the transport event can carry its
        // message id.
        if (messages.none { it.audioPath == path }) return
        // While auto-play is held, other ready clips are marked as played without playing them.
        if (guideAutoPlayHeld) {
            if (path == guideWaitingAtHoldPath || path == guideHoldStoppedPath) return
            lastAutoPlayedPath = path
            guideRepository.onPlaybackComplete()
            return
        }
        // Pipeline state can be emitted repeatedly for one clip, and this guard keeps it from
        // being restarted each time.
        if (lastAutoPlayedPath == path) return

        val playerState = guideAudioPlayer.state.value
        when {
            // The player already holds this clip, paused, so it resumes from the stored position.
            // A negative position is sent as 0.
            playerState.audioPath == path -> {
                lastAutoPlayedPath = path
                if (!playerState.isPlaying) {
                    log.ui("guide_auto_play_resume", "path=$path pos=${playerState.positionMs}")
                    guideAudioPlayer.play(path, playing.requestSummary)
                    val msg = messages.firstOrNull { it.audioPath == path }
                    emitInsyncTransport(
                        "play",
                        msg?.id,
                        path,
                        true,
                        playerState.positionMs.coerceAtLeast(0L),
                    )
                }
            }
            // lastAutoPlayedPath is left unset so that onGuidePlaybackEnded, or a later emission,
            // can still start the ready clip.
            playerState.isPlaying -> {
                // Another clip is playing; defer the ready clip.
                log.ui("guide_auto_play_deferred", "busy=${playerState.audioPath} ready=$path")
                return
            }
            else -> {
                lastAutoPlayedPath = path
                log.ui("guide_auto_play", "path=$path")
                guideAudioPlayer.play(path, playing.requestSummary)
                val msg = messages.firstOrNull { it.audioPath == path }
                emitInsyncTransport("play", msg?.id, path, true, 0L)
            }
        }
    }

    private fun onGuidePlaybackEnded() {
        handsFreeMediaCoordinator.onGuidePlaybackEnded()
        // While held, the pipeline advances only if the clip that was stopped is still its current
        // clip. The stopped path is consumed once.
        if (guideAutoPlayHeld) {
            val stoppedPath = guideHoldStoppedPath
            guideHoldStoppedPath = null
            val pipeline = guideRepository.pipelineState.value
            if (pipeline is GuidePipelineState.Playing &&
                stoppedPath != null &&
                pipeline.audioPath == stoppedPath
            ) {
                lastAutoPlayedPath = stoppedPath
                guideRepository.onPlaybackComplete()
            }
            return
        }
        val endedPath = guideAudioPlayer.state.value.audioPath
        // The canned intro's busy flag clears only when the clip that ended is the intro itself.
        if (pendingCannedIntroPath != null && endedPath == pendingCannedIntroPath) {
            pendingCannedIntroPath = null
            _cannedIntroBusy.value = false
        }
        when (val pipeline = guideRepository.pipelineState.value) {
            is GuidePipelineState.Playing -> {
                if (pipeline.audioPath == endedPath) {
                    guideRepository.onPlaybackComplete()
                    resumeHandsFreeAfterPlayback("path_match")
                    return
                }
                // A different clip ended while this one was deferred, so the owner plays the ready
                // clip now instead of completing it.
                if (isTripOwner) {
                    val readyPath = pipeline.audioPath
                    val chatReady = chatMessages.value.any { it.audioPath == readyPath }
                    if (chatReady && lastAutoPlayedPath != readyPath) {
                        lastAutoPlayedPath = readyPath
                        log.ui("guide_auto_play", "path=$readyPath after_prior")
                        guideAudioPlayer.play(readyPath, pipeline.requestSummary)
                        val msg = chatMessages.value.firstOrNull { it.audioPath == readyPath }
                        emitInsyncTransport("play", msg?.id, readyPath, true, 0L)
                        return
                    }
                }
                // Any other mismatch is completed anyway, so the pipeline does not stay in Playing
                // with nothing audible.
                log.ui(
                    "playback_complete_stale",
                    "pipeline=${pipeline.audioPath} ended=$endedPath owner=$isTripOwner",
                )
                guideRepository.onPlaybackComplete()
                resumeHandsFreeAfterPlayback("stale_playing")
            }
            else -> resumeHandsFreeAfterPlayback("pipeline_${pipeline::class.simpleName}")
        }
    }

    private fun resumeHandsFreeAfterPlayback(reason: String) {
        if (_handsFreeEnabled.value && _tourChatSessionActive.value) {
            log.ui("hands_free_resume_after_playback", "reason=$reason")
            maybeStartHandsFreeRecording()
        }
    }

    // Role comparison ignores case. No trip or no role gives false.
    private val isTripOwner: Boolean
        get() = _activeTrip.value?.membershipRole.equals("owner", ignoreCase = true)

    fun syncLocationTrackingOnForeground() {
        viewModelScope.launch {
            // Reads the stored setting on each foreground instead of relying on the gpsEnabled
            // flow.
            val gpsOn = appSettings.isGpsEnabled()
            // Tracking needs all three: GPS on, an active trip and an active tour chat session.
            val shouldTrack = gpsOn && _activeTrip.value != null && _tourChatSessionActive.value
            syncLocationTracking(shouldTrack)
        }
    }

    fun refreshActiveTripAfterSettings() {
        viewModelScope.launch {
            refreshTripInternal(false)
        }
    }

    private fun syncLocationTracking(shouldTrack: Boolean) {
        // Without location permission, the tracker is released even when tracking is wanted.
        // Acquire and release share the "guide" key.
        if (shouldTrack && locationTracker.hasPermission()) {
            locationTracker.acquire("guide")
        } else {
            locationTracker.release("guide")
            if (!shouldTrack) tourLocationShare.sharingEnabled.value
            // Whenever tracking stops, the alert latch is reset, so a later acquire can raise
            // alerts again.
            gpsAlertLatch.clear()
        }
    }

    }
