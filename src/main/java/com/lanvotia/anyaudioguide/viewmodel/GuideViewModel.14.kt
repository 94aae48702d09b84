package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    private val context: Context,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val log: AppLogger,
) : ViewModel() {
    /**
     * Fixed negative ids, each distinct, so each kind of transient bubble can be found and
     * replaced by id.
     */
    private companion object {
        /** Sentinel ephemeral id for the voice-note “understanding” bubble. */
        const val UNDERSTANDING_PLACEHOLDER_ID = -3L

        /** Sentinel ephemeral id for the offline apology bubble. */
        const val OFFLINE_APOLOGY_ID = -2L

        /** Sentinel ephemeral id for the offline-queued user bubble. */
        const val OFFLINE_USER_ID = -1L

        /** Sentinel ephemeral id for the Spotify approve intro bubble. */
        const val SPOTIFY_APPROVE_ID = -5L
    }

    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    private val turnQueue = GuideTurnQueue(
        scope = viewModelScope,
        guardPollMs = GuideViewModelReadinessGate.GUARD_POLL_MS,
    )
    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)

    /** Audio path of the canned clip currently played through the guide player, if any. */
    private var pendingCannedIntroPath: String? = null

    private val _cannedIntroBusy = MutableStateFlow(false)
    private fun queueOfflineRequest(
        request: PendingOfflineGuideRequest,
        userLabel: String,
        imagePath: String?,
        userAudioPath: String?,
    ) {
        _pendingOfflineRequest.value = request
        val timestamp = System.currentTimeMillis()
        val apologyText = GuideServiceUnavailable.offline(context)
        // A duration is read only when a user audio path exists; otherwise it is null.
        val userDurationMs = userAudioPath?.let { AudioFileDuration.durationMs(it) }
        // Replaces the whole ephemeral list, so any placeholder or approve bubble disappears. The
        // apology gets the user bubble's timestamp plus 1 ms, so it is always strictly later.
        _ephemeralChatMessages.value = listOf(
            ChatMessageItem(
                id = OFFLINE_USER_ID,
                role = "user",
                text = userLabel,
                timestampMs = timestamp,
                audioPath = userAudioPath,
                audioDurationMs = userDurationMs,
                imagePath = imagePath,
            ),
            ChatMessageItem(
                id = OFFLINE_APOLOGY_ID,
                role = "assistant",
                text = apologyText,
                timestampMs = timestamp + 1,
                audioPath = null,
                audioDurationMs = null,
            ),
        )
        // Logs only the request type and trip id, never the user label.
        log.ui("offline_queue", "type=${request::class.simpleName} tripId=${request.tripId}")
        viewModelScope.launch {
            playOfflineApology(apologyText)
        }
    }

    private suspend fun playOfflineApology(preferredText: String) {
        // Prefer the cached clip; fall back to a random one, ignoring failures.
        val canned = cannedIntroPlayer.prepareCached(CannedIntroKind.Offline)
            ?: runCatching { cannedIntroPlayer.prepareRandom(CannedIntroKind.Offline) }.getOrNull()
        val text = canned?.text ?: preferredText
        // Only the apology bubble is rewritten. Without a canned clip it keeps the localized text
        // and its audio fields become null.
        _ephemeralChatMessages.value = _ephemeralChatMessages.value.map { item ->
            if (item.id == OFFLINE_APOLOGY_ID) {
                item.copy(
                    text = text,
                    audioPath = canned?.audioFile?.absolutePath,
                    audioDurationMs = canned?.audioFile?.absolutePath?.let { AudioFileDuration.durationMs(it) },
                )
            } else {
                item
            }
        }
        if (canned != null) {
            // Recorded before playback starts, so clearEphemeralOfflineUi knows there is a canned
            // clip to stop.
            pendingCannedIntroPath = canned.audioFile.absolutePath
            _cannedIntroBusy.value = true
            guideAudioPlayer.play(
                filePath = canned.audioFile.absolutePath,
                message = context.getString(R.string.media_offline_notice),
                title = context.getString(R.string.media_brand_name),
            )
        }
    }

    private fun showSpotifyApproveChat(text: String, audioPath: String?) {
        // Blank text shows no bubble and plays nothing, even when an audio path is given.
        if (text.isBlank()) {
            return
        }
        val duration = audioPath?.let { AudioFileDuration.durationMs(it) }
        val approveItem = ChatMessageItem(
            id = SPOTIFY_APPROVE_ID,
            role = "assistant",
            text = text,
            audioPath = audioPath,
            audioDurationMs = duration,
        )
        // Dropping any earlier approve bubble before appending keeps at most one, always at the
        // end of the list.
        _ephemeralChatMessages.value = _ephemeralChatMessages.value
            .filterNot { it.id == SPOTIFY_APPROVE_ID } + approveItem
        log.ui("spotify_approve_chat", "hasAudio=${audioPath != null}")
        if (audioPath != null) {
            pendingCannedIntroPath = audioPath
            _cannedIntroBusy.value = true
            guideAudioPlayer.play(
                filePath = audioPath,
                message = context.getString(R.string.media_spotify_approve),
                title = context.getString(R.string.media_brand_name),
            )
        }
    }

    private fun clearEphemeralOfflineUi() {
        _ephemeralChatMessages.value = emptyList()
        // The player is stopped only while a canned clip path is recorded, so clearing the list
        // alone does not halt other playback.
        if (pendingCannedIntroPath != null) {
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
        }
    }

    /** Shows a pending user bubble while speech-to-text runs. */
    private fun showUnderstandingPlaceholder(
        audioPath: String? = null,
        imagePath: String? = null,
        ephemeralId: Long = UNDERSTANDING_PLACEHOLDER_ID,
    ) {
        val timestamp = System.currentTimeMillis()
        val label = context.getString(R.string.msg_voice_message)
        val durationMs = audioPath?.let { AudioFileDuration.durationMs(it) }
        val deliveryStage = TurnUserDeliveryStage.SPEECH_TO_TEXT
        // Same replace-then-append rule, keyed on the given id, so repeated calls never duplicate
        // the bubble.
        _ephemeralChatMessages.value = _ephemeralChatMessages.value
            .filterNot { it.id == ephemeralId } + ChatMessageItem(
                id = ephemeralId,
                role = "user",
                text = label,
                timestampMs = timestamp,
                audioPath = audioPath,
                audioDurationMs = durationMs,
                imagePath = imagePath,
                deliveryLabel = userDeliveryCopy(deliveryStage),
                deliveryStage = deliveryStage,
            )
        log.ui("understanding_placeholder", "id=$ephemeralId audio=${audioPath != null}")
    }

    /** Optimistic local user bubble for a turn being sent. */
    private fun showSendingPlaceholder(
        ephemeralId: Long = turnQueue.nextEphemeralId(),
        imagePath: String? = null,
        audioPath: String? = null,
        label: String = context.getString(R.string.msg_photo_label),
        guestSelfPost: Boolean = false,
    ): Long {
        val timestamp = System.currentTimeMillis()
        // The turn will queue when one is already in flight or others are waiting. The stage may
        // be null, and then the bubble has no delivery label.
        val deliveryStage = TurnUserDeliveryStatus.onSubmit(
            willQueue = isGuideTurnInFlight() || !turnQueue.isEmpty,
            hasPhoto = imagePath != null,
            hasAudio = audioPath != null,
            requiresClientReadiness = guestSelfPost,
        )
        // A blank label falls back to the photo label, so the bubble never shows empty text.
        val resolvedLabel = label.ifBlank { context.getString(R.string.msg_photo_label) }
        val item = ChatMessageItem(
            id = ephemeralId,
            role = "user",
            text = resolvedLabel,
            timestampMs = timestamp,
            audioPath = audioPath,
            audioDurationMs = audioPath?.let { AudioFileDuration.durationMs(it) },
            imagePath = imagePath,
            deliveryLabel = deliveryStage?.let { userDeliveryCopy(it) },
            deliveryStage = deliveryStage,
        )
        _ephemeralChatMessages.value = _ephemeralChatMessages.value
            .filterNot { it.id == ephemeralId } + item
        log.ui(
            "sending_placeholder",
            "id=$ephemeralId image=${imagePath != null} audio=${audioPath != null} labelLen=${item.text.length}",
        )
        return ephemeralId
    }

    /**
     * The when is exhaustive, so a new stage fails to compile until it has its own string.
     */
    private fun userDeliveryCopy(stage: TurnUserDeliveryStage): String =
        when (stage) {
            TurnUserDeliveryStage.QUEUED -> context.getString(R.string.msg_queued)
            TurnUserDeliveryStage.UPLOADING -> context.getString(R.string.msg_uploading)
            TurnUserDeliveryStage.SPEECH_TO_TEXT -> context.getString(R.string.msg_speech_to_text)
            TurnUserDeliveryStage.PREPARING -> context.getString(R.string.msg_preparing)
            TurnUserDeliveryStage.WAITING_FOR_ANSWER -> context.getString(R.string.msg_waiting_for_answer)
        }

    private fun patchEphemeralDelivery(ephemeralId: Long, stage: TurnUserDeliveryStage?) {
        val previous = _ephemeralChatMessages.value
        val updated = TurnUserDeliveryStatus.transitionEphemeral(
            messages = previous,
            id = ephemeralId,
            stage = stage,
            deliveryLabel = stage?.let { userDeliveryCopy(it) },
        )
        _ephemeralChatMessages.value = updated
        // Logs only when the transition actually changed the list, so repeating the same stage
        // stays silent.
        if (updated != previous) {
            log.ui("delivery_status", "id=$ephemeralId stage=$stage")
        }
    }

    private fun applyPipelineStartStatus(item: GuideTurnQueueItem) {
        val pipelineStage = TurnUserDeliveryStatus.onPipelineStart(
            hasPhoto = item.imageFile != null && item.audioFile == null,
            hasAudio = item.audioFile != null,
        )
        val current = _ephemeralChatMessages.value.firstOrNull { it.id == item.ephemeralId }
        // Only a bubble with no stage, a QUEUED one, or one already at the pipeline stage is
        // moved; a bubble at any other stage keeps it, and a missing bubble is left alone.
        if (current != null && (
                current.deliveryStage == null ||
                    current.deliveryStage == TurnUserDeliveryStage.QUEUED ||
                    current.deliveryStage == pipelineStage
                )
        ) {
            patchEphemeralDelivery(item.ephemeralId, pipelineStage)
        }
    }
}
