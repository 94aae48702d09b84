/*
 * Turns a voice recording, typed text, a photo, or a photo plus recording into one guide turn,
 * then waits for the server to deliver that turn's chapter audio. Audio input is screened locally
 * for speech, routed through the short-STT coordinator (with a cloud call and an on-device
 * fallback transcript), and passed with any image to the generate use case. Every state change
 * goes through setState, which publishes it on pipelineState and drives the keep-alive service and
 * stage cues. Only one pipeline job runs at a time on an IO scope. The last* fields remember the
 * previous run's inputs, response and failed step so that resend and retry can re-enter partway.
 * Failures end as a quiet abort with a message, a canned audio notice, or a recoverable or
 * non-recoverable Error state.
 */
package com.lanvotia.anyaudioguide.data.repository

import android.content.Context

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.HandsFreeWakePhrase
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.audio.shortstt.ShortUtteranceBands
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.data.remote.dto.GuideResponseDto
import com.lanvotia.anyaudioguide.domain.model.PipelineStep
import com.lanvotia.anyaudioguide.domain.pipeline.BudgetExhaustedCopy
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.PipelineFailureKind
import com.lanvotia.anyaudioguide.domain.pipeline.canUseSherpaCloudSttFallback
import com.lanvotia.anyaudioguide.domain.pipeline.classifyPipelineFailure
import com.lanvotia.anyaudioguide.domain.usecase.GenerateGuideTurnResult
import com.lanvotia.anyaudioguide.domain.usecase.GenerateGuideTurnUseCase
import com.lanvotia.anyaudioguide.domain.usecase.GuideCallRetry
import com.lanvotia.anyaudioguide.domain.validation.TranscriptionValidator
import com.lanvotia.anyaudioguide.guide.ChapterAudioPoll
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.GuidePipelineKeepAlive

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As an injected singleton, its scope, pending-audio maps and last* fields are shared by every
 * caller for the life of the process, so one caller's run is visible to all others.
 */
@Singleton
class GuideRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val guideApi: GuideApi,
    private val tripRepository: TripRepository,
    private val generateGuideTurn: GenerateGuideTurnUseCase,
    private val guideCallRetry: GuideCallRetry,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val shortSttCoordinator: ShortSttCoordinator,
    private val stageCuePlayer: StageCuePlayer,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val pipelineKeepAlive: GuidePipelineKeepAlive,
    private val appSettings: AppSettingsRepository,
    private val guideNotifier: GuideNotifier,
    private val voiceSession: VoiceSessionController,
    private val voiceClipUploader: VoiceClipUploader,
    private val profileRepository: ProfileRepository,
    private val log: AppLogger
) {
    /**
     * The SupervisorJob keeps one failed child, such as the allowance toast or the notification
     * launch, from cancelling the scope and with it later pipeline runs; work runs on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Job of the current run; compared by identity inside the coroutine so that only the newest
     * run resets state and the running flag.
     */
    private var pipelineJob: Job? = null
    /**
     * Run id from the logger, created in beginRun and attached to every pipeline log line; resend
     * and retry keep the previous id because they skip beginRun.
     */
    private var currentRunId: String? = null

    /**
     * Written only through setState, so every transition is logged and forwarded to the keep-alive
     * and cue players.
     */
    private val _pipelineState = MutableStateFlow<GuidePipelineState>(GuidePipelineState.Idle)
    val pipelineState: StateFlow<GuidePipelineState> = _pipelineState.asStateFlow()

    /**
     * One-off text for the user, such as an abort reason or allowance notice; a newer message
     * replaces an older one, and clearPipelineMessage sets it back to null.
     */
    private val _pipelineMessage = MutableStateFlow<String?>(null)
    val pipelineMessage: StateFlow<String?> = _pipelineMessage.asStateFlow()

    /** Chapter rows still generating audio on the server. */
    private val _pendingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())
    val pendingAudioTurnIds: StateFlow<Set<Long>> = _pendingAudioTurnIds.asStateFlow()

    /** Server message whose chapter audio has not arrived yet, with its local trip. */
    data class PendingServerAudio(
        val localTripId: Long,
        val serverMessageId: Long
    )

    /**
     * Keyed by server message id, so tracking the same id twice keeps only the newer trip id.
     */
    private val _pendingServerAudio = MutableStateFlow<Map<Long, PendingServerAudio>>(emptyMap())
    val pendingServerAudio: StateFlow<Map<Long, PendingServerAudio>> = _pendingServerAudio.asStateFlow()

    /** True while a coroutine started by [startPipeline] is active. */
    private val _pipelineRunning = MutableStateFlow(false)
    val pipelineRunning: StateFlow<Boolean> = _pipelineRunning.asStateFlow()

    /**
     * Ids of zero or below are ignored, so a response without a real server message never enters
     * the map.
     */
    fun trackPendingServerAudio(localTripId: Long, serverMessageId: Long) {
        if (serverMessageId <= 0L) return
        _pendingServerAudio.value =
            _pendingServerAudio.value + (serverMessageId to PendingServerAudio(localTripId, serverMessageId))
    }

    /**
     * A null argument clears every entry rather than none; onServerChapterAudioDone passes its
     * possibly null id straight through, so a null there also empties the map.
     */
    fun clearPendingServerAudio(serverMessageId: Long? = null) {
        if (serverMessageId == null) {
            _pendingServerAudio.value = emptyMap()
        } else {
            _pendingServerAudio.value = _pendingServerAudio.value - serverMessageId
        }
    }

    /**
     * Set operations make marking the same turn twice harmless, and a null turn id is skipped.
     */
    private fun markPendingAudio(turnId: Long?) {
        if (turnId == null) return
        _pendingAudioTurnIds.value = _pendingAudioTurnIds.value + turnId
    }

    private fun clearPendingAudio(turnId: Long?) {
        if (turnId == null) return
        _pendingAudioTurnIds.value = _pendingAudioTurnIds.value - turnId
    }

    /**
     * Called for turns loaded from elsewhere, so their missing audio is watched the same way as a
     * turn produced by this pipeline.
     */
    fun expectServerAudioIfIncomplete(
        localTripId: Long,
        turnId: Long,
        audioComplete: Boolean,
        serverMessageId: Long,
        role: String,
        guideType: String? = null
    ) {
        // ChapterAudioPoll decides from role, completeness and guide type whether the turn needs
        // tracking at all; only then is a positive server id required before both maps are
        // updated.
        if (!ChapterAudioPoll.shouldTrack(role, audioComplete, guideType)) return
        if (serverMessageId <= 0L) return
        markPendingAudio(turnId)
        trackPendingServerAudio(localTripId, serverMessageId)
    }

    /**
     * These fields carry the last run's context between calls: each run entry point overwrites
     * them at its start, and resendLastUserTurn, retryLastFailedStep and synthesizeAndFinish's
     * defaults read them later.
     */
    private var lastContextTripId: Long? = null
    internal var lastStopId: Long? = null
    private var lastAssistantTurnId: Long? = null
    internal var lastTranscription: String? = null
    internal var lastAudioFile: File? = null
    internal var lastImageFile: File? = null
    internal var lastRequireWakePhrase: Boolean = false
    /**
     * Step at which the current run is considered failed; each stage sets it as it starts, and
     * successful paths and quiet aborts reset it to null so no retry is offered.
     */
    private var lastFailedStep: PipelineStep? = null
    /**
     * Kept together with lastGuideId so a SYNTHESIZING retry can rebuild the audio wait without
     * generating again.
     */
    internal var lastGuideResponse: GuideResponseDto? = null
    internal var lastGuideId: Long? = null

    /** When false, run STT + guide text only, without chapter audio. */
    @Volatile
    var synthesizeAudio: Boolean = true

    /**
     * Volatile because it is written from outside while the pipeline coroutine reads it on IO;
     * within this class it only appears in the tts_skipped_mute log line.
     */
    @Volatile
    var audioMuted: Boolean = false

    /**
     * Voice-only entry: returns false without side effects when a run is active, otherwise starts
     * the coroutine and returns true before any work finishes.
     */
    fun runPipeline(
        tripId: Long,
        audioFile: File,
        stopId: Long? = null,
        afterSilenceStop: Boolean = false,
        requireWakePhrase: Boolean = false
    ): Boolean {
        // beginRun checks both the running flag and the job, and creates the run id that every
        // later log line of this run uses.
        if (!beginRun("pipeline_start_audio", "tripId=$tripId stopId=$stopId afterSilence=$afterSilenceStop file=${audioFile.absolutePath} size=${audioFile.length()}")) {
            return false
        }
        return startPipeline {
            this.lastContextTripId = tripId
            this.lastStopId = stopId
            this.lastAudioFile = audioFile
            this.lastImageFile = null
            this.lastRequireWakePhrase = requireWakePhrase
            lastFailedStep = null

            // A null result means the file is missing or under MIN_AUDIO_FILE_BYTES, so no clip is
            // uploaded in that case.
            val presenceForGate = analyzeSpeechPresence(audioFile)

            // No likely speech ends the run without an API call; the message depends on whether
            // recording stopped on silence or by the user.
            if (presenceForGate == null || !presenceForGate.hasLikelySpeech) {
                if (presenceForGate != null) {
                    uploadVoiceClipResearch(audioFile, presenceForGate)
                }
                abortPipelineQuietly(
                    if (afterSilenceStop) {
                        context.getString(R.string.msg_silence_nothing_sent)
                    } else {
                        context.getString(R.string.msg_no_speech_try_record)
                    }
                )
                return@startPipeline
            }

            // Second gate for clips that ended on silence: a Long-band clip without substantial
            // speech is treated as mostly silence. Example: a long clip with a short burst of
            // noise may pass hasLikelySpeech yet fail hasSubstantialSpeech, and is dropped here.
            val silenceBand = ShortUtteranceBands.classify(presenceForGate.durationMs)
            if (afterSilenceStop &&
                silenceBand == ShortUtteranceBands.Band.Long &&
                !presenceForGate.hasSubstantialSpeech
            ) {
                log.pipeline(
                    currentRunId,
                    "silence_gate_local",
                    "reason=${presenceForGate.reason} speechRunMs=${presenceForGate.speechRunMs} " +
                        "duty=${"%.2f".format(presenceForGate.speechDutyCycle)} " +
                        "rms=${"%.0f".format(presenceForGate.rms)}"
                )
                uploadVoiceClipResearch(audioFile, presenceForGate)
                abortPipelineQuietly(context.getString(R.string.msg_silence_nothing_sent))
                return@startPipeline
            }

            // A null result means resolveTranscription has already aborted and set the message, so
            // the run simply ends.
            val transcriptionResult = resolveTranscription(tripId, audioFile, presenceForGate, lastRequireWakePhrase)
                ?: return@startPipeline
            val transcription = transcriptionResult.text
            // The cloud transcript is reported only when the text actually came from the cloud
            // path; on the on-device fallback only the on-device text is sent.
            uploadVoiceClipResearch(
                audioFile,
                presenceForGate,
                openaiTranscript = if (transcriptionResult.sttPath == "openai_cloud") transcription else null,
                sherpaTranscript = transcriptionResult.sherpaText,
                sttRoute = transcriptionResult.sttPath
            )

            // A garbled transcript aborts before lastTranscription is overwritten, so a later
            // resend still uses the previous text.
            if (rejectGarbledTranscription(transcription)) {
                return@startPipeline
            }
            this.lastTranscription = transcription

            // The returned turn id, which may be null, is handed to generation as the user turn of
            // this request.
            val capturedTurnId = maybeAppendUserTurn(tripId, transcription, stopId, audioFile.absolutePath)
            runGeneration(tripId, transcription, stopId, capturedTurnId)
        }
    }

    /**
     * Text entry: the typed text is used as the transcription directly, with an optional photo and
     * media id passed through to generation.
     */
    fun runPipelineFromText(
        tripId: Long,
        text: String,
        stopId: Long? = null,
        imageFile: File? = null,
        mediaId: Long? = null
    ): Boolean {
        if (!beginRun("pipeline_start_text", "tripId=$tripId stopId=$stopId hasImage=${imageFile != null} text=${log.truncate(text)}")) {
            return false
        }
        return startPipeline {
            this.lastContextTripId = tripId
            this.lastStopId = stopId
            this.lastAudioFile = null
            this.lastImageFile = imageFile
            this.lastRequireWakePhrase = false
            lastFailedStep = null
            // Stored before the garble check, unlike the audio paths, so a resend after rejection
            // would reuse this same text.
            this.lastTranscription = text

            if (rejectGarbledTranscription(text)) return@startPipeline

            // An attached photo that is missing or empty aborts the whole request rather than
            // sending the text alone.
            if (imageFile != null && (!imageFile.exists() || imageFile.length() == 0L)) {
                abortPipelineQuietly(context.getString(R.string.msg_photo_capture_failed))
                return@startPipeline
            }

            val capturedTurnId = maybeAppendUserTurn(
                tripId,
                text,
                stopId,
                imagePath = imageFile?.absolutePath
            )
            runGeneration(
                tripId,
                text,
                stopId,
                capturedTurnId,
                imageFile = imageFile,
                mediaId = mediaId
            )
        }
    }

    /**
     * Photo-only entry: the model receives the fixed PHOTO_ONLY_USER_MESSAGE as its request, while
     * the saved user turn shows a localized photo label.
     */
    fun runPipelineFromImage(
        tripId: Long,
        imageFile: File,
        stopId: Long? = null
    ): Boolean {
        if (!beginRun("pipeline_start_image", "tripId=$tripId stopId=$stopId file=${imageFile.absolutePath} size=${imageFile.length()}")) {
            return false
        }
        return startPipeline {
            this.lastContextTripId = tripId
            this.lastStopId = stopId
            this.lastAudioFile = null
            this.lastImageFile = imageFile
            this.lastRequireWakePhrase = false
            lastFailedStep = null
            this.lastTranscription = PHOTO_ONLY_USER_MESSAGE

            if (!imageFile.exists() || imageFile.length() == 0L) {
                abortPipelineQuietly(context.getString(R.string.msg_photo_capture_failed))
                return@startPipeline
            }

            // The label shown in the conversation differs from the prompt sent to generation,
            // which is why the text and the saved turn are built separately.
            val chapterLabel = context.getString(R.string.msg_photo_label)
            val capturedTurnId = maybeAppendUserTurn(
                tripId,
                chapterLabel,
                stopId,
                imagePath = imageFile.absolutePath
            )
            log.db("user_turn_saved", "turnId=$capturedTurnId image=${imageFile.name}")
            runGeneration(
                tripId,
                PHOTO_ONLY_USER_MESSAGE,
                stopId,
                capturedTurnId,
                imageFile = imageFile
            )
        }
    }

    /**
     * Photo with spoken question: the photo is checked first, then the clip goes through the same
     * two speech gates and transcription as runPipeline.
     */
    fun runPipelineFromImageAndAudio(
        tripId: Long,
        imageFile: File,
        audioFile: File,
        stopId: Long? = null,
        afterSilenceStop: Boolean = false,
        requireWakePhrase: Boolean = false
    ): Boolean {
        if (!beginRun("pipeline_start_image_audio", "tripId=$tripId stopId=$stopId image=${imageFile.name} audio=${audioFile.name}")) {
            return false
        }
        return startPipeline {
            this.lastContextTripId = tripId
            this.lastStopId = stopId
            this.lastAudioFile = audioFile
            this.lastImageFile = imageFile
            this.lastRequireWakePhrase = requireWakePhrase
            lastFailedStep = null

            // Checking the image before analyzing audio means a broken photo aborts without
            // uploading a research clip.
            if (!imageFile.exists() || imageFile.length() == 0L) {
                abortPipelineQuietly(context.getString(R.string.msg_photo_capture_failed))
                return@startPipeline
            }

            val presenceForGate = analyzeSpeechPresence(audioFile)
            if (presenceForGate == null || !presenceForGate.hasLikelySpeech) {
                if (presenceForGate != null) {
                    uploadVoiceClipResearch(audioFile, presenceForGate)
                }
                abortPipelineQuietly(
                    if (afterSilenceStop) {
                        context.getString(R.string.msg_silence_nothing_sent)
                    } else {
                        context.getString(R.string.msg_no_speech_try_record)
                    }
                )
                return@startPipeline
            }

            val silenceBand = ShortUtteranceBands.classify(presenceForGate.durationMs)
            if (afterSilenceStop &&
                silenceBand == ShortUtteranceBands.Band.Long &&
                !presenceForGate.hasSubstantialSpeech
            ) {
                log.pipeline(
                    currentRunId,
                    "silence_gate_local",
                    "reason=${presenceForGate.reason} speechRunMs=${presenceForGate.speechRunMs} " +
                        "duty=${"%.2f".format(presenceForGate.speechDutyCycle)} " +
                        "rms=${"%.0f".format(presenceForGate.rms)}"
                )
                uploadVoiceClipResearch(audioFile, presenceForGate)
                abortPipelineQuietly(context.getString(R.string.msg_silence_nothing_sent))
                return@startPipeline
            }

            val transcriptionResult = resolveTranscription(tripId, audioFile, presenceForGate, lastRequireWakePhrase)
                ?: return@startPipeline
            val transcription = transcriptionResult.text
            uploadVoiceClipResearch(
                audioFile,
                presenceForGate,
                openaiTranscript = if (transcriptionResult.sttPath == "openai_cloud") transcription else null,
                sherpaTranscript = transcriptionResult.sherpaText,
                sttRoute = transcriptionResult.sttPath
            )

            if (rejectGarbledTranscription(transcription)) return@startPipeline

            this.lastTranscription = transcription
            val capturedTurnId = maybeAppendUserTurn(
                tripId,
                transcription,
                stopId,
                audioFile.absolutePath,
                imagePath = imageFile.absolutePath
            )
            runGeneration(tripId, transcription, stopId, capturedTurnId, imageFile = imageFile)
        }
    }

    /**
     * Retries the last request from the UI; explicit trip or stop ids replace the remembered ones
     * before anything else is decided.
     */
    fun resendLastUserTurn(
        fallbackUserText: String?,
        tripId: Long? = null,
        stopId: Long? = null
    ) {
        if (tripId != null) lastContextTripId = tripId
        if (stopId != null) lastStopId = stopId
        // A remembered failed step takes priority, so the retry resumes where the run stopped
        // instead of regenerating from text.
        if (lastFailedStep != null && lastContextTripId != null) {
            retryLastFailedStep()
            return
        }
        // Prefers the remembered transcription; the caller's fallback text is used only when that
        // is null or blank, and with neither the call does nothing.
        val text = lastTranscription?.trim()?.takeIf { it.isNotBlank() }
            ?: fallbackUserText?.trim()?.takeIf { it.isNotBlank() }
            ?: return
        val tid = lastContextTripId ?: return
        lastTranscription = text
        // Marked as a generation failure before starting, so if this resend is interrupted before
        // runGeneration runs, the next resend still goes through retryLastFailedStep.
        lastFailedStep = PipelineStep.GENERATING
        log.pipeline(currentRunId, "resend", "tripId=$tid")
        // Calls startPipeline without beginRun, so the previous run id is reused; if a job is
        // already active the returned false is ignored and nothing happens.
        startPipeline {
            runGeneration(tid, text, lastStopId, null, skipUserTurn = true, imageFile = lastImageFile)
        }
    }

    /**
     * Returns silently without a failed step or trip id; like resend it reuses the current run id.
     */
    fun retryLastFailedStep() {
        val step = lastFailedStep ?: return
        val tid = lastContextTripId ?: return
        log.pipeline(currentRunId, "retry", "step=$step tripId=$tid")
        startPipeline {
            // Re-enter the pipeline at the step that failed last time.
            when (step) {
                // Re-runs transcription from the stored clip; a missing file or a null presence
                // result ends the retry with no message, and the silence-band gate is not applied
                // here.
                PipelineStep.TRANSCRIBING -> {
                    val audioFile = lastAudioFile ?: return@startPipeline
                    val presence = analyzeSpeechPresence(audioFile) ?: return@startPipeline
                    val resolved = resolveTranscription(tid, audioFile, presence, lastRequireWakePhrase)
                        ?: return@startPipeline
                    if (rejectGarbledTranscription(resolved.text)) return@startPipeline
                    lastTranscription = resolved.text
                    val capturedTurnId = maybeAppendUserTurn(
                        tid,
                        resolved.text,
                        lastStopId,
                        audioFile.absolutePath,
                        imagePath = lastImageFile?.absolutePath
                    )
                    runGeneration(tid, resolved.text, lastStopId, capturedTurnId, imageFile = lastImageFile)
                }
                // Needs both the cached guide id and response from a successful generation; server
                // audio is awaited only when the cached response carries an assistant message.
                PipelineStep.SYNTHESIZING -> {
                    val guideId = lastGuideId ?: return@startPipeline
                    val response = lastGuideResponse ?: return@startPipeline
                    synthesizeAndFinish(
                        guideId = guideId,
                        spokenText = response.spokenForTts(),
                        requestSummary = response.request_summary,
                        awaitServerAudio = response.assistant_message != null
                    )
                }
                else -> {
                    // Generation and any other step regenerate from the stored transcription;
                    // skipUserTurn makes runGeneration pass lastGuideId as the existing guide.
                    val text = lastTranscription ?: return@startPipeline
                    runGeneration(tid, text, lastStopId, null, skipUserTurn = true, imageFile = lastImageFile)
                }
            }
        }
    }

    /**
     * Only an Error state is cleared; any other state is left as it is.
     */
    fun dismissError() {
        if (_pipelineState.value is GuidePipelineState.Error) {
            log.pipeline(currentRunId, "error_dismissed", "")
            setState(GuidePipelineState.Idle)
        }
    }

    /**
     * Cancels the active run and resets everything it may have started: both pending-audio
     * collections are emptied and the state goes to Idle.
     */
    fun cancelPipeline() {
        log.pipeline(currentRunId, "cancelled", "")
        // pipelineJob is nulled right after cancel, so when the cancelled coroutine reaches its
        // catch and finally blocks it no longer matches and leaves state and the running flag to
        // this method.
        pipelineJob?.cancel()
        pipelineJob = null
        _pipelineRunning.value = false
        _pendingAudioTurnIds.value = emptySet()
        clearPendingServerAudio()
        setState(GuidePipelineState.Idle)
    }

    fun clearPipelineMessage() {
        _pipelineMessage.value = null
    }

    /**
     * Recording begins regardless of the current state, stamped with the wall-clock start time.
     */
    fun onRecordingStarted() {
        log.audio("recording_started", "")
        setState(GuidePipelineState.Recording(System.currentTimeMillis()))
    }

    /**
     * Only a Recording state falls back to Idle, so a cancel arriving after processing has started
     * does not interrupt the run.
     */
    fun onRecordingCancelled() {
        log.audio("recording_cancelled", "")
        if (_pipelineState.value is GuidePipelineState.Recording) {
            setState(GuidePipelineState.Idle)
        }
    }

    /**
     * Moves to Idle only from Playing, so a late completion does not override a newer state.
     */
    fun onPlaybackComplete() {
        log.audio("playback_complete", "")
        if (_pipelineState.value is GuidePipelineState.Playing) {
            setState(GuidePipelineState.Idle)
        }
    }

    /**
     * Single path for state changes; the old value is read first so the stage cue player receives
     * the actual transition.
     */
    private fun setState(state: GuidePipelineState) {
        val old = _pipelineState.value
        log.state(
            from = old::class.simpleName ?: "null",
            to = state::class.simpleName ?: "null",
            details = stateDetail(state)
        )
        _pipelineState.value = state
        // Keep-alive is synced on every transition, including Idle, so its lifetime follows the
        // pipeline.
        pipelineKeepAlive.syncGuide(state)
        stageCuePlayer.playForPipelineTransition(old, state)
    }

    /**
     * Per-state details for the transition log; long texts are truncated to 120 characters, and
     * states not listed log an empty detail.
     */
    private fun stateDetail(state: GuidePipelineState): String = when (state) {
        is GuidePipelineState.Transcribing ->
            "path=${state.audioPath}"
        is GuidePipelineState.Generating ->
            "tx=${log.truncate(state.transcription, 120)}"
        is GuidePipelineState.Synthesizing ->
            "summary=${log.truncate(state.requestSummary, 120)}"
        is GuidePipelineState.Playing ->
            "guideId=${state.guideId} path=${state.audioPath}"
        is GuidePipelineState.Error ->
            "step=${state.step} recoverable=${state.recoverable} msg=${state.message}"
        else -> ""
    }

    /** True while a guide turn started in this repository is still running (text or voice). */
    fun isPipelineJobActive(): Boolean =
        _pipelineRunning.value || pipelineJob?.isActive == true

    /**
     * Busy check for new runs: if the flag or the job reports activity, the request is only logged
     * and refused, and the current run id is left unchanged.
     */
    private fun beginRun(event: String, detail: String): Boolean {
        if (isPipelineJobActive()) {
            log.pipeline(currentRunId, "pipeline_busy_skip_cancel", event)
            return false
        }
        currentRunId = log.newRunId()
        log.pipeline(currentRunId, event, detail)
        return true
    }

    /**
     * Launches the run lazily so pipelineJob is assigned before the body starts, which the
     * identity checks in catch and finally rely on.
     */
    private fun startPipeline(block: suspend () -> Unit): Boolean {
        // Only the job is checked here; resend and retry depend on this alone because they do not
        // pass through beginRun.
        if (pipelineJob?.isActive == true) {
            log.pipeline(currentRunId, "pipeline_busy_skip_cancel", "")
            return false
        }
        // Set before launching, so isPipelineJobActive already reports true even before the job
        // starts.
        _pipelineRunning.value = true
        pipelineJob = scope.launch(start = CoroutineStart.LAZY) {
            // The run id is captured once, so completion and cancellation logs keep this run's id
            // even if a later run replaces currentRunId.
            val runId = currentRunId
            val job = coroutineContext[Job]
            try {
                block()
                log.pipeline(runId, "pipeline_complete", "")
                maybeAetherInAppToast()
            } catch (e: CancellationException) {
                log.pipeline(runId, "pipeline_cancelled", "")
                // Only the run still registered as current returns the state to Idle, so a
                // superseded run cannot reset its successor.
                if (pipelineJob == job) {
                    setState(GuidePipelineState.Idle)
                }
            } catch (e: ApiException) {
                // API failures are sorted into a budget notice, a quiet abort showing the server's
                // message, or an error path.
                when (classifyPipelineFailure(e)) {
                    PipelineFailureKind.BudgetExhausted -> handleBudgetExhausted(e)
                    PipelineFailureKind.InvalidRequest -> {
                        log.warn(AppLogger.Area.PIPELINE, "pipeline_invalid_request", e.message ?: "", currentRunId)
                        abortPipelineQuietly(e.message ?: context.getString(R.string.msg_not_guide_request))
                    }
                    PipelineFailureKind.Recoverable, PipelineFailureKind.Fatal -> {
                        log.error(AppLogger.Area.PIPELINE, "pipeline_api_error", e.message ?: "", e, currentRunId)
                        // A missing status code counts as 0. Example: a 503 goes to the spoken
                        // service notice, while a 400 or a null status builds an Error state.
                        if ((e.statusCode ?: 0) >= 500) {
                            handleServiceTrouble()
                        } else {
                            val message = userFacingGuideFailure(e)
                            // An apology turn is written into the conversation only when the
                            // server could not be reached.
                            if (e.serverUnreachable) {
                                appendApologyGuideTurn(message)
                            }
                            setState(
                                GuidePipelineState.Error(
                                    lastFailedStep ?: PipelineStep.ERROR,
                                    message,
                                    recoverable = e.retryable || e.serverUnreachable,
                                    lastTranscription = lastTranscription
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Anything that is neither cancellation nor an API error gets an apology turn and
                // a recoverable Error at the step that was running.
                log.error(AppLogger.Area.PIPELINE, "pipeline_error", e.message ?: "", e, currentRunId)
                val message = GuideServiceUnavailable.apology(context)
                appendApologyGuideTurn(message)
                setState(
                    GuidePipelineState.Error(
                        lastFailedStep ?: PipelineStep.ERROR,
                        message,
                        recoverable = true,
                        lastTranscription = lastTranscription
                    )
                )
            } finally {
                // The running flag belongs to the newest run; an older job finishing late must not
                // clear it.
                if (pipelineJob == job) {
                    _pipelineRunning.value = false
                }
            }
        }
        // Explicit start for the lazily created job; the body runs asynchronously and this method
        // returns true right away.
        pipelineJob?.start()
        return true
    }

    /**
     * Generation stage, shared by every entry point and by resend and retry. The use case performs
     * the request; on success the response, guide id and assistant turn id are cached, then the
     * run either finishes as Idle or waits for server chapter audio.
     */
    internal suspend fun runGeneration(
        tripId: Long,
        transcription: String,
        stopId: Long?,
        userTurnId: Long?,
        skipUserTurn: Boolean = false,
        imageFile: File? = null,
        mediaId: Long? = null
    ) {
        // Photo requests show an analyzing-photo summary while the model works; text and voice
        // requests show none.
        setState(
            GuidePipelineState.Generating(
                transcription,
                requestSummary = if (imageFile != null) {
                    context.getString(R.string.notify_status_analyzing_photo)
                } else {
                    null
                }
            )
        )
        // Set after Generating is published, so an exception from the use case is retried as
        // generation.
        lastFailedStep = PipelineStep.GENERATING

        val result = generateGuideTurn(
            tripId = tripId,
            transcription = transcription,
            stopId = stopId,
            userTurnId = userTurnId,
            imageFile = imageFile,
            mediaId = mediaId,
            existingGuideId = if (skipUserTurn) lastGuideId else null,
            userAudioFile = lastAudioFile,
            runId = currentRunId.orEmpty(),
            synthesizeAudio = synthesizeAudio
        )

        when (result) {
            is GenerateGuideTurnResult.InvalidRequest ->
                abortPipelineQuietly(result.message)
            is GenerateGuideTurnResult.Success -> {
                // Cached before any audio step, so a SYNTHESIZING retry can reuse this response
                // without another request.
                lastGuideResponse = result.response
                lastGuideId = result.guideId
                lastAssistantTurnId = result.assistantTurnId
                // With audio turned off the run ends at Idle once the text turn exists; no server
                // audio is tracked.
                if (!synthesizeAudio) {
                    log.pipeline(
                        currentRunId,
                        "tts_skipped_mute",
                        "synth=$synthesizeAudio muted=$audioMuted"
                    )
                    setState(GuidePipelineState.Idle)
                } else {
                    val dto = result.response
                    // Server audio is awaited only when the response includes an assistant
                    // message; otherwise synthesizeAndFinish aborts with the audio-unavailable
                    // message.
                    val awaitServer = dto.assistant_message != null
                    synthesizeAndFinish(
                        guideId = result.guideId,
                        spokenText = dto.spokenForTts(),
                        requestSummary = dto.request_summary,
                        assistantTurnId = result.assistantTurnId,
                        awaitServerAudio = awaitServer,
                        serverMessageId = dto.assistant_message?.id
                    )
                }
            }
        }
    }

    /**
     * Does no local synthesis: it records that chapter audio is pending and leaves the state at
     * Synthesizing until onServerChapterReady or onServerChapterAudioDone moves it on. Defaults
     * come from the last* fields at call time, which is how the retry path supplies them.
     */
    internal suspend fun synthesizeAndFinish(
        guideId: Long,
        spokenText: String,
        requestSummary: String,
        tripId: Long? = lastContextTripId,
        stopId: Long? = lastStopId,
        assistantTurnId: Long? = lastAssistantTurnId,
        awaitServerAudio: Boolean = false,
        serverMessageId: Long? = lastGuideResponse?.assistant_message?.id
    ) {
        // Synthesizing needs a transcription value, so a missing one is shown as empty.
        val transcription = lastTranscription ?: ""
        setState(
            GuidePipelineState.Synthesizing(
                transcription = transcription,
                requestSummary = requestSummary
            )
        )
        lastFailedStep = PipelineStep.SYNTHESIZING

        // Marked first and cleared again in the no-audio branch, so the turn never stays in the
        // pending set when no audio will come.
        markPendingAudio(assistantTurnId)
        if (!awaitServerAudio) {
            clearPendingAudio(assistantTurnId)
            abortPipelineQuietly(context.getString(R.string.msg_guide_audio_unavailable))
            return
        }

        // Server audio is tracked only with a known trip and a positive server id; otherwise the
        // state still waits at Synthesizing, just without an entry in the map.
        val resolvedTripId = tripId ?: lastContextTripId
        if (resolvedTripId != null && serverMessageId != null && serverMessageId > 0L) {
            trackPendingServerAudio(resolvedTripId, serverMessageId)
        }
        // Short text for the turn while audio is missing. Example: with a blank summary and 250
        // characters of spoken text, the first 200 characters plus an ellipsis are stored; with
        // 150 characters, the whole text is stored.
        val abbrev = requestSummary.takeIf { it.isNotBlank() }
            ?: spokenText.take(200) + if (spokenText.length > 200) "…" else ""
        // Clears any audio path on the assistant turn so no stale file stays attached while the
        // server audio is pending.
        if (assistantTurnId != null) {
            tripRepository.updateTurnAbbreviatedAudio(assistantTurnId, abbrev, "")
            tripRepository.updateTurnAudioPath(assistantTurnId, null)
        }
        log.pipeline(
            currentRunId,
            "tts_await_server",
            "guideId=$guideId turnId=$assistantTurnId serverMessageId=$serverMessageId"
        )
    }

    /** Server chapter audio is ready: switch to Playing and, if enabled, post a guide-ready notification. */
    fun onServerChapterReady(
        guideId: Long,
        requestSummary: String,
        audioPath: String
    ) {
        // Reaching playable audio means the run succeeded, so no retry step remains.
        lastFailedStep = null
        setState(GuidePipelineState.Playing(guideId, requestSummary, audioPath))
        // The notification setting is checked on the scope, apart from the caller, and uses the
        // trip id current when the coroutine runs.
        scope.launch {
            if (appSettings.isGuideReadyNotificationsEnabled()) {
                guideNotifier.showGuideReady(lastContextTripId)
            }
        }
    }

    /**
     * Called when a chapter's server audio stops being pending; both pending collections drop the
     * entry.
     */
    fun onServerChapterAudioDone(assistantTurnId: Long?, serverMessageId: Long? = null) {
        clearPendingAudio(assistantTurnId)
        clearPendingServerAudio(serverMessageId)
        // Moves to Idle only from the waiting Synthesizing state, so audio already Playing, or a
        // newer run's state, is not reset.
        if (_pipelineState.value is GuidePipelineState.Synthesizing) {
            setState(GuidePipelineState.Idle)
        }
    }

    /**
     * Fast local check of the recorded clip before any API round-trip. Returns null when the file
     * is missing or too small to analyze.
     */
    internal fun analyzeSpeechPresence(audioFile: File): SpeechPresenceAnalyzer.Result? {
        // Files under MIN_AUDIO_FILE_BYTES are rejected without analysis. Example: a 1500-byte
        // clip returns null, a 4096-byte clip is analyzed.
        if (!audioFile.exists() || audioFile.length() < MIN_AUDIO_FILE_BYTES) {
            log.pipeline(currentRunId, "audio_file_rejected", "path=${audioFile.absolutePath} size=${audioFile.length()}")
            return null
        }
        // Every analyzed clip is returned, including one without likely speech; deciding what to
        // do with it is left to the caller.
        val result = speechPresenceAnalyzer.analyze(audioFile)
        log.pipeline(
            currentRunId,
            "speech_presence",
            "likely=${result.hasLikelySpeech} substantial=${result.hasSubstantialSpeech} reason=${result.reason} " +
                "durationMs=${result.durationMs} peak=${result.peakAbs} rms=${"%.0f".format(result.rms)} " +
                "duty=${"%.2f".format(result.speechDutyCycle)} speechRunMs=${result.speechRunMs}"
        )
        if (!result.hasLikelySpeech) {
            log.pipeline(currentRunId, "audio_no_speech", "reason=${result.reason}")
        }
        return result
    }

    /**
     * Hands the clip, capture metrics and presence result to the uploader under the guide tag;
     * transcripts and route are filled in only after transcription.
     */
    internal fun uploadVoiceClipResearch(
        audioFile: File,
        presence: SpeechPresenceAnalyzer.Result,
        openaiTranscript: String? = null,
        sherpaTranscript: String? = null,
        sttRoute: String? = null
    ) {
        voiceClipUploader.uploadAsync(
            audioFile,
            voiceSession.lastCaptureMetrics,
            presence,
            "guide",
            null,
            transcript = openaiTranscript,
            sherpaTranscript = sherpaTranscript,
            sttPath = sttRoute
        )
    }

    /**
     * Publishes Transcribing and marks that step as failing, then lets the short-STT coordinator
     * choose the route. Returns null after a quiet abort, or rethrows cloud errors that have no
     * usable on-device fallback.
     */
    internal suspend fun resolveTranscription(
        tripId: Long,
        audioFile: File,
        presence: SpeechPresenceAnalyzer.Result,
        requireWakePhrase: Boolean = false
    ): ResolvedTranscription? {
        setState(GuidePipelineState.Transcribing(audioFile.absolutePath))
        lastFailedStep = PipelineStep.TRANSCRIBING

        // This when has no else branch, so Abort and UseCloud are the only results it handles.
        return when (val routed = shortSttCoordinator.resolve(
            audioFile = audioFile,
            presence = presence,
            runId = currentRunId,
            captureRoute = voiceSession.lastCaptureMetrics?.routeLog(),
            requireWakePhrase = requireWakePhrase
        )) {
            is ShortSttCoordinator.ResolveResult.Abort -> {
                abortPipelineQuietly(routed.message)
                null
            }
            is ShortSttCoordinator.ResolveResult.UseCloud -> {
                // The cloud transcript is the main answer; the on-device text goes along with the
                // request as a hint.
                try {
                    var text = cloudTranscribe(tripId, audioFile, routed.sherpaText)
                    // For hands-free input the wake phrase is removed; a transcript that was only
                    // the wake phrase becomes blank and ends with the not-understood message.
                    if (routed.stripWake) {
                        text = HandsFreeWakePhrase.stripIfPresent(text)
                        if (text.isBlank()) {
                            abortPipelineQuietly(context.getString(R.string.stt_abort_not_understood))
                            return null
                        }
                    }
                    ResolvedTranscription(
                        text = text,
                        sherpaText = routed.sherpaText,
                        sttPath = "openai_cloud"
                    )
                } catch (e: ApiException) {
                    // Fallback text comes only from the on-device transcript after cleaning; null
                    // or garbled text gives no fallback.
                    val fallback = sherpaFallbackTranscription(routed.sherpaText)
                    val withoutWake = fallback?.let { t ->
                        if (routed.stripWake) {
                            HandsFreeWakePhrase.stripIfPresent(t).takeIf { it.isNotBlank() }
                        } else {
                            t
                        }
                    }
                    // The on-device text replaces the cloud result only when
                    // canUseSherpaCloudSttFallback accepts this error, and Transcribing is
                    // republished with the text so the UI can show it.
                    if (withoutWake != null && canUseSherpaCloudSttFallback(e)) {
                        log.pipeline(
                            currentRunId,
                            "transcription_cloud_fallback_sherpa",
                            "status=${e.statusCode} ${log.truncate(withoutWake)}"
                        )
                        setState(GuidePipelineState.Transcribing(audioFile.absolutePath, withoutWake))
                        ResolvedTranscription(
                            text = withoutWake,
                            sherpaText = withoutWake,
                            sttPath = "sherpa_cloud_fallback"
                        )
                    } else {
                        // Rethrown to startPipeline, which classifies it like any other API
                        // failure at the TRANSCRIBING step.
                        throw e
                    }
                }
            }
        }
    }

    /**
     * The cloud call goes through guideCallRetry for the TRANSCRIBING step, with an empty
     * place-name prompt; the returned text is logged next to the on-device text.
     */
    private suspend fun cloudTranscribe(
        tripId: Long,
        audioFile: File,
        sherpaText: String? = null
    ): String {
        val transcription = guideCallRetry(
            PipelineStep.TRANSCRIBING,
            currentRunId.orEmpty()
        ) {
            guideApi.transcribe(
                audioFile = audioFile,
                placeNamePrompt = "",
                runId = currentRunId,
                sherpaText = sherpaText
            )
        }
        log.pipeline(
            currentRunId,
            "transcription_ok",
            "cloud ${log.truncate(transcription)} sherpa=${sherpaText?.let { log.truncate(it) } ?: "-"}"
        )
        return transcription
    }

    /**
     * Cleans the on-device transcript for fallback use: non-speech annotations are removed, and
     * empty or garbled results become null.
     */
    private fun sherpaFallbackTranscription(sherpaText: String?): String? {
        val raw = TranscriptionValidator.stripNonSpeechAnnotations(sherpaText.orEmpty()).trim()
        if (raw.isBlank() || TranscriptionValidator.isGarbled(raw)) return null
        return raw
    }

    companion object {
        /**
         * Minimum clip size in bytes checked by analyzeSpeechPresence before any analysis.
         */
        private const val MIN_AUDIO_FILE_BYTES = 2048L
        /**
         * Request text sent to generation for photo-only turns; it is also kept as
         * lastTranscription so a retry resends the same request.
         */
        const val PHOTO_ONLY_USER_MESSAGE =
            "The user sent a photo of what they are looking at. Describe and guide them through it in rich detail."
    }

    /**
     * Outcome of resolveTranscription; in this class sttPath is either openai_cloud or
     * sherpa_cloud_fallback, and sherpaText is the on-device text used or passed along.
     */
    internal data class ResolvedTranscription(
        val text: String,
        val sherpaText: String?,
        val sttPath: String
    )

    /**
     * Returns true after aborting the run with a please-speak-again message; callers must stop as
     * soon as it returns true.
     */
    internal fun rejectGarbledTranscription(transcription: String): Boolean {
        if (!TranscriptionValidator.isGarbled(transcription)) return false
        log.pipeline(currentRunId, "transcription_rejected", "text=${log.truncate(transcription)}")
        abortPipelineQuietly(context.getString(R.string.msg_could_not_understand_speak))
        return true
    }

    /**
     * Ends the run without an Error state: the user sees the message and the pipeline returns to
     * Idle.
     */
    private fun abortPipelineQuietly(message: String) {
        log.pipeline(currentRunId, "pipeline_aborted", message)
        // Clearing the failed step means a later resend takes the plain-text path rather than
        // retrying a step.
        lastFailedStep = null
        // All pending server audio is dropped, not just this run's, while the pending turn id set
        // is left as it is.
        clearPendingServerAudio()
        _pipelineMessage.value = message
        setState(GuidePipelineState.Idle)
    }

    /** In-app allowance / milestone / lock toast. */
    private fun maybeAetherInAppToast() {
        // Runs after a successful turn as a separate scope coroutine, so the allowance fetch
        // neither delays the pipeline's completion nor reports its failures.
        scope.launch {
            try {
                val dto = profileRepository.fetchAllowance()
                val reason = profileRepository.consumeAetherInAppGate(dto) ?: return@launch
                // Each listed reason code picks the string resource of the same name; any other
                // non-null reason shows the lock notice with the days until reset.
                val msg = when (reason) {
                    "purchased_start" -> context.getString(R.string.allowance_gate_purchased_start)
                    "50" -> context.getString(R.string.allowance_gate_50)
                    "75" -> context.getString(R.string.allowance_gate_75)
                    "90" -> context.getString(R.string.allowance_gate_90)
                    "99" -> context.getString(R.string.allowance_gate_99)
                    else -> context.getString(R.string.allowance_gate_lock, dto.resets_in_days)
                }
                _pipelineMessage.value = msg
            } catch (_: Throwable) {
                // Silent — do not disrupt guide pipeline
            }
        }
    }

    /**
     * Budget refusal: the notice text is always shown, and a cached spoken version is played when
     * one exists. With no failed step left, a later resend regenerates from text.
     */
    private suspend fun handleBudgetExhausted(error: ApiException? = null) {
        val copy = BudgetExhaustedCopy.message(context, error)
        log.pipeline(currentRunId, "budget_exhausted", "")
        lastFailedStep = null

        // A null prepared clip means no spoken notice is available, so the run ends at Idle with
        // only the text.
        val canned = cannedIntroPlayer.prepareCached(CannedIntroKind.BudgetExhausted)
        _pipelineMessage.value = copy

        if (canned == null) {
            setState(GuidePipelineState.Idle)
            return
        }

        // The player is called on the main dispatcher; the Playing state follows with guide id 0,
        // since this clip belongs to no guide.
        withContext(Dispatchers.Main) {
            guideAudioPlayer.play(
                canned.audioFile.absolutePath,
                title = context.getString(R.string.media_budget_notice),
                artist = context.getString(R.string.media_brand_name)
            )
        }
        setState(GuidePipelineState.Playing(0L, copy, canned.audioFile.absolutePath))
    }

    /**
     * Server-side failure: picks a notice line, writes it to the conversation as an apology turn
     * and plays its clip if one is prepared.
     */
    private suspend fun handleServiceTrouble() {
        val line = GuideServiceUnavailable.pickServiceTrouble(context)
        log.pipeline(currentRunId, "service_trouble", "index=${line.index}")

        // The clip is prepared before the apology turn is written so the turn can carry the audio
        // path; a null clip leaves the turn without audio.
        val canned = cannedIntroPlayer.prepareServiceTrouble(line.index)
        appendApologyGuideTurn(line.combined, canned?.audioFile?.absolutePath)
        _pipelineMessage.value = line.combined

        // Without a clip the run ends as a recoverable Error, so the user can retry the failed
        // step.
        if (canned == null) {
            setState(
                GuidePipelineState.Error(
                    step = lastFailedStep ?: PipelineStep.ERROR,
                    message = line.combined,
                    recoverable = true,
                    lastTranscription = lastTranscription
                )
            )
            return
        }

        // Any current playback is stopped before the notice plays, then the state becomes Playing
        // with guide id 0.
        withContext(Dispatchers.Main) {
            guideAudioPlayer.stop()
            guideAudioPlayer.play(
                canned.audioFile.absolutePath,
                title = context.getString(R.string.media_service_notice),
                artist = context.getString(R.string.media_brand_name)
            )
        }
        setState(GuidePipelineState.Playing(0L, line.combined, canned.audioFile.absolutePath))
    }

    internal suspend fun maybeAppendUserTurn(
        tripId: Long,
        text: String,
        stopId: Long? = null,
        audioPath: String? = null,
        imagePath: String? = null
    ): Long? = null

    /**
     * Order matters: an unreachable server gives the apology first, then a 5xx status gives the
     * service notice, and otherwise the exception's own message is used, with the apology if it
     * has none.
     */
    private fun userFacingGuideFailure(error: ApiException): String = when {
        error.serverUnreachable -> GuideServiceUnavailable.apology(context)
        (error.statusCode ?: 0) >= 500 -> GuideServiceUnavailable.serviceTrouble(context)
        else -> error.message ?: GuideServiceUnavailable.apology(context)
    }

    /**
     * Writes an assistant turn into the remembered trip; with no trip nothing is written.
     */
    private suspend fun appendApologyGuideTurn(text: String, audioPath: String? = null) {
        val tripId = lastContextTripId ?: return
        // A failed write is only logged, so the error state the caller sets next still goes
        // through.
        runCatching {
            tripRepository.appendAssistantTurnAbbrev(tripId, text, lastStopId, audioPath)
        }.onFailure { e ->
            log.warn(AppLogger.Area.PIPELINE, "apology_turn_failed", e.message ?: "", currentRunId)
        }
    }
}
