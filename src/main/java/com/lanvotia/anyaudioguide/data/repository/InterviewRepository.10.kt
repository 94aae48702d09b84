package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.dto.TurnDto
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.domain.usecase.RunInterviewTurnUseCase
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class InterviewRepository(
    internal val context: Context,
    private val runInterviewTurn: RunInterviewTurnUseCase,
    internal val tripMessageSync: TripMessageSync,
) {
    internal val _pipelineRunning = MutableStateFlow(false)
    private val _state = MutableStateFlow<InterviewPipelineState>(InterviewPipelineState.Idle)
    internal val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _draft = MutableStateFlow(TourDraft())

    internal var job: Job? = null
    private var conversationObserverJob: Job? = null

    // Bumped on cancel so in-flight submits can tell they are stale.
    private val submitGeneration = AtomicInteger()

    @Volatile
    private var audioMuted = false

    // ─── Trip state ───
    internal var tripId: Long? = null
    internal var runId: String? = null
    private var interviewCompletePending = false
    @Volatile
    private var pendingUserAudio: PendingUserAudio? = null
    @Volatile
    private var activeTurnEphemeralId: Long = 0L

    // ─── User actions ───

    fun submitAnswerText(
        text: String,
        imageFile: File? = null,
        mediaId: Long? = null,
        imagePath: String? = null,
        ephemeralId: Long = -100L,
    ): Boolean {
        val trimmed = text.trim()
        // Blank text is accepted only together with an image file or media id. Returning false
        // means no turn was started.
        if (trimmed.isBlank() && imageFile == null && mediaId == null) return false
        // A photo-only submission uses the photo label as its transcript text.
        val transcriptBody = trimmed.ifBlank { context.getString(R.string.msg_photo_label) }
        return startTurnJob { gen ->
            activeTurnEphemeralId = ephemeralId
            showSendingPlaceholder(transcriptBody, imageFile?.absolutePath ?: imagePath)
            setState(InterviewPipelineState.Processing)
            // Garbled text is only rejected when no image is attached. The turn then ends with a
            // recoverable error before any upload or network call.
            if (imageFile == null && TranscriptionValidator.isGarbled(trimmed, false)) {
                clearEphemeralPlaceholdersIfCurrent(gen)
                setRecoverableError(gen, context.getString(R.string.stt_abort_not_understood))
                return@startTurnJob
            }
            ensureSubmitActive(gen)
            processUserAnswer(
                transcription = transcriptBody,
                audioPath = null,
                gen = gen,
                imageFile = imageFile,
                mediaId = mediaId,
            )
        }
    }

    fun onRecordingStarted() {
        val s = _state.value
        // Starting a recording is ignored while a turn is processing or a question is playing.
        if (s is InterviewPipelineState.Processing || s is InterviewPipelineState.Speaking) return
        setState(InterviewPipelineState.Recording)
    }

    fun onRecordingCancelled() {
        // Only an active recording falls back to listening. Other states are kept.
        if (_state.value is InterviewPipelineState.Recording) {
            setState(InterviewPipelineState.Listening)
        }
    }

    fun onQuestionPlaybackComplete() {
        if (_state.value !is InterviewPipelineState.Speaking) return
        // Completion waits until the final question's audio finishes, then the realtime
        // subscription is dropped.
        if (interviewCompletePending) {
            interviewCompletePending = false
            unsubscribeTripRealtime()
            setState(InterviewPipelineState.Complete(_draft.value))
        } else {
            setState(InterviewPipelineState.Listening)
        }
    }

    fun cancelInterview() {
        // Invalidate any in-flight submit so a late result is ignored after the session is torn down.
        submitGeneration.incrementAndGet()
        job?.cancel()
        job = null
        _pipelineRunning.value = false
        conversationObserverJob?.cancel()
        conversationObserverJob = null
        interviewCompletePending = false
        pendingUserAudio = null
        unsubscribeTripRealtime()
        tripId = null
        _state.value = InterviewPipelineState.Idle
        _messages.value = emptyList()
        _draft.value = TourDraft()
    }

    // ─── Core interview turn ───

    private suspend fun processUserAnswer(
        transcription: String,
        audioPath: String?,
        gen: Int,
        promoteUser: Boolean = true,
        imageFile: File? = null,
        mediaId: Long? = null,
    ) {
        // The generation is checked again after each suspension point, so work from a cancelled
        // session stops before touching shared state.
        ensureSubmitActive(gen)
        val uploadedMediaId = when {
            imageFile != null -> {
                patchActiveUserDelivery(TurnUserDeliveryStage.UPLOADING)
                val currentTripId = requireTripId()
                val id = tripMessageSync.uploadImageForTurn(currentTripId, imageFile)
                    ?: error("Couldn't upload photo")
                patchActiveUserDelivery(TurnUserDeliveryStatus.afterPhotoUpload())
                id
            }

            else -> {
                // When the user row is not being promoted, the delivery status is left unchanged.
                if (promoteUser) patchActiveUserDelivery(TurnUserDeliveryStage.PREPARING)
                mediaId
            }
        }

        if (promoteUser) {
            promoteUserPlaceholder(
                text = transcription,
                audioPath = audioPath,
                imagePath = imageFile?.absolutePath,
            )
        }
        // History is read after the placeholder promotion. Ephemeral rows are excluded from both
        // the turns sent and the user-turn count.
        val turns = _messages.value
            .filterNot { isEphemeralRow(it.id) }
            .map { TurnDto(role = it.role, content = it.text) }

        // Number of user answers so far, excluding ephemeral rows.
        val userTurnCount = turns.count { it.role == "user" }

        val isOpener = false

        ensureTripRealtime()
        ensureSubmitActive(gen)
        val result = try {
            runInterviewTurn(
                tripId = requireTripId(),
                turns = turns,
                draft = _draft.value.toDto(),
                turnCount = userTurnCount,
                isOpenerTurn = isOpener,
                runId = runId,
                generateQuestionAudio = !audioMuted,
                userAudio = null,
                uploadedMediaId = uploadedMediaId,
                userTranscriptionText = audioPath,
            )
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught first.
            // Cancellation then propagates without reaching the error path that clears
            // placeholders.
            throw e
        } catch (e: Exception) {
            clearEphemeralPlaceholdersIfCurrent(gen)
            throw e
        }
        ensureSubmitActive(gen)
        handleAssistantTurn(result, gen)
    }
}
