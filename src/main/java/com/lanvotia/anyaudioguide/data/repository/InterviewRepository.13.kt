package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuidePipelineKeepAlive
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class InterviewRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val guideApi: GuideApi,
    private val stageCuePlayer: StageCuePlayer,
    private val pipelineKeepAlive: GuidePipelineKeepAlive,
    private val tripSync: TripSync,
    private val tripRealtime: TripRealtimeClient,
    private val log: AppLogger,
) {
    /**
     * Jobs run on the main thread, and Main.immediate skips the dispatch when the caller is
     * already there. SupervisorJob keeps one failed job from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Bumped on every [startTurnJob] so in-flight work can tell its generation is stale. */
    private val submitGeneration = AtomicInteger(0)

    /** True while a pipeline job has been launched and not yet finished. */
    private val _pipelineRunning = MutableStateFlow(false)
    private val _state = MutableStateFlow<InterviewPipelineState>(InterviewPipelineState.Idle)
    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _draft = MutableStateFlow(TourDraft())
    private val _message = MutableStateFlow<String?>(null)

    private var job: Job? = null
    private var tripId: Long? = null
    private var subscribedServerTripId: Long? = null
    /** Interview completion held back until [resumeAfterAssistantText] runs. */
    private var interviewCompletePending: Boolean = false

    private suspend fun awaitServerInterviewClip(
        serverTripId: Long,
        serverMessageId: Long,
        timeoutMs: Long = 120_000L,
    ): File? {
        ensureSubscribed(serverTripId)
        var emptyCompleteSinceMs: Long? = null
        var regenAttempted = false
        // Null means the timeout expired; errors from the download still propagate as exceptions.
        return withTimeoutOrNull(timeoutMs) {
            coroutineScope {
                // Waits on the realtime channel for this message's clip; a finished turn
                // without audio gets a single regeneration request.
                val ready = tripRealtime.interviewAudioEvents.first { event ->
                    if (event.serverTripId != serverTripId || event.messageId != serverMessageId) {
                        return@first false
                    }
                    if (!event.audioPublicId.isNullOrBlank()) return@first true
                    if (emptyCompleteSinceMs == null) emptyCompleteSinceMs = System.currentTimeMillis()
                    if (!regenAttempted) {
                        regenAttempted = true
                        // This child belongs to the enclosing coroutineScope, so the clip is
                        // returned only after the regeneration call finishes, and a failure in
                        // that call fails the whole wait.
                        launch { guideApi.regenerateInterviewAudio(serverTripId, serverMessageId) }
                    }
                    false
                }
                // The predicate accepts only events with a non-blank public id, so the non-null
                // assertion holds.
                downloadInterviewClip(serverMessageId, ready.audioPublicId!!)
            }
        }.also {
            if (it == null) log.ui("interview_server_tts_timeout", "messageId=$serverMessageId")
        }
    }

    private fun patchLastAssistantAudioPath(audioPath: String) {
        val list = _messages.value
        val idx = list.indexOfLast { it.role == "assistant" }
        // With no assistant message, the list is left unchanged.
        if (idx < 0) return
        _messages.value = list.mapIndexed { i, m ->
            if (i == idx) m.copy(audioPath = audioPath) else m
        }
    }

    @Throws(ApiException::class, FileNotFoundException::class)
    private suspend fun downloadInterviewClip(serverMessageId: Long, publicId: String): File {
        val dir = File(context.cacheDir, "interview").apply { mkdirs() }
        // Keyed by server message id, so repeated waits for one message share a single cache file.
        val dest = File(dir, "srv_${serverMessageId}_0.mp3")
        // A cached file of 2048 bytes or more is reused; a shorter one is downloaded again into
        // the same path.
        if (dest.exists() && dest.length() >= 2048) return dest
        return guideApi.downloadMediaByPublicId(publicId, dest)
    }

    private suspend fun ensureTripRealtime() {
        val localId = tripId ?: return
        val serverId = tripSync.ensureServerTripId(localId)
        ensureSubscribed(serverId)
    }

    private fun ensureSubscribed(serverTripId: Long) {
        val prev = subscribedServerTripId
        // At most one trip stays subscribed; the previous one is dropped before the new one is
        // added.
        if (prev != null && prev != serverTripId) {
            tripRealtime.unsubscribe(prev)
        }
        // Subscribing again to the current trip is a no-op.
        if (subscribedServerTripId == serverTripId) return
        tripRealtime.subscribe(serverTripId)
        subscribedServerTripId = serverTripId
        log.ui("interview_ws_subscribe", "serverTripId=$serverTripId")
    }

    private fun unsubscribeTripRealtime() {
        val sub = subscribedServerTripId
        if (sub != null) {
            tripRealtime.unsubscribe(sub)
            log.ui("interview_ws_unsubscribe", "serverTripId=$sub")
        }
        subscribedServerTripId = null
    }

    private fun resumeAfterAssistantText() {
        if (interviewCompletePending) {
            interviewCompletePending = false
            unsubscribeTripRealtime()
            setState(InterviewPipelineState.Complete(_draft.value))
        } else {
            setState(InterviewPipelineState.Listening)
        }
    }

    private fun appendMessage(item: ChatMessageItem) {
        // A zero id is treated as unassigned and replaced.
        val withId = if (item.id != 0L) item else item.copy(id = nextMessageId())
        _messages.value = _messages.value + withId
    }

    /**
     * Appends an assistant Spotify approval line, with its clip duration when [audioPath] is given.
     */
    fun appendSpotifyApprove(text: String, audioPath: String?) {
        // Blank text is dropped without a message or a log entry.
        if (text.isBlank()) return
        appendMessage(
            ChatMessageItem(
                role = "assistant",
                text = text,
                audioPath = audioPath,
                serverAudioDurationMs = audioPath?.let { AudioFileDuration.durationMs(it) },
            ),
        )
        log.ui("interview_spotify_approve", "hasAudio=${audioPath != null}")
    }

    /** True while the pipeline is flagged running or the current job is still active. */
    fun isPipelineJobActive(): Boolean = _pipelineRunning.value || job?.isActive == true

    /**
     * Cancels any running job and starts a new tracked one.
     */
    private fun startJob(block: suspend () -> Unit) {
        // Cancellation only completes later; the old job's finally runs after the new job is
        // stored, so it cannot clear the running flag.
        job?.cancel()
        launchJob(block)
    }

    /**
     * Starts one turn job and bumps [submitGeneration] once.
     * Returns `false` without bumping if a job is already active.
     */
    private fun startTurnJob(block: suspend (generation: Int) -> Unit): Boolean {
        // Both the flag and the job's own state are checked, so a job that is still running counts
        // as busy even after the flag is cleared.
        if (isPipelineJobActive()) {
            log.ui("interview_turn_busy_skip", "")
            return false
        }
        // The generation is bumped only when a turn is accepted, so a rejected turn leaves
        // in-flight work current.
        val gen = submitGeneration.incrementAndGet()
        launchJob { block(gen) }
        return true
    }

    private fun launchJob(block: suspend () -> Unit) {
        _pipelineRunning.value = true
        // The job reference is replaced before any older job's finally block runs, so a superseded
        // job sees a different Job there and leaves the running flag alone.
        job = scope.launch {
            try {
                block()
            } finally {
                // Only the latest job may clear the running flag.
                if (job == coroutineContext[Job]) _pipelineRunning.value = false
            }
        }
    }

    private fun setState(state: InterviewPipelineState) {
        val from = _state.value
        _state.value = state
        log.ui("interview_state", state::class.simpleName ?: "unknown")
        pipelineKeepAlive.syncInterview(state)
        // The cue receives the previous state, captured before the update.
        stageCuePlayer.playForInterviewTransition(from, state)
    }

    private fun resumeHandsFreeListening() {
        val hasTranscript = _messages.value.any { it.role == "assistant" }
        setState(
            if (hasTranscript) InterviewPipelineState.Listening else InterviewPipelineState.Idle,
        )
    }

    /**
     * Surfaces [message] for the current turn generation; a message from a generation that
     * has since been superseded is dropped.
     */
    private fun setRecoverableError(message: String) {
        // This uses the generation read here, so the check passes unless a new turn starts in
        // between.
        setRecoverableError(submitGeneration.get(), message)
    }

    private fun setRecoverableError(gen: Int, message: String) {
        clearEphemeralPlaceholdersIfCurrent(gen)
        // Only the current generation updates the message and state; a stale error changes
        // neither.
        if (submitGeneration.get() != gen) return
        _message.value = message
        val hasTranscript = _messages.value.any { it.role == "assistant" }
        setState(
            if (hasTranscript) InterviewPipelineState.Listening else InterviewPipelineState.Idle,
        )
    }
}
