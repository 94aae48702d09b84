package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewTurnDrainPolicy
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.media.ImageStorage
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CreateTourViewModel(
    private val context: Context,
    private val interviewRepository: InterviewRepository,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val appSettings: AppSettingsRepository,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val interviewForegroundSession: InterviewForegroundSession,
    private val locationTracker: LocationTracker,
    private val log: AppLogger,
) : ViewModel() {

    var editingTripId: Long? = null
    var planningTripId: Long? = null

    val interviewState: StateFlow<InterviewPipelineState> = interviewRepository.state

    private val _pendingInterviewImagePath = MutableStateFlow<String?>(null)

    private val _composerDraft = MutableStateFlow("")

    private val _phase = MutableStateFlow(CreateTourPhase.Setup)

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _handsFreeEnabled = MutableStateFlow(true)

    private val _ttsSuppressed = MutableStateFlow(false)

    private val turnQueue = GuideTurnQueue()

    private companion object

    /** Starts GPS tracking for the interview when enabled in settings and permitted. */
    private suspend fun maybeAcquireInterviewGps() {
        if (!appSettings.isGpsEnabled()) return
        if (!locationTracker.hasPermission()) return
        locationTracker.acquire("interview")
    }

    fun onCreateTourVisible() {
        interviewForegroundSession.allowInterview()
    }

    fun disableHandsFree() {
        _handsFreeEnabled.value = false
        discardActiveRecording()
    }

    fun endInterviewForegroundSession() {
        disableHandsFree()
        // The release tag matches the "create_tour" tag used by acquire.
        handsFreeKeepAlive.release("create_tour")
        log.ui("interview_fgs_ended_for_guide", "")
    }

    fun enableHandsFree(): Boolean {
        if (_phase.value != CreateTourPhase.Interview) return false
        if (!hasMicPermission()) {
            _message.value = context.getString(R.string.guide_mic_required_hands_free)
            return false
        }
        interviewForegroundSession.allowInterview()
        // Turning hands-free back on also lifts a previous audio mute.
        if (_ttsSuppressed.value) {
            setAudioMuted(false)
        }
        _handsFreeEnabled.value = true
        handsFreeKeepAlive.acquire(
            "create_tour",
            context.getString(R.string.notify_hands_free_interview),
            planningTripId ?: editingTripId,
        )
        maybeStartAutoRecording()
        return true
    }

    fun onMicPermissionGranted() {
        // The keep-alive and auto-recording are restored only while hands-free is on, the
        // interview phase is active, and the session has not yielded to the guide.
        if (_handsFreeEnabled.value &&
            _phase.value == CreateTourPhase.Interview &&
            !interviewForegroundSession.yieldedToGuide.value
        ) {
            handsFreeKeepAlive.acquire(
                "create_tour",
                context.getString(R.string.notify_hands_free_interview),
                planningTripId ?: editingTripId,
            )
            maybeStartAutoRecording()
            log.ui("mic_permission_granted_resync", "interviewHandsFree=true")
        }
    }

    /**
     * Processing and Speaking count as busy even when no pipeline job is active. In any other
     * state, the job flag decides.
     */
    private fun isInterviewTurnInFlight(): Boolean =
        when (interviewState.value) {
            is InterviewPipelineState.Processing,
            is InterviewPipelineState.Speaking,
            -> true
            else -> interviewRepository.isPipelineJobActive()
        }

    private fun showQueuedTurnBubble(item: GuideTurnQueueItem) {
        // With blank text, the bubble is labelled as a voice message when audio is present, and as
        // a photo otherwise.
        val label = item.text?.takeIf { it.isNotBlank() }
            ?: if (item.audioFile != null) {
                context.getString(R.string.msg_voice_message)
            } else {
                context.getString(R.string.msg_photo_label)
            }
        // A captured file's path takes priority over the quoted image path.
        val imagePath = item.imageFile?.absolutePath ?: item.imagePath
        interviewRepository.showPendingUserTurn(
            ephemeralId = item.ephemeralId,
            label = label,
            imagePath = imagePath,
            audioPath = item.audioFile?.absolutePath,
        )
    }

    private fun startQueuedTurn(item: GuideTurnQueueItem): Boolean {
        // Any live recording is dropped before a queued turn is submitted.
        discardActiveRecording()
        return when {
            item.audioFile != null ->
                interviewRepository.submitAnswerAudio(
                    item.audioFile,
                    autoStoppedAfterSilence = item.afterSilenceStop,
                    requireWakePhrase = item.requireWakePhrase,
                    ephemeralId = item.ephemeralId,
                )
            else ->
                interviewRepository.submitAnswerText(
                    item.text.orEmpty(),
                    item.imageFile,
                    item.mediaId,
                    item.imagePath,
                    item.ephemeralId,
                )
        }
    }

    private fun submitOrEnqueueTurn(item: GuideTurnQueueItem) {
        // A new turn starts directly only when nothing is in flight and no earlier turn is
        // waiting, so queued turns keep their order. If the start is refused, it falls through and
        // is queued like any other.
        val canStartNow = !isInterviewTurnInFlight() && turnQueue.isEmpty()
        if (canStartNow && startQueuedTurn(item)) return
        showQueuedTurnBubble(item)
        turnQueue.enqueue(item)
        log.ui("interview_turn_enqueued", "id=${item.ephemeralId} queued=${turnQueue.size()}")
        // Draining right after enqueueing covers the case where the pipeline went idle between the
        // check above and the enqueue.
        drainTurnQueue()
    }

    /** Remove a turn still waiting to send — does not stop AI playback or an in-flight reply. */
    fun cancelQueuedInterviewMessage(ephemeralId: Long) {
        // A turn that has already started or was already cancelled is not found here, and its
        // bubble is left alone.
        if (!turnQueue.remove(ephemeralId)) return
        interviewRepository.clearPendingUserTurn(ephemeralId)
        log.ui("interview_turn_cancel_queued", "id=$ephemeralId remaining=${turnQueue.size()}")
    }

    private fun drainTurnQueue(): Boolean {
        if (turnQueue.isEmpty()) return false
        // A running pipeline job blocks draining even when the observed state already reads as
        // ready.
        if (interviewRepository.isPipelineJobActive()) return false
        if (!InterviewTurnDrainPolicy.isReadyToDrain(interviewState.value)) return false
        // The callback's result is passed back to the queue. A turn that failed to start is logged
        // as busy rather than started.
        return turnQueue.drain { next ->
            val started = startQueuedTurn(next)
            log.ui(
                if (started) "interview_turn_drain" else "interview_turn_drain_busy",
                "id=${next.ephemeralId} remaining=${turnQueue.size()}",
            )
            started
        }
    }

    fun sendTextAnswer(
        text: String,
        quotedImagePath: String? = null,
        quotedServerMediaId: Long? = null,
    ) {
        if (_phase.value != CreateTourPhase.Interview) return
        if (!canUseInterview(allowText = true)) return
        val trimmed = text.trim()
        val pendingImage = _pendingInterviewImagePath.value?.let { File(it) }
        // A quoted image is attached only if its local file still exists. Otherwise only the media
        // id, if any, identifies it.
        val quotedImage = quotedImagePath?.let { File(it).takeIf { f -> f.exists() } }
        val imageFile = pendingImage ?: quotedImage
        // A freshly attached image takes precedence, and the quoted server media id is then
        // dropped, so the turn carries one image source.
        val mediaId = if (pendingImage != null) null else quotedServerMediaId
        // An empty submission returns before anything is cleared, so the draft and any pending
        // image stay in place.
        if (trimmed.isEmpty() && imageFile == null && mediaId == null) return
        _composerDraft.value = ""
        discardActiveRecording()
        _pendingInterviewImagePath.value = null
        markInterviewAnswered()
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                ephemeralId = turnQueue.nextEphemeralId(),
                tripId = planningTripId ?: editingTripId ?: 0L,
                audioFile = null,
                text = trimmed,
                imageFile = imageFile,
                mediaId = mediaId,
                imagePath = quotedImagePath,
            ),
        )
    }

    fun createInterviewImageCaptureFile(): File = ImageStorage.createCaptureFile(context)

    fun onInterviewImageCaptured(captureFile: File) {
        viewModelScope.launch {
            processCapturedInterviewImage(captureFile)
        }
    }

    fun onInterviewGalleryImagePicked(uri: Uri) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                persistGalleryImage(uri)
            }.onSuccess { persisted ->
                _pendingInterviewImagePath.value = persisted.absolutePath
            }.onFailure { e ->
                log.ui("interview_image_gallery_failed", e.message.orEmpty())
                _message.value = context.getString(R.string.msg_could_not_import_photo)
            }
        }
    }

    fun discardPendingInterviewImage() {
        // The state is cleared before the background delete, so nothing keeps pointing at a file
        // that is about to disappear.
        val path = _pendingInterviewImagePath.value ?: return
        _pendingInterviewImagePath.value = null
        viewModelScope.launch(Dispatchers.IO) {
            File(path).delete()
        }
    }

    fun toggleInterviewAudio(path: String) {
        // Snapshot before toggle.
        val before = interviewAudioQueue.state.value
        // This is read before toggle() changes the player state. Repair runs only when this press
        // starts or switches playback, not when it stops the path already playing.
        val wasPlayingThis = before.isPlaying && before.currentPath == path
        interviewAudioQueue.toggle(path)
        if (!wasPlayingThis) {
            viewModelScope.launch {
                // A repair failure is only logged. The toggle has already happened, so playback is
                // not rolled back.
                runCatching { interviewRepository.repairMessageAudioOnPlayback(path) }
                    .onFailure { e ->
                        log.ui("interview_audio_play_repair_fail", e.message.orEmpty())
                    }
            }
        }
    }

}
