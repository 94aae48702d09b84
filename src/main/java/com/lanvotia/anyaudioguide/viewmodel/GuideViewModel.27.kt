package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class GuideViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val voiceSession: VoiceSessionController,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val tripSync: TripSync,
    private val log: AppLogger,
) : ViewModel() {

    /**
     * Started eagerly, so chatMessages.value is current for synchronous reads such as
     * resendAfterServiceError. Live and stored messages are merged, messages from other trips are
     * filtered out, and dismissed guide replies are dropped last.
     */
    val chatMessages: StateFlow<List<ChatMessageItem>> =
        combine(guideRepository.chatMessages, tripRepository.chatMessagesForTrip) { liveMessages, storedMessages ->
            mergeChatMessages(stored = storedMessages, live = liveMessages)
        }
            .combine(tripRepository.activeTrip) { messages, trip ->
                filterAwayTripChatMessages(messages, trip)
            }
            .combine(tripRepository.dismissedChatSignatures) { messages, dismissed ->
                messages.filterNot { item ->
                    if (item.isUser) return@filterNot false
                    // A guide reply with no attachment has no signature, so it cannot be dismissed
                    // here.
                    val attachmentId = item.attachment?.identifier ?: return@filterNot false
                    stableGuideMessageSignature(item.text, attachmentId) in dismissed
                }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _chatHistoryRetryPending = MutableStateFlow(false)

    // Stop-advance bar hidden for this session only.
    private val _stopBarHiddenThisSession = MutableStateFlow(false)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _showFreeTourCapDialog = MutableStateFlow(false)
    private val turnQueue = GuideTurnQueue()
    var activeTurnEphemeralId: Long? = null
        private set
    private var stopConfirmBusy = false
    private var guideAutoPlayHeld = false
    private var guideHoldStoppedPath: String? = null
    private var guideWaitingAtHoldPath: String? = null
    private var lastAutoPlayedPath: String? = null

    /** Apply server plan after leg removal (stop-safety). */
    fun confirmPendingStopChange() {
        // One flag guards both confirm and cancel, so only one stop-change request runs at a time
        // and repeated taps are ignored.
        if (stopConfirmBusy) return
        val pending = tripRepository.pendingStopConfirm.value ?: return
        stopConfirmBusy = true
        viewModelScope.launch {
            try {
                // A thrown error and a false result are treated alike. The pending change is kept,
                // so the user can try again.
                val result = runCatching {
                    tripSync.pullPlanFromServer(pending.tripId, true)
                }.getOrNull() ?: false
                if (!result) {
                    _message.value = context.getString(R.string.stop_safety_apply_failed)
                    log.warn(AppLogger.Area.NETWORK, "stop_safety_apply_fail", "tripId=${pending.tripId}")
                    return@launch
                }
                tripRepository.discardPendingStopChange()
                log.ui("stop_safety_applied", "tripId=${pending.tripId}")
            } finally {
                // Cleared in finally, so a failure or cancellation never leaves both stop actions
                // locked.
                stopConfirmBusy = false
            }
        }
    }

    /** Keep the current plan: sync it and drop the pending stop change. */
    fun cancelPendingStopChange() {
        if (stopConfirmBusy) return
        val pending = tripRepository.pendingStopConfirm.value ?: return
        stopConfirmBusy = true
        viewModelScope.launch {
            try {
                runCatching { tripSync.syncPayload(pending.tripId) }.fold(
                    onSuccess = {
                        tripRepository.discardPendingStopChange()
                        log.ui(
                            "stop_safety_kept",
                            "tripId=${pending.tripId} removed=${pending.removedNames.size}",
                        )
                    },
                    onFailure = { t ->
                        _message.value = context.getString(R.string.stop_safety_restore_failed)
                        log.warn(AppLogger.Area.NETWORK, "stop_safety_restore_fail", t.message ?: "error")
                    },
                )
            } finally {
                stopConfirmBusy = false
            }
        }
    }

    /** Remove one queued turn before network send (and clear its chat placeholder). */
    fun cancelQueuedMessage(ephemeralId: Long) {
        // An id that is not queued, for example one already sent, changes nothing.
        if (!turnQueue.remove(ephemeralId)) return
        clearSendingPlaceholder(ephemeralId)
        if (activeTurnEphemeralId == ephemeralId) {
            activeTurnEphemeralId = null
        }
        publishQueueStrip()
        log.ui("guide_turn_cancel_queued", "id=$ephemeralId remaining=${turnQueue.size()}")
    }

    /** Cancel a stuck in-flight turn, or else drop the oldest queued message. */
    fun skipQueuedHead() {
        // A stuck in-flight turn takes priority over the waiting queue.
        if (GuideQueueStripPolicy.inFlightStuck(inFlightElapsedMs())) {
            val inFlightId = activeTurnEphemeralId
            guideRepository.cancelPipeline()
            if (inFlightId != null) clearSendingPlaceholder(inFlightId)
            // The active id is cleared only if it still names the turn that was just cancelled.
            if (activeTurnEphemeralId == inFlightId) activeTurnEphemeralId = null
            log.ui("guide_turn_skip_inflight", "id=$inFlightId")
            return
        }
        val head = turnQueue.dequeue() ?: return
        clearSendingPlaceholder(head.ephemeralId)
        publishQueueStrip()
        log.ui("guide_turn_skip_head", "id=${head.ephemeralId} remaining=${turnQueue.size()}")
    }

    /** Clear the waiting queue and its send placeholders; with nothing waiting, skip a stuck in-flight turn. */
    fun clearTurnQueue() {
        // The queue is snapshotted before clearing so that each waiting item's placeholder can
        // still be removed.
        val waiting = turnQueue.snapshot()
        turnQueue.clear()
        for (item in waiting) {
            clearSendingPlaceholder(item.ephemeralId)
        }
        // When nothing was waiting, this falls through to skipQueuedHead to cancel a stuck
        // in-flight turn.
        if (waiting.isEmpty() && GuideQueueStripPolicy.inFlightStuck(inFlightElapsedMs())) {
            skipQueuedHead()
            return
        }
        publishQueueStrip()
        log.ui("guide_turn_queue_cleared", "n=${waiting.size}")
    }

    /** Re-send last user prompt after a guide service error. */
    fun resendAfterServiceError() {
        val history = chatMessages.value
        // Only acts when the newest message is a service-trouble error.
        val lastError = history.lastOrNull() ?: return
        if (!GuideServiceUnavailable.isServiceTrouble(context, lastError.text)) return
        log.ui("chat_resend", "turnId=${lastError.id}")
        // A hands-free recording is cancelled. Other voice modes are left as they are.
        if (voiceSession.isRecording && voiceSession.activeMode == VoiceInputMode.HandsFree) {
            cancelActiveRecording("chat_resend")
        }
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        // Drop the error bubble and send the last user prompt again.
        viewModelScope.launch {
            // Ephemeral items such as send placeholders are excluded from the user-prompt search
            // and from the seeded history.
            val cleaned = history.filter { !it.isEphemeral }
            val lastUser = cleaned.lastOrNull { it.isUser } ?: return@launch
            // The error bubble is dismissed before the blank-query and no-trip checks. It is
            // removed even when nothing is re-sent.
            guideRepository.dismissAssistantMessage(lastError.id)
            val seeds = cleaned.takeUpTo(lastUser.id)
            val query = lastUser.text.trim()
            if (query.isBlank()) return@launch
            resetAutoPlayTracking()
            guideRepository.seedChatHistory(seeds)
            val trip = tripRepository.activeTrip.value ?: return@launch
            // If the bar is not hidden for this trip, the session-only hide is reset.
            if (!guideRepository.isStopAdvanceBarHiddenForTrip(trip)) {
                _stopBarHiddenThisSession.value = false
            }
            guideRepository.sendChatMessageTracked(query = query, trip = trip) { trip.currentPosition }
        }
    }

    /** Stop guide audio and hold auto-play while the planner is open. */
    fun holdGuideAudioForPlanner() {
        // A repeated hold is ignored so that the paths saved by the first hold are kept.
        if (guideAutoPlayHeld) return
        log.ui("guide_auto_play_held", "reason=planner")
        guideAutoPlayHeld = true
        val playback = guideAudioPlayer.state.value
        val playing = guideRepository.pipelineState.value as? GuidePipelineState.Playing
        // Notes a pipeline clip that is neither the loaded clip nor already auto-played. On
        // release, only its presence is logged.
        guideWaitingAtHoldPath =
            playing?.audioPath?.takeIf { path ->
                path != playback.audioPath && path != lastAutoPlayedPath
            }
        // A loaded but paused clip is stopped as well.
        if (playback.isPlaying || playback.audioPath != null) {
            guideHoldStoppedPath = playback.audioPath
            stopPlayback()
        }
    }

    fun releaseGuideAutoPlayHold() {
        if (!guideAutoPlayHeld) return
        guideAutoPlayHeld = false
        val playing = guideRepository.pipelineState.value as? GuidePipelineState.Playing
        // If the pipeline is still on the clip the hold stopped, that clip is marked complete and
        // recorded as auto-played, so it is not started again.
        if (playing != null && playing.audioPath == guideHoldStoppedPath) {
            lastAutoPlayedPath = playing.audioPath
            guideRepository.onPlaybackComplete()
        }
        guideHoldStoppedPath = null
        log.ui("guide_auto_play_held", "reason=released waiting=${guideWaitingAtHoldPath != null}")
        guideWaitingAtHoldPath = null
        // Auto-play is re-evaluated against the state after the hold is released.
        maybeAutoPlayGuide(guideRepository.pipelineState.value, chatMessages.value)
    }

    fun stopPlayback() {
        log.ui("stop_playback", "")
        clearCannedIntroBusy()
        guideAudioPlayer.stop()
    }

    fun clearMessage() {
        _message.value = null
        // Dismissing the message also drops the pending chat-history retry.
        _chatHistoryRetryPending.value = false
    }

    fun showMessage(text: String) {
        _message.value = text
    }

    fun dismissFreeTourCapDialog() {
        _showFreeTourCapDialog.value = false
    }

    fun hideStopAdvanceBarThisSession() {
        _stopBarHiddenThisSession.value = true
        showMessage(context.getString(R.string.msg_stops_bar_hidden_session))
    }

    private companion object
}
