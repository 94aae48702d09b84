package com.lanvotia.anyaudioguide.data.repository

import android.content.Context
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.realtime.RealtimeMessage
import com.lanvotia.anyaudioguide.data.realtime.RealtimeResponseTextDelta
import com.lanvotia.anyaudioguide.data.realtime.RealtimeStatus
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.usecase.RunInterviewTurnUseCase
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuidePipelineKeepAlive
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.ChatRole
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * This singleton holds the interview pipeline state and chat list for one open trip at a time. It
 * routes realtime events that belong to that trip's run.
 */
@Singleton
class InterviewRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val guideApi: GuideApi,
    private val runInterviewTurn: RunInterviewTurnUseCase,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val shortSttCoordinator: ShortSttCoordinator,
    private val stageCuePlayer: StageCuePlayer,
    private val pipelineKeepAlive: GuidePipelineKeepAlive,
    private val tripSync: TripSync,
    private val tripMessageSync: TripMessageSync,
    private val tripRepository: TripRepository,
    private val appSettings: AppSettingsRepository,
    private val tripRealtime: TripRealtimeClient,
    private val voiceSession: VoiceSessionController,
    private val voiceClipUploader: VoiceClipUploader,
    private val log: AppLogger,
) {
    /**
     * With SupervisorJob, a failing child such as a delta-buffering launch does not cancel the
     * realtime collector or the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val submitGeneration = AtomicInteger(0)
    @Volatile private var activeTurnEphemeralId: Long = -100

    private val _pipelineRunning = MutableStateFlow(false)
    val pipelineRunning: StateFlow<Boolean> = _pipelineRunning.asStateFlow()

    private val _state = MutableStateFlow<InterviewPipelineState>(InterviewPipelineState.Idle)
    val state: StateFlow<InterviewPipelineState> = _state.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _pendingAudioServerMessageIds = MutableStateFlow<Set<Long>>(emptySet())
    val pendingAudioServerMessageIds: StateFlow<Set<Long>> = _pendingAudioServerMessageIds.asStateFlow()

    val messages: StateFlow<List<ChatMessageItem>> = _messages
        .map { msgs ->
            val lastIndex = msgs.lastIndex
            msgs.map { message ->
                if (message.role == ChatRole.Guide && message.audioUrl != null) {
                    // This is true for every Guide message whenever the list ends with a Guide
                    // message. An empty list never reaches this lambda.
                    val isLatestGuide = msgs.indexOfLast { it.role == ChatRole.Guide } == lastIndex
                    val isCompletePreparing =
                        isPreparingGuideAudioUrl(message.audioUrl) && interviewCompletePending
                    val shouldAutoplay = isLatestGuide && !message.audioPlayed && !isCompletePreparing
                    // Clearing audioUrl in the exposed copy stops autoplay, while _messages keeps
                    // the URL.
                    if (!shouldAutoplay) message.copy(audioUrl = null) else message
                } else {
                    message
                }
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _messagesLoaded = MutableStateFlow(false)
    val messagesLoaded: StateFlow<Boolean> = _messagesLoaded.asStateFlow()

    private val _canLoadOlderMessages = MutableStateFlow(true)
    val canLoadOlderMessages: StateFlow<Boolean> = _canLoadOlderMessages.asStateFlow()

    private val _draft = MutableStateFlow(TourDraft())
    val draft: StateFlow<TourDraft> = _draft.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private var job: Job? = null
    private var runId: String? = null
    private var tripId: Long? = null

    private var subscribedServerTripId: Long? = null
    private var conversationObserverJob: Job? = null

    private var interviewCompletePending = false
    /**
     * These fields are volatile because they are read from coroutines on IO threads.
     */
    @Volatile var audioMuted: Boolean = false
    @Volatile private var pendingUserAudio: PendingUserAudio? = null

    init {
        scope.launch {
            tripRealtime.events.collect { event ->
                when (event) {
                    is RealtimeStatus -> {
                        // The stage is upper-cased so the comparison with the sync constants
                        // ignores the server's casing.
                        val stage = event.stage.uppercase()
                        if (
                            stage == TripMessageSync.PIPELINE_STAGE_AVATAR_READY ||
                            stage == TripMessageSync.PIPELINE_STAGE_COMPLETE
                        ) {
                            // Stage events only count for the open trip and its current run.
                            // Events from other runs are dropped.
                            if (tripId != null && event.runId == runId) {
                                log.i("REALTIME-P5", "REG L2 deferred stage $stage -> queueTripSync")
                                queueTripSync()
                            }
                        }
                    }
                    is RealtimeMessage -> {
                        if (tripId != null && event.runId == runId) {
                            tripMessageSync.mergeRealtimeGuideMessage(event.payload)
                        }
                    }

                    is RealtimeResponseTextDelta -> {
                        // return@collect skips only this event; collection goes on.
                        if (tripId == null) return@collect
                        // Each delta is buffered in its own child coroutine, so a slow buffer step
                        // does not hold up later status and message events.
                        launch {
                            bufferRealtimeGuideTextDelta(event.guideMessageId, event.delta)
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    fun clearMessage() { _message.value = null }

    companion object {
        private const val EMPTY_COMPLETE_GRACE_MS = 15_000L
        private const val EPHEMERAL_PREPARING_ID = -5L
        /**
         * 2048 bytes is 2 KiB.
         */
        private const val MIN_AUDIO_FILE_BYTES = 2048L
        /**
         * Polling every 1500 ms up to the 120 000 ms timeout allows at most 80 polls.
         */
        private const val SERVER_TTS_POLL_MS = 1500L
        private const val SERVER_TTS_TIMEOUT_MS = 120_000L
    }
}
