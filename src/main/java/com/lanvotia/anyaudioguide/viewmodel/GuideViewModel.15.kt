package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripUi
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.HandsFreeWaitingPolicy
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File

class GuideViewModel(
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val context: Context
) : ViewModel() {
    private val log = AppLogger.get(context)

    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    /** Guide turns waiting while another pipeline is in-flight. */
    private val turnQueue = GuideTurnQueue()

    // While the camera holds playback, queued guide turns are not drained.
    private var cameraHoldingPlayback: Boolean = false
    private val _queueStrip = MutableStateFlow(
        GuideQueueStripUi(queuedCount = 0, inFlightStuck = false)
    )
    private var inFlightSinceMs: Long? = null
    private var stuckWatch: Job? = null

    /** Ephemeral id of the queued turn that is currently running (single active at a time). */
    private var activeTurnEphemeralId: Long? = null

    private companion object

    /** Drop only the queued turn's short-lived "Sending…" bubble — never the understanding strip. */
    private fun clearSendingPlaceholder(ephemeralId: Long?) {
        val before = _ephemeralChatMessages.value
        val after = if (ephemeralId != null) {
            before.filter { it.id != ephemeralId }
        } else {
            // A null id clears every "Sending…" placeholder but leaves other ephemeral items, such
            // as the understanding strip.
            before.filterNot { GuideTurnQueue.isSendingPlaceholderId(it.id) }
        }
        // Emits only when something was removed, so collectors see no redundant update.
        if (after.size != before.size) {
            _ephemeralChatMessages.value = after
            log.ui("sending_cleared", "id=${ephemeralId ?: "all"}")
        }
    }

    /** After Room reload, drop pending user "Sending…" bubbles that match a persisted turn. */
    private fun reconcileSendingPlaceholder(persisted: List<ChatMessageItem>) {
        val pendingPlaceholders = _ephemeralChatMessages.value
            .filter { GuideTurnQueue.isSendingPlaceholderId(it.id) }
            .takeIf { it.isNotEmpty() } ?: return
        val photoLabel = context.getString(R.string.msg_photo_label)
        var updated = _ephemeralChatMessages.value
        for (pending in pendingPlaceholders) {
            // A persisted row counts only if it is the user's own turn created no more than 30 s
            // before the bubble. Image bubbles match any row with an image, text and audio bubbles
            // match on identical text, and the photo label matches either the label or an image
            // row.
            val matched = persisted.firstOrNull { row ->
                row.isFromSelf &&
                    row.role.equals("user", ignoreCase = true) &&
                    row.createdAt >= pending.createdAt - 30_000L &&
                    (
                        (pending.imagePath != null && !row.imagePath.isNullOrBlank()) ||
                            (pending.imagePath == null && pending.audioPath == null && row.text == pending.text) ||
                            (pending.audioPath != null && row.text == pending.text) ||
                            (
                                pending.text == photoLabel &&
                                    (row.text == photoLabel || !row.imagePath.isNullOrBlank())
                                )
                        )
            }
            if (matched != null) {
                // Keep the recorded audio on the persisted turn when it has none yet.
                val pendingAudio = pending.audioPath?.takeIf { File(it).exists() }
                if (pendingAudio != null && matched.audioPath.isNullOrBlank()) {
                    viewModelScope.launch {
                        tripRepository.updateTurnAudioPath(matched.id, pendingAudio)
                        log.ui("sending_audio_attached", "turnId=${matched.id}")
                    }
                }
                // Filters the running copy, so several placeholders can be removed in one pass and
                // published once.
                updated = updated.filterNot { it.id == pending.id }
                // The persisted row now stands for this turn, so it is no longer tracked as the
                // active one.
                if (activeTurnEphemeralId == pending.id) activeTurnEphemeralId = null
            }
        }
        if (updated.size != _ephemeralChatMessages.value.size) {
            _ephemeralChatMessages.value = updated
            log.ui("sending_reconciled", "")
        }
    }

    /** After Room reload, drop the understanding placeholder once a persisted user turn carries its text. */
    private fun reconcileUnderstandingPlaceholder(persisted: List<ChatMessageItem>) {
        // -3 is the id of the understanding placeholder.
        val stt = _ephemeralChatMessages.value
            .firstOrNull { it.id == -3L }
            ?: return
        val text = stt.text.trim()
        // The strip still shows a generic label rather than a transcript, so there is nothing to
        // match against yet.
        if (text.isEmpty() ||
            text == context.getString(R.string.msg_voice_message) ||
            text == context.getString(R.string.guide_status_transcribing_title)
        ) {
            return
        }
        // Understanding placeholders get a wider 60 s window than "Sending…" bubbles, and the text
        // must match after trimming.
        val matched = persisted.firstOrNull { row ->
            row.isFromSelf &&
                row.role.equals("user", ignoreCase = true) &&
                row.createdAt >= stt.createdAt - 60_000L &&
                row.text.trim() == text
        } ?: return
        // Keep the recorded audio on the persisted turn when it has none yet.
        val pendingAudio = stt.audioPath?.takeIf { File(it).exists() }
        if (pendingAudio != null && matched.audioPath.isNullOrBlank()) {
            viewModelScope.launch {
                tripRepository.updateTurnAudioPath(matched.id, pendingAudio)
                log.ui("understanding_audio_attached", "turnId=${matched.id}")
            }
        }
        clearUnderstandingPlaceholder()
    }

    // ── Turn queue ──────────────────────────────────────────────────

    private fun syncQueueClock(state: GuidePipelineState) {
        val inFlight = HandsFreeWaitingPolicy.isTurnInFlight(state)
        if (inFlight) {
            // Only the idle-to-in-flight transition stamps the clock and arms the watch, so
            // repeated in-flight states keep the original start time.
            if (inFlightSinceMs == null) {
                inFlightSinceMs = System.currentTimeMillis()
                watchInFlightStuck()
            }
        } else {
            if (inFlightSinceMs != null) {
                inFlightSinceMs = null
                stuckWatch?.cancel()
            }
        }
        publishQueueStrip()
    }

    /** Re-publish the queue strip once the in-flight turn has run for 90 s. */
    private fun watchInFlightStuck() {
        stuckWatch?.cancel()
        val elapsed = inFlightElapsedMs() ?: 0L
        // Counts from the recorded start, e.g. 30 s in flight leaves a 60 s delay.
        val remaining = 90_000L - elapsed
        // Already past 90 s, so no timer is armed; the caller's publishQueueStrip reports the
        // stuck state directly.
        if (remaining <= 0L) return
        stuckWatch = viewModelScope.launch {
            delay(remaining)
            // Re-checked after the delay because the turn may have finished meanwhile.
            if (isGuideTurnInFlight()) publishQueueStrip()
        }
    }

    private fun inFlightElapsedMs(): Long? {
        val since = inFlightSinceMs ?: return null
        return System.currentTimeMillis() - since
    }

    private fun publishQueueStrip() {
        val elapsed = inFlightElapsedMs()
        _queueStrip.value = GuideQueueStripUi(
            queuedCount = turnQueue.size(),
            inFlightStuck = GuideQueueStripPolicy.inFlightStuck(elapsed)
        )
    }

    private fun isGuideTurnInFlight(): Boolean {
        val pipeline = guideRepository.pipelineState.value
        // The job check covers a pipeline that is running before its state reports in-flight.
        return HandsFreeWaitingPolicy.isTurnInFlight(pipeline) ||
            guideRepository.isPipelineJobActive()
    }

    /** Start now when idle, or enqueue behind the current turn. */
    private fun submitOrEnqueueTurn(item: GuideTurnQueueItem) {
        // A non-empty queue forces enqueueing even when idle, so a new turn never jumps ahead of
        // waiting ones.
        if (!isGuideTurnInFlight() && turnQueue.isEmpty()) {
            // Idle but the repository refused the start, so the item is parked and drain retries
            // it instead of dropping the turn.
            if (!startQueuedTurn(item)) {
                turnQueue.enqueue(item)
                log.ui("guide_turn_enqueued_busy", "id=${item.ephemeralId} queued=${turnQueue.size()}")
                publishQueueStrip()
                drainTurnQueue()
            } else {
                applyPipelineStartStatus(item)
            }
            return
        }
        turnQueue.enqueue(item)
        log.ui("guide_turn_enqueued", "id=${item.ephemeralId} queued=${turnQueue.size()}")
        publishQueueStrip()
        drainTurnQueue()
    }

    /**
     * Start the next queued turn unless the camera holds playback.
     * Returns true when a queued item began.
     */
    private fun drainTurnQueue(): Boolean {
        // The queue is left intact while the camera holds playback.
        if (cameraHoldingPlayback) {
            log.ui("guide_turn_drain_held", "reason=camera queued=${turnQueue.size()}")
            return false
        }
        return turnQueue.drain { item ->
            val started = startQueuedTurn(item)
            if (started) applyPipelineStartStatus(item)
            publishQueueStrip()
            log.ui(
                if (started) "guide_turn_drain" else "guide_turn_drain_busy",
                "id=${item.ephemeralId} remaining=${turnQueue.size()}"
            )
            started
        }
    }

    private fun startQueuedTurn(item: GuideTurnQueueItem): Boolean {
        val previousActive = activeTurnEphemeralId
        activeTurnEphemeralId = item.ephemeralId
        val started = when {
            // Image plus audio is checked first because the audio-only branch would otherwise
            // catch it.
            item.audioFile != null && item.imageFile != null ->
                guideRepository.runPipelineFromImageAndAudio(
                    item.tripId,
                    item.imageFile,
                    item.audioFile,
                    item.stopId,
                    isHandsFreeFlow = item.afterSilenceStop,
                    requireWakePhrase = item.requireWakePhrase
                )
            item.audioFile != null ->
                guideRepository.runPipeline(
                    item.tripId,
                    item.audioFile,
                    item.stopId,
                    isHandsFreeFlow = item.afterSilenceStop,
                    requireWakePhrase = item.requireWakePhrase
                )
            // An image with no text runs the image pipeline; an image with text goes through the
            // text pipeline as an attached photo.
            item.imageFile != null && item.text.isNullOrBlank() ->
                guideRepository.runPipelineFromImage(item.tripId, item.imageFile, item.stopId)
            else ->
                guideRepository.runPipelineFromText(
                    item.tripId,
                    item.text.orEmpty(),
                    item.stopId,
                    photoFile = item.imageFile,
                    mediaId = item.mediaId
                )
        }
        if (!started) {
            activeTurnEphemeralId = previousActive
        } else if (previousActive != null && previousActive != item.ephemeralId) {
            clearSendingPlaceholder(previousActive)
        }
        return started
    }

}
