package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class CreateTourViewModel(
    private val context: Context,
    private val interviewRepository: InterviewRepository,
    private val tripRepository: TripRepository,
    private val voiceSession: VoiceSessionController,
    private val interviewAudioQueue: InterviewAudioQueue,
    val spotifyAuthPrompt: SpotifyAuthPrompt,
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

    private val spotifyAuthPresenter: SpotifyAuthPrompt.Presenter = spotifyAuthPrompt.presenter

    private val interviewState: StateFlow<InterviewPipelineState> = interviewRepository.state
    private val interviewMessages: StateFlow<List<ChatMessageItem>> = interviewRepository.messages
    private val pendingInterviewAudioTurnIds: StateFlow<Set<Long>> = interviewRepository.pendingAudioTurnIds
    private val interviewMessagesLoaded: StateFlow<Boolean> = interviewRepository.messagesLoaded
    private val canLoadOlderInterviewMessages: StateFlow<Boolean> = interviewRepository.canLoadOlder
    private val _pendingInterviewImagePath = MutableStateFlow<String?>(null)
    private val pendingInterviewImagePath = _pendingInterviewImagePath.asStateFlow()
    private val _composerDraft = MutableStateFlow("")
    private val composerDraft = _composerDraft.asStateFlow()
    private val audioQueueState: StateFlow<InterviewQueueState> = interviewAudioQueue.state
    private val recordingProgress: StateFlow<RecordingProgress> = voiceSession.recordingProgress
    /**
     * Reports online until the monitor emits, so nothing is blocked as offline at startup.
     * WhileSubscribed(5_000) keeps the upstream alive for 5 s after the last collector leaves, so
     * a quick resubscribe reuses it.
     */
    private val isOnline = networkMonitor.isOnline.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        true,
    )
    /**
     * Starts false, so debug info stays hidden until the owner check emits true.
     */
    private val canSeeMessageDebugInfo = authRepository.isOwner.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        false,
    )
    /**
     * Defaults to 1f, normal speed, until the stored setting arrives.
     */
    private val playbackSpeed = appSettings.playbackSpeedFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        1f,
    )
    /**
     * Uses the default style prefs until the stored ones arrive.
     */
    private val guideStyle = appSettings.guideStyleFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        GuideStylePrefs.DEFAULT,
    )
    private val interviewMessage: StateFlow<String> = interviewRepository.infoMessage

    /**
     * Every new view model opens in the wizard phase.
     */
    private val _phase = MutableStateFlow<CreateTourPhase>(CreateTourPhase.Wizard)
    val phase = _phase.asStateFlow()

    private val _message = MutableStateFlow("")
    val message = _message.asStateFlow()

    /**
     * Stays null until a draft is loaded for review; reviewDirty is false while it is null.
     */
    private val _reviewDraft = MutableStateFlow<TourDraft?>(null)
    val reviewDraft = _reviewDraft.asStateFlow()

    private val _reviewValidation = MutableStateFlow(TourValidationResult())
    val reviewValidation = _reviewValidation.asStateFlow()

    /**
     * A nonce rather than a flag, because StateFlow drops a value equal to the current one; a new
     * number is needed for each focus request to reach collectors.
     */
    private val _validationFocusNonce = MutableStateFlow(0)
    val validationFocusNonce = _validationFocusNonce.asStateFlow()

    private val _tripPhotos = MutableStateFlow<List<String>>(emptyList())
    val tripPhotos = _tripPhotos.asStateFlow()

    /**
     * Defaults to creating a tour rather than editing one.
     */
    private val _mode = MutableStateFlow(TourSetupMode.CREATE)
    val mode = _mode.asStateFlow()

    /** Baseline draft for dirty detection. */
    private val _reviewDraftBaseline = MutableStateFlow<TourDraft?>(null)
    /**
     * Dirty only when both a draft and a baseline exist and they differ, so a draft loaded without
     * a baseline never counts as edited. Eagerly keeps the value current even while no screen
     * collects it.
     */
    val reviewDirty: StateFlow<Boolean> = combine(_reviewDraft, _reviewDraftBaseline) { draft, baseline ->
        draft != null && baseline != null && draft != baseline
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var preferAutoMic = false

    private var autoMicStartInFlight = false
    private var composerDraftTripId: Long? = null
    private var editingTripId: Long? = null
    private var interviewStarted = false
    private var lastEnqueuedAudioPath: String? = null
    private var muteUntilSeedSubmitted = false
    private var pendingSeedText: String? = null
    private var planningTripId: Long? = null
    private var seedSubmitted = false
    private var typedEntryMutePersisted = false
    private var userAnsweredInterview = false

    private val _handsFreeEnabled = MutableStateFlow(false)
    val handsFreeEnabled = _handsFreeEnabled.asStateFlow()

    /** Silence timeout for hands-free listening. */
    val handsFreeSilenceMs: StateFlow<Long> = appSettings.handsFreeSilenceMsFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        2200L,
    )

    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Enabled)
    val guideSoundMode = _guideSoundMode.asStateFlow()

    private val _ttsSuppressed = MutableStateFlow(false)

    /** Output mute after first trip creation (before guide sound mode is chosen). */
    private val _audioMuted = MutableStateFlow(true)
    /**
     * Starts muted, so no guide audio plays until this is cleared.
     */
    val audioMuted = _audioMuted.asStateFlow()

    private val _planBusy = MutableStateFlow(false)
    val planBusy = _planBusy.asStateFlow()

    private val turnQueue: GuideTurnQueue = interviewRepository.turnQueue

    /**
     * abandonScope lives in the companion and nothing here cancels it. SupervisorJob keeps one
     * failed abandon job from cancelling the others, and IO suits blocking work.
     */
    private companion object {
        const val OWNER_ID = "create_tour"
        /**
         * In metres, so 50_000.0 is 50 km.
         */
        const val PLACE_SEARCH_BIAS_SEPARATION_M = 50_000.0

        /** Outlives the view model so abandon work can finish after it is cleared. */
        val abandonScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
