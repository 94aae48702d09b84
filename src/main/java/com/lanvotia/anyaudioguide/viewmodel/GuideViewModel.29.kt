package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.tourSessionMicTeardown
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GuideViewModel @Inject constructor(
    internal val tripRepository: TripRepository,
    internal val guideRepository: GuideRepository,
    internal val voiceSession: VoiceSessionController,
    internal val guideAudioPlayer: GuideAudioPlayer,
    internal val appSettings: AppSettingsRepository,
    private val guideNotifier: GuideNotifier,
    private val tourReminderScheduler: TourReminderScheduler,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val tripRealtime: TripRealtimeClient,
    private val tourLocationShare: TourLocationShare,
    private val guideNotificationActions: GuideNotificationActions,
    private val interviewForegroundSession: InterviewForegroundSession,
    internal val log: AppLogger,
) : ViewModel() {

    internal val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private var coldStartResumeConsumed = false
    internal val _handsFreeEnabled = MutableStateFlow(false)
    internal var deferHandsFreeUntilReplyTripId: Long? = null
    /** True while the tour chat session is open. */
    internal val _tourChatSessionActive = MutableStateFlow(false)
    /** Follows the tour chat session state. */
    internal var tapToSpeakEnabled = false
    private val _handsFreeMicUnavailable = MutableStateFlow(false)
    private val _audioMuted = MutableStateFlow(false)
    /** Any mode other than Full mutes audio. */
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)
    /** Whether GPS tracking is on for the tour. */
    private val gpsEnabled: StateFlow<Boolean>

    private companion object

    internal fun applySoundMode(
        mode: GuideSoundMode,
        persist: Boolean,
        stopTts: Boolean,
    ) {
        _guideSoundMode.value = mode
        val mute = mode != GuideSoundMode.Full
        _audioMuted.value = mute
        // Playback is only cut when muting; switching back to Full never restarts audio.
        if (stopTts && mute) {
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            // Without this the pipeline would stay in Playing after the player is stopped, so it
            // is marked complete here.
            if (guideRepository.pipelineState.value is GuidePipelineState.Playing) {
                guideRepository.onPlaybackComplete()
            }
        }
        // The setting is saved in the background, so the in-memory mode changes before the stored
        // one does.
        if (persist) {
            viewModelScope.launch {
                appSettings.setGuideSoundMode(mode)
            }
        }
        log.ui("tour_chat_sound_mode", "mode=${mode.persistValue}")
    }

    /** Audio is still synthesized while muted when hosting a shared trip or sharing location. */
    internal fun applyGuideSynthPolicy(
        muted: Boolean,
        trip: TripEntity?,
        sharing: Boolean,
    ) {
        val activeTrip = trip
        // Owners of a shared trip, or anyone sharing location, keep synthesizing while muted. The
        // role check ignores case, so "Owner" also matches.
        val shouldSynthesize = !muted ||
            (activeTrip?.isShared == true && activeTrip.membershipRole.equals("owner", ignoreCase = true)) ||
            sharing
        // Muting and synthesis are set separately, so audio can be produced while nothing is
        // heard.
        guideRepository.setAudioMuted(muted)
        guideRepository.setSynthesizeAudio(shouldSynthesize)
    }

    fun onMicPermissionGranted() {
        if (!_tourChatSessionActive.value) return
        val trip = _activeTrip.value
        // The session notification is refreshed before the mic is claimed, so it shows the
        // hands-free, GPS and sharing state right after permission is granted.
        refreshGuideSessionNotification(
            GuideSessionNotifState(
                handsFreeEnabled = _handsFreeEnabled.value,
                activeTripId = trip?.id,
                tourChatSessionActive = true,
                voiceRecording = voiceSession.isRecording,
                trackLocation = gpsEnabled.value,
                userWantsSharing = tourLocationShare.sharingEnabled.value,
            ),
        )
        claimMicForCurrentMode()
        if (_handsFreeEnabled.value) {
            maybeStartHandsFreeRecording()
        }
        log.ui("mic_permission_granted_resync", "handsFree=${_handsFreeEnabled.value}")
    }

    fun isTourChatSessionActive(): Boolean = _tourChatSessionActive.value

    fun setTourChatSessionActive(active: Boolean) {
        // Even when the state is unchanged, tap-to-speak is brought back in line with it.
        if (_tourChatSessionActive.value == active) {
            tapToSpeakEnabled = active
            return
        }
        _tourChatSessionActive.value = active
        tapToSpeakEnabled = active
        log.ui("tour_chat_session", "active=$active")
        if (!active) {
            deferHandsFreeUntilReplyTripId = null
            _handsFreeMicUnavailable.value = false
            val repoRecording = guideRepository.pipelineState.value is GuidePipelineState.Recording
            // The mic and the guide pipeline are torn down only as far as tourSessionMicTeardown
            // decides from who holds the mic and what is recording.
            val micTeardown = tourSessionMicTeardown(
                pipelineDrivingVoice = voiceSession.isHeldBy("guide"),
                voiceRecording = voiceSession.isRecording,
                guideRecording = repoRecording,
            )
            if (micTeardown.discardGuideMic) {
                voiceSession.discard("guide")
            }
            if (micTeardown.cancelGuidePipeline) {
                guideRepository.onRecordingCancelled()
            }
            // Every keep-alive tag the guide may hold is released, because each tag is released on
            // its own.
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
            handsFreeKeepAlive.release("guide_location")
            guideNotifier.cancelGuideSessionNotification()
            voiceSession.release("guide")
            tourLocationShare.setSessionAllowsGps(false)
            syncLocationTracking(false)
            val companionTrip = _activeTrip.value
            // A trip without a server id has no realtime subscription to drop.
            companionTrip?.serverTripId?.let { serverId ->
                tripRealtime.unsubscribe(serverId)
            }
        } else {
            // Opening the tour chat ends any interview foreground session and its create_tour
            // keep-alive.
            interviewForegroundSession.requestEnd()
            handsFreeKeepAlive.release("create_tour")
            tourLocationShare.setSessionAllowsGps(true)
            val opening = openingTripId()
            // The shown trip is captured before any coroutine runs, so the later checks all see
            // the trip from when the chat opened.
            val tripAtOpen = _activeTrip.value
            val invalidStagedTripId = ActiveTourSelection.isStaleDuringOpen(
                openingTripId = opening,
                activeTripId = tripAtOpen?.id,
            )
            viewModelScope.launch {
                // Replace a stale shown trip with the one being opened.
                if (invalidStagedTripId && opening != null) {
                    // If the opening trip no longer exists, the stale trip stays shown.
                    tripRepository.getTrip(opening)?.let { _activeTrip.value = it }
                }
            }
            ActiveTourSelection.resumeTripId(
                openingTripId = opening,
                activeTripId = tripAtOpen?.id,
            )?.let { tripId ->
                viewModelScope.launch { appSettings.setResumeGuideTripId(tripId) }
            }
            // A stale trip is not the one being opened, so its guest hands-free default is
            // skipped.
            if (!invalidStagedTripId) {
                applyGuestHandsFreeDefault(tripAtOpen)
            }
            claimMicForCurrentMode()
            if (_handsFreeEnabled.value) {
                maybeStartHandsFreeRecording()
            }
            viewModelScope.launch {
                // A failed reminder catch-up is swallowed so it cannot break opening the session.
                runCatching { tourReminderScheduler.maybeCatchUp() }
            }
        }
    }

    /** Forgets the trip stored for resuming the guide chat. */
    fun clearGuideChatResume() {
        viewModelScope.launch { appSettings.setResumeGuideTripId(null) }
    }

    /**
     * Returns the stored resume trip only on the first call; a trip that is gone or still
     * incomplete clears the stored id instead.
     */
    suspend fun consumeColdStartResumeTripId(): Long? {
        if (coldStartResumeConsumed) return null
        // The flag is set before the first suspension, so a later call returns null even while
        // this one is still loading.
        coldStartResumeConsumed = true
        val tripId = appSettings.getResumeGuideTripId() ?: return null
        val trip = tripRepository.getTrip(tripId) ?: run {
            appSettings.setResumeGuideTripId(null)
            return null
        }
        // Incomplete interviews and unanswered drafts are not resumed, and their stored id is
        // cleared.
        if (trip.interviewIncomplete || trip.isUnansweredDraft) {
            appSettings.setResumeGuideTripId(null)
            return null
        }
        return tripId
    }

    fun consumeNotificationAction(): GuideNotificationActions.Request =
        guideNotificationActions.consume()

    fun handleShadeRecord() {
        if (!_tourChatSessionActive.value) return
        // In hands-free mode a shade tap only makes sure recording is running; it never starts a
        // tap-to-speak recording.
        if (_handsFreeEnabled.value) {
            maybeStartHandsFreeRecording()
            log.ui("shade_record", "hands_free_ensure")
            return
        }
        val started = onRecordStart()
        if (started) {
            log.ui("shade_record", "tap_to_speak_started")
        } else {
            log.ui("shade_record", "tap_to_speak_skipped")
        }
    }

    fun handleNotificationRecordRequest() = handleShadeRecord()
}
