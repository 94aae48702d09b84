package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val context: Context,
    private val tripRepository: TripRepository,
    private val interviewRepository: InterviewRepository,
    private val turnQueue: GuideTurnQueue,
    private val voiceSession: VoiceSessionController,
    private val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val interviewForegroundSession: InterviewForegroundSession,
) : ViewModel() {

    private val _phase = MutableStateFlow(CreateTourPhase.Interview)
    val phase: StateFlow<CreateTourPhase> = _phase

    private val _message = MutableStateFlow<String?>(null)
    private val _handsFreeEnabled = MutableStateFlow(false)

    private var editingTripId: Long? = null
    private var planningTripId: Long? = null
    private var lastEnqueuedAudioPath: String? = null
    private var userAnsweredInterview = false

    val interviewState: StateFlow<InterviewPipelineState> = interviewRepository.pipelineState
    /**
     * Set before launching so a second call cannot start another mic session before isRecording
     * turns true.
     */
    private var autoMicStartInFlight = false
    private fun startAutoRecording() {
        if (!_handsFreeEnabled.value) return
        if (voiceSession.isRecording || autoMicStartInFlight) return
        autoMicStartInFlight = true
        viewModelScope.launch {
            try {
                // Checked again because hands-free may be turned off or recording may start before
                // the coroutine runs.
                if (!_handsFreeEnabled.value || voiceSession.isRecording) return@launch
                val config = handsFreeConfig(VoiceSessionConfig.interviewHandsFree)
                claimMic(config)
                // A failed start cancels the recording state, turns hands-free off and shows a
                // message, so the loop does not keep retrying.
                val started = runCatching { voiceSession.start("create_tour") }.isSuccess
                if (!started) {
                    interviewRepository.onRecordingCancelled()
                    disableHandsFree()
                    _message.value = context.getString(R.string.msg_could_not_start_mic)
                } else {
                    interviewRepository.onRecordingStarted()
                }
            } finally {
                // Cleared on every exit, including the early return above, so later auto starts
                // are not blocked.
                autoMicStartInFlight = false
            }
        }
    }

    private fun finishHandsFreeRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
    ) {
        // Acts only on a hands-free recording; a tap recording is left running.
        if (!voiceSession.isRecording) return
        if (voiceSession.activeMode != VoiceInputMode.HandsFree) return
        submitRecording(autoMessage, quiet, afterSilenceStop)
    }

    private fun finishTapRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
    ) {
        // Acts only on a tap-to-speak recording; a hands-free recording is left running.
        if (!voiceSession.isRecording) return
        if (voiceSession.activeMode != VoiceInputMode.TapToSpeak) return
        submitRecording(autoMessage, quiet, afterSilenceStop)
    }

    private fun submitRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
    ) {
        // Only a session held under "create_tour" is stopped here.
        if (!voiceSession.isHeldBy("create_tour")) return
        // Read before stop so the mode of the finished recording is used.
        val wasHandsFree = voiceSession.activeMode == VoiceInputMode.HandsFree
        val file = voiceSession.stop("create_tour")
        if (file == null) {
            interviewRepository.onRecordingCancelled()
            // A null file means nothing was kept; hands-free turns and quiet calls show no
            // message.
            if (!quiet && !wasHandsFree) {
                _message.value =
                    autoMessage ?: context.getString(R.string.msg_no_speech_try_again)
            }
            return
        }
        // Hands-free turns never show autoMessage.
        if (autoMessage != null && !wasHandsFree) {
            _message.value = autoMessage
        }
        lastEnqueuedAudioPath = null
        markInterviewAnswered()
        // Falls back to 0 when no trip exists yet.
        val tripId = planningTripId ?: editingTripId ?: 0L
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                turnQueue.nextEphemeralId(),
                tripId,
                null,
                audioFile = file,
                afterSilenceStop = afterSilenceStop,
                autoTriggered = wasHandsFree,
            ),
        )
    }

    fun discardActiveRecording() {
        if (!voiceSession.isRecording) return
        voiceSession.discard("create_tour")
        interviewRepository.onRecordingCancelled()
    }

    /**
     * Prefers the trip being edited, then the planning trip, and creates a new trip only when
     * neither is set.
     */
    private suspend fun ensureInterviewTripId(): Long {
        editingTripId?.let { return it }
        planningTripId?.let { return it }
        val id = tripRepository.createTrip(
            title = context.getString(R.string.msg_default_tour_title),
            interestsSummary = context.getString(R.string.interests_default_sightseeing),
            placeIds = emptyList(),
            interviewInProgress = true,
        )
        planningTripId = id
        bindComposerTrip(id)
        // The keep-alive is taken only while hands-free is on, the interview phase is shown, the
        // guide has not taken over and mic permission is granted.
        if (_handsFreeEnabled.value &&
            _phase.value == CreateTourPhase.Interview &&
            !interviewForegroundSession.yieldedToGuide.value &&
            hasMicPermission()
        ) {
            handsFreeKeepAlive.acquire(
                "create_tour",
                context.getString(R.string.notify_hands_free_interview),
                tripId = id,
            )
        }
        // A newly created trip has no answers yet.
        userAnsweredInterview = false
        return id
    }

    private fun canUseInterview(
        requireIdle: Boolean = false,
        allowTurnInFlight: Boolean = false,
    ): Boolean {
        // Sign-in is checked before connectivity, so its message wins when both fail.
        if (!guideApi.isSignedIn) {
            _message.value = context.getString(R.string.msg_sign_in_continue)
            return false
        }
        if (!networkMonitor.isOnline.value) {
            _message.value = GuideServiceUnavailable.interviewOffline(context)
            return false
        }
        val state = interviewState.value
        if (!allowTurnInFlight && state is InterviewPipelineState.Processing) {
            return false
        }
        if (requireIdle) {
            // Error counts as idle so the user can retry after a failure.
            return state is InterviewPipelineState.Idle ||
                state is InterviewPipelineState.Error
        }
        return true
    }

    private data class InterviewFgsSnapshot(
        val handsFree: Boolean,
        val phase: CreateTourPhase,
        val recording: Boolean,
        val yieldedToGuide: Boolean,
    )

    private data class InterviewLoopSnapshot(
        val state: InterviewPipelineState,
        val isQueuePlaying: Boolean,
        val queuedCount: Int,
        val handsFree: Boolean,
        val phase: CreateTourPhase,
    )

    private companion object
}
