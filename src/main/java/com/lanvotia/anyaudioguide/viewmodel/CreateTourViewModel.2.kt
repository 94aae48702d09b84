package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingEvent
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CreateTourViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val interviewRepository: InterviewRepository,
    private val tripRepository: TripRepository,
    private val voiceSession: VoiceSessionController,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val spotifyAuthPrompt: SpotifyAuthPrompt,
    private val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    private val tripSync: TripSync,
    private val tourMapApi: TourMapApi,
    private val graphicsRepository: GraphicsRepository,
    private val appSettings: AppSettingsRepository,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
    private val interviewForegroundSession: InterviewForegroundSession,
    private val locationTracker: LocationTracker,
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val clientConfig: ClientConfigRepository,
    private val guideSoundCycle: GuideSoundCycle,
    private val log: AppLogger,
) : ViewModel() {
    /**
     * Spotify sign-in prompts are spoken in the guide's voice. They are not stored in the
     * interview repository, and they count as AI voice for the auto-listen logic.
     */
    private val spotifyAuthPresenter = SpotifyAuthPrompt.Presenter { text, audioPath ->
        speakAssistantReply(
            content = text,
            audioPath = audioPath,
            persistInRepository = false,
            trackAiVoiceAutoListen = true,
        )
    }
    val interviewState: StateFlow<InterviewPipelineState> = interviewRepository.state
    val interviewMessages: StateFlow<List<ChatMessageItem>> = interviewRepository.messages
    /**
     * Only server ids above zero that belong to a loaded message are exposed. Pending ids with no
     * loaded message are dropped until that message arrives.
     */
    val pendingInterviewAudioTurnIds: StateFlow<Set<Long>> =
        combine(
            interviewRepository.messages,
            interviewRepository.pendingAudioServerMessageIds,
        ) { messages, pending ->
            messages
                .asSequence()
                .filter { it.serverMessageId > 0 && it.serverMessageId in pending }
                .map { it.serverMessageId }
                .toSet()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    val interviewMessagesLoaded: StateFlow<Boolean> = interviewRepository.messagesLoaded
    val canLoadOlderInterviewMessages: StateFlow<Boolean> = interviewRepository.canLoadOlderMessages

    private val _pendingInterviewImagePath = MutableStateFlow<String?>(null)
    val pendingInterviewImagePath: StateFlow<String?> = _pendingInterviewImagePath.asStateFlow()

    private val _composerDraft = MutableStateFlow("")
    val composerDraft: StateFlow<String> = _composerDraft.asStateFlow()
    val audioQueueState: StateFlow<InterviewQueueState> = interviewAudioQueue.state
    val recordingProgress: StateFlow<RecordingProgress> = voiceSession.recordingProgress
    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    /**
     * The `me != null` check matters because two null ids would otherwise compare equal. A missing
     * profile therefore gives false.
     */
    val canSeeMessageDebugInfo: StateFlow<Boolean> = profileRepository.cachedMe
        .map { me -> me?.createdByUserId == me?.userId && me != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val playbackSpeed: StateFlow<Float> = appSettings.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1f)

    val guideStyle: StateFlow<GuideStylePrefs> = appSettings.guideStyle
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), GuideStylePrefs.DEFAULT)

    /**
     * As with the other `WhileSubscribed(5000)` flows, the upstream is kept for 5 s after the last
     * collector leaves. A short gap such as a configuration change therefore does not restart it.
     */
    val interviewMessage: StateFlow<String?> = interviewRepository.message.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    private val _phase = MutableStateFlow(CreateTourPhase.Interview)
    val phase: StateFlow<CreateTourPhase> = _phase.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _reviewDraft = MutableStateFlow(TourDraft())
    val reviewDraft: StateFlow<TourDraft> = _reviewDraft.asStateFlow()

    private val _reviewValidation = MutableStateFlow(TourValidationResult())
    val reviewValidation: StateFlow<TourValidationResult> = _reviewValidation.asStateFlow()

    private val _validationFocusNonce = MutableStateFlow(0)
    val validationFocusNonce: StateFlow<Int> = _validationFocusNonce.asStateFlow()

    private val _tripPhotos = MutableStateFlow<List<String>>(emptyList())
    val tripPhotos: StateFlow<List<String>> = _tripPhotos.asStateFlow()

    private val _mode = MutableStateFlow(TourSetupMode.Create)
    val mode: StateFlow<TourSetupMode> = _mode.asStateFlow()

    private val _reviewDraftBaseline = MutableStateFlow<TourDraft?>(null)
    /**
     * Stays false until a baseline is set. Drafts are compared after `normalized()`, so
     * differences that normalization removes do not count as edits. Started eagerly so the value
     * is current even with no collector.
     */
    val reviewDirty: StateFlow<Boolean> = combine(_reviewDraft, _reviewDraftBaseline) { draft, baseline ->
        baseline != null && draft.normalized() != baseline.normalized()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var preferAutoMic = true

    private val _handsFreeEnabled = MutableStateFlow(true)
    val handsFreeEnabled: StateFlow<Boolean> = _handsFreeEnabled.asStateFlow()

    /**
     * 4000 ms of silence is assumed until the setting first emits.
     */
    val handsFreeSilenceMs: StateFlow<Long> = appSettings.handsFreeSilenceMs
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            4000L,
        )

    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)
    val guideSoundMode: StateFlow<GuideSoundMode> = _guideSoundMode.asStateFlow()

    private val _ttsSuppressed = MutableStateFlow(false)

    private val _audioMuted = MutableStateFlow(false)
    val audioMuted: StateFlow<Boolean> = _audioMuted.asStateFlow()

    private val _planBusy = MutableStateFlow(false)
    val planBusy: StateFlow<Boolean> = _planBusy.asStateFlow()

    private val turnQueue = GuideTurnQueue()

    // Registers the Spotify prompt presenter and starts the collectors that keep
    // the exposed state in step with settings, the interview pipeline and the recorder.
    init {
        spotifyAuthPrompt.addPresenter(spotifyAuthPresenter)
        viewModelScope.launch {
            // The setting is read once, as a starting value. Later changes to the stored default
            // do not override the toggle in this session.
            _handsFreeEnabled.value = appSettings.handsFreeDefault.first()
        }
        viewModelScope.launch {
            appSettings.guideSoundMode.collect { mode ->
                _guideSoundMode.value = mode
            }
        }
        viewModelScope.launch {
            interviewRepository.pipelineRunning.collect { running -> _planBusy.value = running }
        }
        viewModelScope.launch {
            interviewForegroundSession.endRequests.collect { endConversation() }
        }
        viewModelScope.launch {
            combine(
                _handsFreeEnabled,
                _phase,
                recordingProgress,
                interviewForegroundSession.yieldedToGuide,
            ) { enabled, currentPhase, progress, yielded ->
                when {
                    // Order matters. A disabled toggle and the Review or Complete phases force
                    // Idle even while yielded or recording. Yielded in turn outranks any recorder
                    // state.
                    !enabled -> HandsFreeCoordinationState.Idle
                    currentPhase == CreateTourPhase.Complete || currentPhase == CreateTourPhase.Review ->
                        HandsFreeCoordinationState.Idle
                    yielded -> HandsFreeCoordinationState.Yielded
                    progress.isRecording || progress.isPreparing -> HandsFreeCoordinationState.Recording
                    progress.phase == RecordingPhase.TranscribingToEdit -> HandsFreeCoordinationState.Transcribing
                    progress.phase == RecordingPhase.Sending -> HandsFreeCoordinationState.Sending
                    else -> HandsFreeCoordinationState.Listening
                }
            }.distinctUntilChanged().collect { coordination ->
                handsFreeMediaCoordinator.setState(coordination)
            }
        }
        viewModelScope.launch {
            interviewState.collect { state ->
                if (_ttsSuppressed.value && !state.isTtsLoading && !state.isPlayingAudio) {
                    _ttsSuppressed.value = false
                }
            }
        }
        viewModelScope.launch {
            // When the guide's audio queue empties, listening is rearmed only if hands-free is on,
            // no recording is running and no hands-free barrier is active.
            interviewAudioQueue.queueDrained.collect {
                if (!_handsFreeEnabled.value) return@collect
                if (interviewState.value.isRecording) return@collect
                if (handsFreeBarrierActive()) return@collect
                armRecordingAfterGuideIdle()
            }
        }
        viewModelScope.launch {
            voiceSession.recordingEvents.collect { event ->
                when (event) {
                    RecordingEvent.Started -> when {
                        // Mic started while TTS is suppressed: stop playback right away.
                        _ttsSuppressed.value -> {
                            stopAudioPlayback()
                            _ttsSuppressed.value = false
                        }
                        // Pause the guide's voice while the user is recording.
                        interviewAudioQueue.state.value.isPlayingAudio -> {
                            stopAiVoicePlayback(providerAudioStop = true, releaseDuck = false)
                        }
                    }
                    // Listening reopens after a completed recording only while automatic reopening
                    // is still allowed.
                    RecordingEvent.Completed -> if (preferAutoMic) {
                        maybeReopenListeningAfterIdle()
                    }
                    RecordingEvent.Failed -> {
                        // After a failed recording, later completed recordings no longer reopen
                        // listening through the branch above.
                        preferAutoMic = false
                    }
                    RecordingEvent.Cancelled -> Unit
                }
            }
        }
        viewModelScope.launch {
            interviewRepository.message.collect { text ->
                val lower = text?.lowercase().orEmpty()
                when {
                    // Case-insensitive match. Any other message, including null, sets the phase
                    // back to Interview, whatever phase was current.
                    lower.contains("transcribing") || interviewState.value.isSending -> _phase.value = CreateTourPhase.Generating
                    else -> _phase.value = CreateTourPhase.Interview
                }
            }
        }
        // Tries to start the next turn's recording whenever hands-free is on, the tour is not
        // Complete, and nothing is recording, playing or loading speech. It reruns on every change
        // to any of the four inputs.
        viewModelScope.launch {
            combine(
                interviewState,
                interviewAudioQueue.state,
                _handsFreeEnabled,
                _phase,
            ) { state, queue, handsFree, currentPhase ->
                Quad(state, queue, handsFree, currentPhase)
            }.collect { (state, queue, handsFree, currentPhase) ->
                if (handsFree &&
                    currentPhase != CreateTourPhase.Complete &&
                    !state.isRecording &&
                    !state.isPlayingAudio &&
                    !queue.isPlaying &&
                    !state.isTtsLoading
                ) {
                    maybeStartRecordingForTurn()
                }
            }
        }
    }

    /**
     * Holds the four combined values so the collector can destructure them by name.
     */
    private data class Quad(
        val state: InterviewPipelineState,
        val queue: InterviewQueueState,
        val handsFree: Boolean,
        val currentPhase: CreateTourPhase,
    )

    private companion object
}
