package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.HeadsetButtonPolicy
import com.lanvotia.anyaudioguide.audio.StageCue
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.media.ImageStorage
import com.lanvotia.anyaudioguide.ui.guide.QuoteForward
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuideViewModel(
    private val context: Context,
    private val voiceSession: VoiceSessionController,
    private val networkMonitor: NetworkMonitor,
    val guideAudioPlayer: GuideAudioPlayer,
    private val stageCuePlayer: StageCuePlayer,
    private val tripMessageSync: TripMessageSync,
    private val log: AppLogger,
) : ViewModel() {
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline
    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val _pendingImagePath = MutableStateFlow<String?>(null)
    private val _composerDraft = MutableStateFlow("")
    private val _handsFreeEnabled = MutableStateFlow(false)

    var tapToSpeakEnabled: Boolean = false
    /** True when playback was paused because the camera opened (not user pause). */
    private var cameraHoldingPlayback: Boolean = false
    private var queuedRoutePreviewBlock: String? = null

    /** Headset single-click: pause/resume replies, or toggle mic when tap-to-speak. */
    fun onHeadsetRecordToggle() {
        val playback = guideAudioPlayer.state.value
        val action = HeadsetButtonPolicy.action(playback.audioPath, playback.isPlaying)
        when (action) {
            HeadsetButtonPolicy.Action.PausePlayback -> {
                guideAudioPlayer.pause()
                log.ui("headset_pause", "path=${playback.audioPath}")
                return
            }
            HeadsetButtonPolicy.Action.ResumePlayback -> {
                // Without an audio path in the player state, the click does nothing.
                val path = playback.audioPath ?: return
                guideAudioPlayer.play(path)
                log.ui("headset_resume", "path=$path pos=${playback.positionMs}")
                return
            }
            HeadsetButtonPolicy.Action.ToggleMic -> Unit
        }
        log.ui("headset_toggle", "recording=${voiceSession.isRecording()}")
        // The mic is not toggled while hands-free is on, whether set by the flag or by the
        // session's mode, or when tap-to-speak is off.
        if (_handsFreeEnabled.value) return
        if (!tapToSpeakEnabled) return
        if (voiceSession.activeMode() == VoiceInputMode.HandsFree) return
        if (!hasMicPermission()) {
            // tryEmit never suspends. With a single buffer slot, a click made while an earlier
            // request is still unconsumed is dropped.
            _headsetPermissionNeeded.tryEmit(Unit)
            return
        }
        if (voiceSession.isRecording()) onRecordStop() else onRecordStart()
    }

    fun holdPlaybackForCamera() {
        cameraHoldingPlayback = true
        guideAudioPlayer.holdForExternalPause()
        log.ui("camera_playback_hold", "path=${guideAudioPlayer.state.value.audioPath}")
    }

    fun resumePlaybackAfterCamera() {
        // Only a hold placed by holdPlaybackForCamera is undone, so a pause made by the user stays
        // paused. The flag is reset first, which makes a repeated call a no-op.
        if (!cameraHoldingPlayback) return
        cameraHoldingPlayback = false
        guideAudioPlayer.resumeHeldPlayback()
        log.ui("camera_playback_resume", "path=${guideAudioPlayer.state.value.audioPath}")
        // The queued engage is flushed only when drainTurnQueue returns false, so queued turns
        // take priority once the camera hold ends.
        if (!drainTurnQueue()) flushQueuedEngage()
    }

    fun sendTextMessage(
        text: String,
        quotedAuthor: String? = null,
        quotedText: String? = null,
        quotedImagePath: String? = null,
        /** Server media id of the quoted bubble when it is already uploaded. */
        quotedServerMediaId: Long? = null,
    ) {
        val trimmed = text.trim()
        val quoteBody = quotedText?.trim().orEmpty()
        // Example: author " ", quote "Nice view", text "Where is this?" gives "Guest: Nice
        // view\n\nWhere is this?". A quote with blank text gives just "Guest: Nice view".
        val messageText = when {
            quoteBody.isNotBlank() && trimmed.isNotBlank() -> {
                val who = quotedAuthor?.trim().orEmpty().ifBlank { "Guest" }
                "$who: $quoteBody\n\n$trimmed"
            }
            quoteBody.isNotBlank() -> {
                val who = quotedAuthor?.trim().orEmpty().ifBlank { "Guest" }
                "$who: $quoteBody"
            }
            else -> trimmed
        }
        log.ui(
            "text_send",
            "len=${messageText.length} online=${networkMonitor.isOnline.value} quoted=${quoteBody.isNotBlank()}",
        )
        // The log above still records blank sends. Returning here changes no state, so a pending
        // photo stays pending.
        if (messageText.isBlank()) return
        val routeBlock = queuedRoutePreviewBlock
        // The route preview block is prepended to the first non-blank message and then cleared, so
        // it goes out at most once.
        val outgoing = if (routeBlock != null) {
            queuedRoutePreviewBlock = null
            "$routeBlock\n\n$messageText"
        } else {
            messageText
        }
        cancelActiveRecording("text_send")
        val trip = _activeTrip.value ?: return
        val target = _stops.value.firstOrNull { it.status == "CURRENT" }
        val pendingFile = _pendingImagePath.value?.let { File(it) }

        // Any role other than "owner" (case-insensitive) posts to the trip chat instead of
        // starting a guide turn. That path needs a server id and a network connection, and it has
        // no offline queue.
        if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
            val tripServerId = trip.serverTripId
            if (tripServerId == null) {
                showMessage(context.getString(R.string.msg_tour_not_synced))
                return
            }
            if (!networkMonitor.isOnline.value) {
                showMessage(context.getString(R.string.msg_offline_reconnect_host))
                return
            }
            // The draft is cleared before the post completes. On failure it is restored to the
            // trimmed input, without the quote prefix or the route block.
            _composerDraft.value = ""
            val quoteMedia = QuoteForward.resolve(quotedImagePath, quotedServerMediaId)
            val toSend = pendingFile ?: quoteMedia.imageFile
            // cleared is true only when a pending photo was used, and that photo is then consumed
            // from the pending slot.
            val cleared = pendingFile != null
            if (cleared) _pendingImagePath.value = null
            val photoLabel = context.getString(R.string.msg_photo_label)
            showSendingPlaceholder(
                imagePath = toSend?.absolutePath ?: quotedImagePath?.takeIf { it.isNotBlank() },
                displayText = if (toSend != null && messageText.isBlank()) photoLabel else messageText,
                featureGuest = true,
            )
            viewModelScope.launch {
                try {
                    tripMessageSync.postUserMessage(
                        tripServerId = trip.id,
                        text = outgoing,
                        imageFile = toSend,
                        // The quoted media id is forwarded only when no photo is attached.
                        attachedMediaId = if (cleared || toSend != null) null else quoteMedia.mediaId,
                    )
                    log.ui(
                        "guest_chat_sent",
                        "tripId=$tripServerId len=${outgoing.length} image=${toSend != null} media=${quoteMedia.mediaId}",
                    )
                    showMessage(context.getString(R.string.msg_sent_to_host))
                } catch (e: ApiException) {
                    clearSendingPlaceholder()
                    _composerDraft.value = trimmed
                    showMessage(e.message ?: context.getString(R.string.msg_could_not_send_message))
                } catch (e: Exception) {
                    clearSendingPlaceholder()
                    _composerDraft.value = trimmed
                    showMessage(e.message ?: context.getString(R.string.msg_could_not_send_message))
                }
            }
            return
        }

        // When the owner is offline, the request is queued with only the pending photo. Quoted
        // media is not resolved on this path.
        if (!networkMonitor.isOnline.value) {
            _composerDraft.value = ""
            val queuedFile = pendingFile
            val cleared = pendingFile != null
            if (cleared) _pendingImagePath.value = null
            queueOfflineRequest(
                request = PendingOfflineGuideRequest.Text(
                    tripId = trip.id,
                    routeStopId = target?.id,
                    text = outgoing,
                    imageFile = queuedFile,
                ),
                userText = messageText,
                imagePath = queuedFile?.absolutePath,
            )
            return
        }

        // This check runs before the draft and pending image are cleared, so a refused start
        // leaves both in place.
        if (!canStartGuideRequest(requireTrip = true, interruptPlayback = false)) return
        _composerDraft.value = ""
        val quoteMedia = QuoteForward.resolve(quotedImagePath, quotedServerMediaId)
        val sendFile = pendingFile ?: quoteMedia.imageFile
        val cleared = pendingFile != null
        if (cleared) _pendingImagePath.value = null
        val photoLabel = context.getString(R.string.msg_photo_label)
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                tripId = trip.id,
                routeStopId = target?.id,
                text = outgoing,
                imageFile = sendFile,
                attachedMediaId = if (cleared) null else quoteMedia.mediaId,
                ephemeralUserMessageId = showSendingPlaceholder(
                    imagePath = sendFile?.absolutePath ?: quotedImagePath?.takeIf { it.isNotBlank() },
                    displayText = when {
                        // When a file is attached, a message equal to the photo label shows only
                        // the label.
                        sendFile != null && (messageText.isBlank() || messageText == photoLabel) ->
                            photoLabel
                        else -> messageText
                    },
                ),
            ),
        )
    }

    fun createImageCaptureFile(): File {
        return ImageStorage.createCaptureFile(context)
    }

    fun onImageCaptured(captureFile: File) {
        viewModelScope.launch {
            processCapturedImage(captureFile)
        }
    }

    fun onGalleryImagePicked(uri: Uri) {
        viewModelScope.launch {
            // The gallery copy runs on the IO dispatcher, and its result is handled back in
            // viewModelScope.
            val persistedResult = withContext(Dispatchers.IO) {
                persistGalleryImage(context, uri)
            }
            persistedResult
                .onFailure { error ->
                    log.ui("image_gallery_failed", error.message.orEmpty())
                    _message.value = context.getString(R.string.msg_could_not_import_photo)
                }
                .onSuccess { persisted ->
                    if (persisted.length() == 0L) {
                        _message.value = context.getString(R.string.msg_could_not_import_photo)
                        return@onSuccess
                    }
                    // Geotagging runs before the path is published as pending.
                    maybeGeotagPendingImage(persisted)
                    _pendingImagePath.value = persisted.absolutePath
                    stageCuePlayer.play(StageCue.PHOTO_SNAP)
                    log.ui("image_gallery_picked", "path=${persisted.absolutePath}")
                }
        }
    }

}
