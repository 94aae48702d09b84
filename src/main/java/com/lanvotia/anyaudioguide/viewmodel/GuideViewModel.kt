package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.GpsAlertPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.audio.HeadsetRecordController
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.local.SampleTripLoader
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.domain.model.SingleFlightGate
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripUi
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.PresenceLabels
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * Screen state for the guide. Properties initialize top to bottom, so a derived flow must be
 * declared after every flow it reads; otherwise its initializer sees null and fails at
 * construction. Each Eagerly-shared flow starts collecting as soon as it is built and runs until
 * viewModelScope is cancelled.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("LargeClass")
class GuideViewModel(
    internal val context: Context,
    internal val tripRepository: TripRepository,
    internal val guideRepository: GuideRepository,
    private val sampleTripLoader: SampleTripLoader,
    internal val voiceSession: VoiceSessionController,
    internal val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    private val headsetController: HeadsetRecordController,
    internal val guideAudioPlayer: GuideAudioPlayer,
    internal val stageCuePlayer: StageCuePlayer,
    private val gpsAlertPlayer: GpsAlertPlayer,
    internal val appSettings: AppSettingsRepository,
    private val locationTracker: LocationTracker,
    private val guideNotifier: GuideNotifier,
    private val tourReminderScheduler: TourReminderScheduler,
    private val cannedIntroPlayer: CannedIntroPlayer,
    private val spotifyAuthPrompt: SpotifyAuthPrompt,
    private val speechPresenceAnalyzer: SpeechPresenceAnalyzer,
    private val shortSttCoordinator: ShortSttCoordinator,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
    private val tripRealtime: TripRealtimeClient,
    internal val tripMessageSync: TripMessageSync,
    internal val tripSync: TripSync,
    internal val tourPlaybackSync: TourPlaybackSync,
    private val tourLocationShare: TourLocationShare,
    private val serverChapterAudio: ServerChapterAudioSync,
    internal val authRepository: AuthRepository,
    private val joinInviteDeepLink: JoinInviteDeepLink,
    private val tourEngageDeepLink: TourEngageDeepLink,
    private val guideNotificationActions: GuideNotificationActions,
    private val guideSessionRemoteCommands: GuideSessionRemoteCommands,
    private val interviewForegroundSession: InterviewForegroundSession,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    val clientConfig: ClientConfigRepository,
    internal val graphicsRepository: GraphicsRepository,
    val userSafety: UserSafetyRepository,
    private val profile: ProfileRepository,
    private val voiceClipUploader: VoiceClipUploader,
    private val guideSoundCycle: GuideSoundCycle,
    val log: AppLogger,
) : ViewModel() {

    private val pipelineState: StateFlow<GuidePipelineState> = guideRepository.pipelineState
    private val inlinePlayback: StateFlow<InlinePlaybackState> = guideAudioPlayer.inlinePlayback
    private val isOnline: StateFlow<Boolean> = networkMonitor.isOnline
    private val recordingProgress: StateFlow<RecordingProgress> = voiceSession.progress

    // A null profile (none loaded, or signed out) counts as no permission, the same as an explicit
    // false.
    private val canSeeMessageDebugInfo: StateFlow<Boolean> = profile.profile
        .map { it?.canSeeMessageDebugInfo == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    // Null until the first settings value arrives, which tells "not loaded yet" apart from any
    // real style.
    private val guideStyle: StateFlow<GuideStylePrefs?> = appSettings.guideStyle
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = null)
    // Holds 1x speed until the stored setting loads, so early playback runs at normal rate.
    private val playbackSpeed: StateFlow<Float> = appSettings.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = 1f)
    private val gpsEnabled: StateFlow<Boolean> = appSettings.gpsEnabled
    private val guideVolume: StateFlow<Float> = appSettings.guideVolume
    private val cueVolume: StateFlow<Float> = appSettings.cueVolume

    // Until the stored setting loads, the button follows the build type: shown in debug builds,
    // hidden in release builds.
    private val showDeleteAudioButton: StateFlow<Boolean> = appSettings.showDeleteAudioButton
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = BuildConfig.DEBUG)

    internal val _activeTrip = MutableStateFlow<TripEntity?>(null)

    private val activeTrip: StateFlow<TripEntity?> = _activeTrip.asStateFlow()
    // With no active trip this is null. Switching trips cancels the previous trip's stop-confirm
    // flow through flatMapLatest, so an old trip's prompt can't leak into the new one.
    private val pendingStopConfirm: StateFlow<PendingStopConfirm?> =
        _activeTrip.flatMapLatest { trip ->
            val tid = trip?.id ?: return@flatMapLatest flowOf(null)
            guideNotificationActions.stopConfirmFlow(tid)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = null)

    internal val _tripOpenProgress = MutableStateFlow(TripOpenProgress())

    private val tripOpenProgress: StateFlow<TripOpenProgress> = _tripOpenProgress.asStateFlow()

    internal val _chatHistoryRetryPending = MutableStateFlow(false)

    private val chatHistoryRetryPending: StateFlow<Boolean> =
        _chatHistoryRetryPending.asStateFlow()

    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())

    private val savedTrips: StateFlow<List<TripEntity>> = _savedTrips.asStateFlow()

    private val _savedToursTotal = MutableStateFlow(0)

    private val savedToursTotal: StateFlow<Int> = _savedToursTotal.asStateFlow()

    private val _savedToursExpanded = MutableStateFlow(false)

    private val _savedToursLoadAllState = MutableStateFlow(SavedToursLoadAllState.IDLE)

    private val savedToursLoadAllState: StateFlow<SavedToursLoadAllState> =
        _savedToursLoadAllState.asStateFlow()

    internal val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    private val stops: StateFlow<List<PlaceEntity>> = _stops.asStateFlow()
    // An empty string stands for "no current stop".
    private val _dashboardCurrentStopName = MutableStateFlow("")

    private val dashboardCurrentStopName: StateFlow<String> =
        _dashboardCurrentStopName.asStateFlow()

    // Reloads turns whenever the active trip changes, and the previous trip's query is cancelled.
    // The sound cycle gets the trip id read at emission time, or 0 with an empty list when no trip
    // is active.
    private val conversationTurns: StateFlow<List<ConversationTurnEntity>> =
        _activeTrip.flatMapLatest { trip ->
            trip?.id?.let { guideRepository.conversationTurns(it) } ?: flowOf(emptyList())
        }.onEach { turns ->
            guideSoundCycle.onTurnsUpdated(_activeTrip.value?.id ?: 0L, turns)
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = emptyList())

    // Number of chat lines shown before older ones are loaded.
    internal val _chatWindowLimit = MutableStateFlow(30)

    private val _stopBarHiddenThisSession = MutableStateFlow(false)

    private val stopBarHiddenThisSession: StateFlow<Boolean> =
        _stopBarHiddenThisSession.asStateFlow()

    internal val _canLoadOlderChat = MutableStateFlow(false)

    private val canLoadOlderChat: StateFlow<Boolean> = _canLoadOlderChat.asStateFlow()

    internal val _persistedChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    /** Stored chat lines followed by the ephemeral ones. */
    private val chatMessages: StateFlow<List<ChatMessageItem>> =
        combine(_persistedChatMessages, _ephemeralChatMessages) { persisted, ephemeral ->
            persisted + ephemeral
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = emptyList())

    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)

    // One slot, so at most one offline request is queued. The flag is true exactly while that slot
    // is filled.
    private val hasQueuedOfflineMessage: StateFlow<Boolean> =
        _pendingOfflineRequest.map { it != null }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    private val _regeneratingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())

    private val regeneratingAudioTurnIds: StateFlow<Set<Long>> =
        _regeneratingAudioTurnIds.asStateFlow()

    internal val _suggestedQuickReplyIds = MutableStateFlow<List<String>>(emptyList())

    private val suggestedQuickReplyIds: StateFlow<List<String>> =
        _suggestedQuickReplyIds.asStateFlow()

    internal val _message = MutableStateFlow<String?>(null)

    private val message: StateFlow<String?> = _message.asStateFlow()
    private val _showFreeTourCapDialog = MutableStateFlow(false)

    private val showFreeTourCapDialog: StateFlow<Boolean> = _showFreeTourCapDialog.asStateFlow()

    private val insyncEnabled: StateFlow<Boolean> = appSettings.followCleanupEnabled

    private val hostControlsLocked: StateFlow<Boolean> = appSettings.hostControlsLocked

    private val presenceCount: StateFlow<Int> = tripRealtime.presence
    private val presenceLine: StateFlow<String> = tripRealtime.presenceLine
    private val presenceNames: StateFlow<List<String>> = tripRealtime.presenceNames
    private val presenceChips: StateFlow<List<PresenceLabels.Chip>> = tripRealtime.presenceChips
    private val insyncLeaderLabel: StateFlow<String?> = tripRealtime.insyncLeaderLabel
    private val _hostDisplayName = MutableStateFlow<String?>(null)

    private val hostDisplayName: StateFlow<String?> = _hostDisplayName.asStateFlow()

    /**
     * True for a short while after [TripRealtimeClient.insyncLeaderLabel] reports a leader,
     * and only while in-sync is enabled.
     */
    private val insyncCatchingUp: StateFlow<Boolean> =
        combine(insyncLeaderLabel, insyncEnabled) { label, enabled ->
            label to enabled
        }.flatMapLatest { (label, enabled) ->
            if (!enabled) {
                flowOf(false)
            } else {
                // Emitting the label and then null, mapped through != null, turns into true
                // followed by false.
                label?.let { l -> flow { emit(l); delay(2_500); emit(null) } }?.map { it != null }
                    ?: flowOf(false)
            }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    /** Join code from an invite deep link. */
    private val pendingJoinCode: StateFlow<String?> =
        authRepository.pendingJoinCode
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = null)

    private val pendingEngage: StateFlow<EngageRequest?> =
        tourEngageDeepLink.pendingEngage
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = null)

    /** Notification action taps waiting to be handled by the session. */
    private val pendingNotificationAction: StateFlow<GuideNotificationActions.Request?> =
        guideNotificationActions.pending
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = null)

    private val turnQueue = GuideTurnQueue()
    private val _queueStrip = MutableStateFlow(GuideQueueStripUi())
    private val queueStrip: StateFlow<GuideQueueStripUi> = _queueStrip.asStateFlow()
    private val handsFreeStartGate = SingleFlightGate()
    // 0 means the server user id is not known yet.
    internal val _selfServerUserId = MutableStateFlow(0L)
    private val selfServerUserId: StateFlow<Long> = _selfServerUserId.asStateFlow()

    // Plain maps with no locking, so they should only be touched from one thread. The map holds at
    // most one poll job per key.
    internal val serverAudioPollJobs = mutableMapOf<Long, Job>()
    internal val wsChapterDoneFailed = mutableMapOf<Long, Int>()

    internal val _tourChatSessionActive = MutableStateFlow(false)

    // There is no replay or buffer. An emit with no active collector is dropped, so the UI has to
    // be collecting before the signal is sent.
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>()
    private val headsetPermissionNeeded: SharedFlow<Unit> = _headsetPermissionNeeded.asSharedFlow()

    internal val _composerDraft = MutableStateFlow("")
    private val composerDraft: StateFlow<String> = _composerDraft.asStateFlow()

    /** Attached image file path. */
    internal val _pendingImagePath = MutableStateFlow<String?>(null)
    private val pendingImagePath: StateFlow<String?> = _pendingImagePath.asStateFlow()

    // Hands-free starts enabled for each new view model.
    internal val _handsFreeEnabled = MutableStateFlow(true)
    private val handsFreeEnabled: StateFlow<Boolean> = _handsFreeEnabled.asStateFlow()

    internal val _handsFreeForceLive = MutableStateFlow(false)
    private val handsFreeForceLive: StateFlow<Boolean> = _handsFreeForceLive.asStateFlow()

    private val _handsFreeMicUnavailable = MutableStateFlow(false)
    // 1800 ms of silence is used until the stored setting loads.
    private val handsFreeSilenceMs: StateFlow<Long> =
        appSettings.handsFreeSilenceMs
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = 1800L)

    // Sound mode starts as SOUNDS for each new view model.
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.SOUNDS)
    private val guideSoundMode: StateFlow<GuideSoundMode> = _guideSoundMode.asStateFlow()

    private var guideHoldStoppedPath: String? = null

    private var guideWaitingAtHoldPath: String? = null

    private val _audioMuted = MutableStateFlow(false)
    private val audioMuted: StateFlow<Boolean> = _audioMuted.asStateFlow()

    private var guideAutoPlayHeld: Boolean = false

    internal val gpsAlertLatch = GpsAlertLatch()

    private var pendingQuickStartText: String? = null

    private var pendingQuickStartTripId: Long? = null

    private var queuedRoutePreviewBlock: String? = null

    private var queuedEngageText: String? = null

    private var stopConfirmBusy: Boolean = false

    internal var activeTripChatSyncGeneration: Long = 0L
    internal var activeTripChatSyncJob: Job? = null
    internal var activeTripChatSyncTripId: Long? = null
    internal var activeTurnEphemeralId: Long? = null
    internal var cameraHoldingPlayback: Boolean = false
    private var coldStartResumeConsumed: Boolean = false

    /** Trip the current composer draft belongs to. */
    internal var composerDraftTripId: Long? = null
    internal var deferHandsFreeUntilReplyTripId: Long? = null
    private var inFlightSinceMs: Long? = null
    internal var lastAutoPlayedPath: String? = null
    private var loadingOlderChat: Boolean = false
    private var overlapCapture: Boolean = false
    private var pendingCannedIntroPath: String? = null
    private var selectTripJob: Job? = null
    private var stuckWatch: Job? = null

    internal var tapToSpeakEnabled: Boolean = false

    /** Session-scoped artwork for the media session. */
    internal var sessionArtworkTitle: String? = null
    // The key identifies what the cached bytes belong to. Replace the key and the bytes together
    // so they never describe different artwork.
    internal var sessionArtworkKey: Pair<Long, String>? = null
    internal var sessionArtworkBytes: ByteArray? = null

    /** Cached POI and address rows of the active trip for the nearby-alert check. */
    private var cachedPois: List<PlaceEntity>? = null
    private var cachedAddresses: List<TripAddressEntity>? = null

    /** GPS fix used as the travel baseline; null while unknown. */
    private var alertGpsBaselineLat: Double? = null
    private var alertGpsBaselineLon: Double? = null

    /** True once the traveler moved [ALERT_TRAVEL_UNLOCK_METERS] from the baseline. */
    private var alertTravelUnlocked: Boolean = false

    /** Trips whose opening guide turn has been handled this session. */
    private val tourStartIntroResolved = mutableSetOf<Long>()

    // Only one trip's intro can be in flight at a time. Null means none is running.
    private var tourStartIntroInFlightTripId: Long? = null

    /** True while a canned intro is busy. */
    private val _cannedIntroBusy = MutableStateFlow(false)
    private val cannedIntroBusy: StateFlow<Boolean> = _cannedIntroBusy.asStateFlow()

    private val spotifyAuthPresenter: SpotifyAuthPrompt.Presenter = SpotifyAuthPrompt.Presenter()

    private companion object {
        // Distance in meters from the GPS baseline before nearby alerts are allowed.
        private const val ALERT_TRAVEL_UNLOCK_METERS = 500.0
        // 15 s grace period, in milliseconds.
        private const val EMPTY_COMPLETE_GRACE_MS = 15000L
        // Each ephemeral chat line kind has its own fixed negative id. Keep these four values
        // distinct from one another.
        private const val EPHEMERAL_ASSISTANT_ID = -2L
        private const val EPHEMERAL_SPOTIFY_AUTH_ID = -5L
        private const val EPHEMERAL_UNDERSTANDING_ID = -3L
        private const val EPHEMERAL_USER_ID = -1L

        @Deprecated("Legacy owner tag")
        const val OWNER_ID = "guide"

        @Deprecated("Legacy owner tag")
        const val OWNER_LOCATION = "guide_location"

        @Deprecated("Legacy owner tag")
        const val OWNER_TAP_RECORD = "guide_tap_record"

        // Polling every 1.5 s with a 120 s limit gives at most 80 polls per job.
        private const val SERVER_AUDIO_POLL_MS = 1500L
        private const val SERVER_AUDIO_POLL_TIMEOUT_MS = 120000L
    }
}
