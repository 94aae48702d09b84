package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.AppBuildInfo
import com.lanvotia.anyaudioguide.R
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
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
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
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.chatHistoryComparator
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every coroutine below is launched in viewModelScope, so all of them are cancelled together when
 * the ViewModel is cleared.
 */
@HiltViewModel
class GuideViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val sampleTripLoader: SampleTripLoader,
    private val voiceSession: VoiceSessionController,
    private val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    private val headsetController: HeadsetRecordController,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val stageCuePlayer: StageCuePlayer,
    private val gpsAlertPlayer: GpsAlertPlayer,
    private val appSettings: AppSettingsRepository,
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
    private val tripMessageSync: TripMessageSync,
    private val tripSync: TripSync,
    private val tourPlaybackSync: TourPlaybackSync,
    private val tourLocationShare: TourLocationShare,
    private val serverChapterAudio: ServerChapterAudioSync,
    private val authRepository: AuthRepository,
    private val joinInviteDeepLink: JoinInviteDeepLink,
    private val tourEngageDeepLink: TourEngageDeepLink,
    private val guideNotificationActions: GuideNotificationActions,
    private val guideSessionRemoteCommands: GuideSessionRemoteCommands,
    private val interviewForegroundSession: InterviewForegroundSession,
    private val localAccountCacheCleaner: LocalAccountCacheCleaner,
    private val clientConfig: ClientConfigRepository,
    private val graphicsRepository: GraphicsRepository,
    private val userSafety: UserSafetyRepository,
    private val profile: ProfileRepository,
    private val voiceClipUploader: VoiceClipUploader,
    private val guideSoundCycle: GuideSoundCycle,
    private val log: AppLogger,
) : ViewModel() {

    // testerDetail is null unless extra detail is attached for testers.
    data class Message(
        val text: String,
        val testerDetail: String? = null,
    )

    val pipelineState: StateFlow<GuidePipelineState> = guideRepository.pipelineState
    private val inlinePlayback: StateFlow<InlinePlaybackState> = guideAudioPlayer.state

    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline()

    val recordingProgress: StateFlow<RecordingProgress> = voiceSession.recordingProgress
    // When no cached profile exists the result is false. WhileSubscribed(5_000) keeps the upstream
    // alive for 5 s after the last collector leaves, so a configuration change does not restart
    // it.
    val canSeeMessageDebugInfo: StateFlow<Boolean> = profile.cachedMe
        .map { me -> me?.showMessageDebugInfoToTesters == true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val guideStyle = appSettings.guideStyle
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GuideStylePrefs.DEFAULT)
    val playbackSpeed = appSettings.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)
    val gpsEnabled = appSettings.gpsEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val guideVolume = appSettings.guideVolume
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)
    val cueVolume = appSettings.cueVolume
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)

    val showDeleteAudioButton = appSettings.showDeleteAudioButton
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Most collectors in the init blocks key off this value, so setting it drives stops, turns,
    // location tracking and the mic claim.
    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    val activeTrip = _activeTrip.asStateFlow()
    // This exposes the repository flow directly, so its value is shared with every other holder of
    // that repository.
    val pendingStopConfirm: StateFlow<PendingStopConfirm?> =
        tripRepository.pendingStopConfirm

    /** Live open-progress for the active tour. */
    private val _tripOpenProgress = MutableStateFlow(TripOpenProgress())
    val tripOpenProgress = _tripOpenProgress.asStateFlow()
    private val _chatHistoryRetryPending = MutableStateFlow(false)
    val chatHistoryRetryPending = _chatHistoryRetryPending.asStateFlow()
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())
    val savedTrips = _savedTrips.asStateFlow()
    private val _savedToursTotal = MutableStateFlow(0)
    val savedToursTotal = _savedToursTotal.asStateFlow()
    private val _savedToursExpanded = MutableStateFlow(false)
    private val _savedToursLoadAllState = MutableStateFlow(SavedToursLoadAllState.Resting)
    val savedToursLoadAllState = _savedToursLoadAllState.asStateFlow()
    private val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())
    val stops = _stops.asStateFlow()
    private val _dashboardCurrentStopName = MutableStateFlow<String?>(null)
    val dashboardCurrentStopName = _dashboardCurrentStopName.asStateFlow()
    /** Conversation turns of the active trip. */
    val conversationTurns: StateFlow<List<ConversationTurnEntity>> = _activeTrip
        .flatMapLatest { trip ->
            if (trip == null) flowOf(emptyList()) else guideRepository.observeTurns(trip.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** Rendered chat window size; seeded from settings in [init]. */
    private val _chatWindowLimit = MutableStateFlow(40)
    private val _stopBarHiddenThisSession = MutableStateFlow(false)
    val stopBarHiddenThisSession = _stopBarHiddenThisSession.asStateFlow()
    private val _canLoadOlderChat = MutableStateFlow(false)
    val canLoadOlderChat = _canLoadOlderChat.asStateFlow()
    private val _persistedChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())
    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    // The persisted and ephemeral rows are merged, filtered, sorted and then decorated. Decoration
    // therefore sees the final order and never sees rows from blocked users.
    val chatMessages: StateFlow<List<ChatMessageItem>> = combine(
        _persistedChatMessages,
        _ephemeralChatMessages,
        userSafety.noCommsUserIds,
        _activeTrip,
    ) { persisted, ephemeral, blocked, trip ->
        val merged = (persisted + ephemeral)
            // Drop user turns from blocked members; other rows stay.
            .filter { item ->
                if (!item.role.equals("user", ignoreCase = true)) return@filter true
                // User rows with no server user id, such as turns that have not yet synced, are
                // always kept.
                val uid = item.serverUserId ?: return@filter true
                uid !in blocked
            }
            .sortedWith(chatHistoryComparator())
        // These placeholder strings are passed through so decoration can recognise rows that are
        // still waiting for a reply.
        TurnUserDeliveryStatus.decorate(
            merged,
            context.getString(R.string.msg_waiting_for_answer),
            listOf(
                context.getString(R.string.guide_status_generating_title),
                context.getString(R.string.guide_status_generating_empty_title),
                context.getString(R.string.interview_preparing_placeholder),
                context.getString(R.string.interview_preparing_response),
            ),
            trip?.membershipRole.equals("owner", ignoreCase = true),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)
    // True exactly while an offline request is waiting to be sent.
    private val hasQueuedOfflineMessage: StateFlow<Boolean> = _pendingOfflineRequest
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    private val _regeneratingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())
    // A turn counts as regenerating if it is in either set. For example, local {3} and repository
    // {5} give {3, 5}.
    private val regeneratingAudioTurnIds: StateFlow<Set<Long>> = combine(
        _regeneratingAudioTurnIds,
        guideRepository.pendingAudioTurnIds,
    ) { regenerating, pending -> regenerating + pending }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    private val _suggestedQuickReplyIds = MutableStateFlow<List<String>>(emptyList())
    val suggestedQuickReplyIds = _suggestedQuickReplyIds.asStateFlow()
    private val _message = MutableStateFlow<Message?>(null)
    val message = _message.asStateFlow()
    private val _showFreeTourCapDialog = MutableStateFlow(false)
    val showFreeTourCapDialog = _showFreeTourCapDialog.asStateFlow()

    val insyncEnabled = tourPlaybackSync.insyncEnabled
    /** True when playback controls are host-only for this joined tour. */
    val hostControlsLocked = tourPlaybackSync.hostControlsLocked

    /** Number of tour members present. */
    val presenceCount = tourPlaybackSync.presenceCount

    val presenceLine = tourPlaybackSync.presenceLine

    val presenceNames = tourPlaybackSync.presenceNames

    /** Presence chips minus blocked members (no-comms). */
    val presenceChips: StateFlow<List<com.lanvotia.anyaudioguide.data.realtime.PresenceChip>> =
        combine(tourPlaybackSync.presenceChips, userSafety.noCommsUserIds) { chips, blocked ->
            chips.filter { chip -> chip.userId !in blocked }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val insyncLeaderLabel = tourPlaybackSync.leaderLabel

    private val _hostDisplayName = MutableStateFlow<String?>(null)
    val hostDisplayName = _hostDisplayName.asStateFlow()

    val insyncCatchingUp = tourPlaybackSync.catchingUp

    /** Pending tour-join invite code; see [JoinInviteDeepLink]. */
    val pendingJoinCode = joinInviteDeepLink.pendingCode

    /** Pending tour engage deep link; see [TourEngageDeepLink]. */
    val pendingEngage = tourEngageDeepLink.pending

    /** Pending notification action; see [GuideNotificationActions]. */
    val pendingNotificationAction = guideNotificationActions.pending

    private val turnQueue = GuideTurnQueue()
    private val _queueStrip = MutableStateFlow(GuideQueueStripUi())
    val queueStrip = _queueStrip.asStateFlow()

    /** Single-flight guard for the hands-free start flow. */
    private val handsFreeStartGate = SingleFlightGate()

    /** The signed-in user's server-user id, fetched once in [init]. */
    private val _selfServerUserId = MutableStateFlow<Long?>(null)
    val selfServerUserId = _selfServerUserId.asStateFlow()
    private val serverAudioPollJobs = mutableMapOf<String, Job>()
    private val wsChapterDoneFailed = mutableMapOf<String, TurnId>()

    // This is declared before the first init block because that block resets it when the cache is
    // cleared.
    private val _tourChatSessionActive = MutableStateFlow(false)

    // Both sync helpers are bound before any collector in this class is launched, so their flows
    // are wired to this scope before anything here reads them.
    init {
        tourPlaybackSync.bind(viewModelScope)
        tourLocationShare.bind(viewModelScope)
        // Seed the chat window size from settings.
        viewModelScope.launch { _chatWindowLimit.value = appSettings.getChatInitialMessageLimit() }
        // These steps run in sequence: blocks are refreshed only after the user id has been
        // fetched.
        viewModelScope.launch {
            // Resolve the signed-in user's server-user id once.
            _selfServerUserId.value = authRepository.currentUserId()
            // Refresh blocks once; a failure is only logged.
            runCatching { userSafety.refreshBlocks() }
                .onFailure { e -> log.ui("blocks_refresh_failed", e.message ?: "error") }
        }
        viewModelScope.launch {
            // A local cache clear resets this session to having no trip. Setting _activeTrip to
            // null also switches conversationTurns, the recordings readiness and the stops
            // collectors to their empty branches through flatMapLatest.
            localAccountCacheCleaner.localCacheCleared.collect {
                sessionRestored = false
                _tourChatSessionActive.value = false
                _activeTrip.value = null
                _stops.value = emptyList()
                voiceSession.setCurrentTrip(null)
                _persistedChatMessages.value = emptyList()
                _ephemeralChatMessages.value = emptyList()
                _pendingOfflineRequest.value = null
                _message.value = null
            }
        }
        viewModelScope.launch {
            // Every emission walks all pending keys again, not just new ones.
            // rememberServerMessagePending and resumeServerAudioPoll are therefore called
            // repeatedly for the same id and have to tolerate repeats.
            guideRepository.pendingServerAudio.collect { pending ->
                pending.keys.forEach { serverMessageId ->
                    guideRepository.rememberServerMessagePending(serverMessageId)
                    resumeServerAudioPoll(serverMessageId)
                }
            }
        }
        viewModelScope.launch {
            tripRealtime.events.collect { event ->
                when (event) {
                    is RealtimeEvent.MessageInserted ->
                        mergeServerTurnIntoRoom(event.messageId, event.trace)
                    is RealtimeEvent.MessageUpdated ->
                        mergeServerTurnIntoRoom(event.messageId, event.trace)
                    is RealtimeEvent.HeadMoved -> {
                        // The sync cursor is written before the boundary time. Both come from the
                        // same HeadMoved event.
                        appSettings.setMessageSyncCursorId(event.headMessageId)
                        appSettings.setDeltaHeadBoundaryAt(event.headAt)
                    }
                    is RealtimeEvent.VisitAdded,
                    is RealtimeEvent.VisitUpdated -> reloadActiveStops()
                    is RealtimeEvent.InstantCloneQuotaChanged -> {
                        // Stops reload whenever a trip is open, whatever trip the event names.
                        // Saved trips and the trip refresh run only when the event is for the open
                        // trip, or when no trip is open. For example, with trip 7 open, an event
                        // for trip 9 reloads only the stops.
                        val tripId = _activeTrip.value?.id
                        if (tripId != null) reloadActiveStops()
                        if (tripId == event.tripId || tripId == null) {
                            reloadSavedTrips()
                            refreshTrip()
                        }
                    }
                    else -> Unit
                }
            }
        }
        viewModelScope.launch {
            tourPlaybackSync.pendingAudioServerMessageId.collect { messageId ->
                onPendingAudioServerMessageId(messageId)
            }
        }
    }

    // There is no replay, so a signal sent while nothing is collecting is lost. The one-slot
    // buffer lets a sender avoid suspending while a single signal waits for a slow collector.
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val headsetPermissionNeeded: SharedFlow<Unit> = _headsetPermissionNeeded.asSharedFlow()
    private val _pendingImagePath = MutableStateFlow<String?>(null)
    val pendingImagePath = _pendingImagePath.asStateFlow()
    private val _composerDraft = MutableStateFlow("")
    val composerDraft = _composerDraft.asStateFlow()
    private val _handsFreeEnabled = MutableStateFlow(false)
    val handsFreeEnabled = _handsFreeEnabled.asStateFlow()
    private val _handsFreeForceLive = MutableStateFlow(false)
    val handsFreeForceLive = _handsFreeForceLive.asStateFlow()
    private val _handsFreeMicUnavailable = MutableStateFlow(false)
    // 4_000 ms applies only until the settings flow emits its first value.
    val handsFreeSilenceMs = appSettings.handsFreeSilenceMs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 4_000L)
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)
    val guideSoundMode = _guideSoundMode.asStateFlow()
    private val _audioMuted = MutableStateFlow(false)
    val audioMuted = _audioMuted.asStateFlow()
    private val gpsAlertLatch = GpsAlertLatch()
    private var cachedPois: List<PlaceEntity> = emptyList()
    private var cachedAddresses: List<String> = emptyList()
    private val tourStartIntroResolved = mutableSetOf<Long>()
    private val _cannedIntroBusy = MutableStateFlow(false)
    val cannedIntroBusy = _cannedIntroBusy.asStateFlow()
    // The lambda is kept in a field so that one fixed instance is registered with the prompt and
    // can be referred to again.
    private val spotifyAuthPresenter: (String, (Boolean) -> Unit) -> Unit = { reason, onResult ->
        presentSpotifyAuth(reason, onResult)
    }

    // Kotlin runs property initializers and init blocks in the order they are written. The fields
    // declared between the two init blocks, such as _handsFreeEnabled, _cannedIntroBusy and
    // spotifyAuthPresenter, are not yet set while the first init runs. Code moved into the first
    // block must not read them.
    init {
        log.ui(
            "viewmodel_init",
            "build=${AppBuildInfo.settingsLabel} signedIn=${guideApi.isSignedIn()}",
        )
        spotifyAuthPrompt.addPresenter(spotifyAuthPresenter)
        // The handler only flips the flag. The mic-claim collector below reacts to that change.
        handsFreeMediaCoordinator.setDisableHandsFreeHandler { _handsFreeEnabled.value = false }
        viewModelScope.launch {
            _activeTrip.collect { trip -> onActiveTripChanged(trip) }
        }
        // Apply the hands-free default once; claim the mic if a tour chat session is already active.
        viewModelScope.launch {
            // first() reads the stored default once. Later changes to the setting do not override
            // a toggle made in this session. If the session becomes active afterwards, the
            // mic-claim collector handles it.
            val defaultHandsFree = appSettings.handsFreeDefault.first()
            _handsFreeEnabled.value = defaultHandsFree
            if (_tourChatSessionActive.value) {
                claimMicForCurrentMode()
            }
        }
        viewModelScope.launch {
            appSettings.guideSoundMode.collect { mode -> _guideSoundMode.value = mode }
        }
        viewModelScope.launch {
            guideRepository.pipelineRunning.collect { running -> onPipelineRunningChanged(running) }
        }
        // There is no distinctUntilChanged here, so syncHandsFreeKeepAlive runs on every emission
        // of any input, including repeated equal values. It needs to be idempotent.
        viewModelScope.launch {
            combine(
                _audioMuted,
                _activeTrip,
                tourLocationShare.sharingEnabled,
            ) { muted, trip, sharing -> Triple(muted, trip, sharing) }
                .collect { (muted, trip, sharing) -> syncHandsFreeKeepAlive(muted, trip, sharing) }
        }
        // The typed combine overloads take at most five flows, so the three location-related
        // inputs are nested into one Triple.
        viewModelScope.launch {
            combine(
                _handsFreeEnabled,
                _activeTrip,
                _tourChatSessionActive,
                recordingProgress,
                combine(
                    appSettings.gpsEnabled,
                    tourLocationShare.sharingEnabled,
                    _handsFreeMicUnavailable,
                ) { gps, sharing, micUnavailable -> Triple(gps, sharing, micUnavailable) },
            ) { handsFree, trip, sessionActive, progress, location ->
                micClaimState(handsFree, trip, sessionActive, progress, location)
            }
                .distinctUntilChanged()
                .collect { state -> onMicClaimState(state) }
        }
        viewModelScope.launch {
            guideSessionRemoteCommands.commands.collect { command -> handleRemoteCommand(command) }
        }
        viewModelScope.launch {
            // Startup refresh runs without the loading indicator and without forcing a reload.
            refreshTrip(showLoading = false, force = false)
        }
        // onOfflineQueueState runs only when the derived state changes, not on every pipeline
        // update.
        viewModelScope.launch {
            combine(
                _activeTrip,
                pipelineState,
                networkMonitor.isOnline(),
                _tourChatSessionActive,
            ) { trip, state, online, sessionActive ->
                offlineQueueState(trip, state, online, sessionActive)
            }
                .distinctUntilChanged()
                .collect { state -> onOfflineQueueState(state) }
        }
        // Tracking is updated on every emission, including a new TripEntity for the same trip, so
        // updateLocationTracking must tolerate repeated calls.
        viewModelScope.launch {
            combine(
                appSettings.gpsEnabled,
                _activeTrip,
                _tourChatSessionActive,
            ) { gps, trip, sessionActive -> Triple(gps, trip, sessionActive) }
                .collect { (gps, trip, sessionActive) -> updateLocationTracking(gps, trip, sessionActive) }
        }
        // The settings pairs are nested because combine accepts at most five flows.
        viewModelScope.launch {
            combine(
                locationTracker.location,
                _stops,
                appSettings.gpsEnabled,
                combine(
                    appSettings.approachingStopAlertsEnabled,
                    appSettings.nearbyPoiAlertsEnabled,
                ) { approaching, nearby -> Pair(approaching, nearby) },
                combine(
                    appSettings.approachStopLeadMinutes,
                    appSettings.poiLeadMinutes,
                ) { stopLead, poiLead -> Pair(stopLead, poiLead) },
            ) { location, stops, gps, alerts, leads ->
                proximityInputs(location, stops, gps, alerts, leads)
            }
                .collect { inputs -> onProximityInputs(inputs) }
        }
        viewModelScope.launch {
            pipelineState.collect { state -> onPipelineStateChanged(state) }
        }
        viewModelScope.launch {
            combine(
                guideRepository.pipelineState,
                chatMessages,
            ) { state, messages -> Pair(state, messages) }
                .collect { (state, messages) -> updateQueueStrip(state, messages) }
        }
        viewModelScope.launch {
            guideAudioPlayer.playbackEnded.collect { onPlaybackEnded() }
        }
        viewModelScope.launch {
            voiceSession.recordingEvents.collect { event -> onRecordingEvent(event) }
        }
        viewModelScope.launch {
            guideRepository.pipelineMessage.collect { text -> onPipelineMessage(text) }
        }
        viewModelScope.launch {
            headsetController.toggleRequests.collect { onHeadsetToggleRequested() }
        }
        // React each time the network comes back online.
        viewModelScope.launch {
            // isOnline is a StateFlow, so it emits its current value first and then only changes.
            // onBackOnline runs once at start if the device is already online, and again on each
            // offline-to-online transition.
            networkMonitor.isOnline()
                .filter { it }
                .collect { onBackOnline() }
        }
        // Report which chapters of the active trip have local audio ready.
        viewModelScope.launch {
            // flatMapLatest drops the previous trip's recordings as soon as the trip changes, so
            // readiness is never reported for a trip that is no longer open.
            _activeTrip
                .flatMapLatest { trip ->
                    if (trip == null) flowOf(emptyList())
                    else guideRepository.observeGuideRecordings(trip.id)
                }
                .collect { recordings ->
                    tourPlaybackSync.notifyLocalChapterReadiness(
                        recordings.mapNotNull { recording ->
                            val n = recording.chapterNumber ?: return@mapNotNull null
                            // Recordings without a chapter number are skipped. hasAudio requires a
                            // non-blank local path. The error check matches "ERROR" exactly,
                            // including case.
                            com.lanvotia.anyaudioguide.data.realtime.CatchUpChapterReadiness(
                                n = n,
                                hasAudio = !recording.localPath.isNullOrBlank(),
                                isError = recording.status == "ERROR",
                            )
                        },
                    )
                }
        }
        viewModelScope.launch {
            _activeTrip
                .flatMapLatest { trip ->
                    if (trip == null) flowOf(emptyList()) else tripRepository.observeStops(trip.id)
                }
                .collect { places -> onActiveStops(places, this@launch) }
        }
        viewModelScope.launch {
            // The five pipeline and playback inputs are grouped first because combine accepts at
            // most five flows. The image path and open progress are joined afterwards.
            combine(
                combine(
                    pipelineState,
                    guideAudioPlayer.state,
                    _handsFreeEnabled,
                    _activeTrip,
                    _cannedIntroBusy,
                ) { state, playback, handsFree, trip, introBusy ->
                    composerInputs(state, playback, handsFree, trip, introBusy)
                },
                _pendingImagePath,
                _tripOpenProgress,
            ) { inputs, imagePath, openProgress -> composerState(inputs, imagePath, openProgress) }
                .collect { state -> onComposerState(state) }
        }
    }

}
