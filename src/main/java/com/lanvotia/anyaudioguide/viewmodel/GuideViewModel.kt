/*
 * Turns typed text, photos, voice clips and GPS approach events into guide turns, guest chat posts
 * or one held offline request, then plays and tracks the audio that comes back. _activeTrip is the
 * hub: collectors in the two init blocks use flatMapLatest or combine on it, so each new trip
 * value reloads stops, chat rows, guides, presence, location tracking and the session
 * notification. The chat the UI sees is Room rows merged with local ephemeral bubbles, and each
 * bubble is removed again once a matching persisted row appears. Guide turns start only when none
 * is in flight; later ones wait in a GuideTurnQueue whose size and stuck flag are published to the
 * queue strip. Server chapter audio is fetched, polled, repaired or regenerated per message, and
 * _regeneratingAudioTurnIds marks each turn until that work ends.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.AppBuildInfo
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.GpsAlertPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlaylist
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.audio.HeadsetButtonPolicy
import com.lanvotia.anyaudioguide.audio.HeadsetRecordController
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.audio.RecordingEvent
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.audio.RecordingStopReason
import com.lanvotia.anyaudioguide.audio.SpeechPresenceAnalyzer
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt
import com.lanvotia.anyaudioguide.audio.StageCue
import com.lanvotia.anyaudioguide.audio.StageCuePlayer
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.audio.shortstt.HandsFreeWakePhrase
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttCoordinator
import com.lanvotia.anyaudioguide.audio.tourSessionMicTeardown
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.billing.ExplorerPlan
import com.lanvotia.anyaudioguide.data.engage.EngageDistanceFormat
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink
import com.lanvotia.anyaudioguide.data.engage.TourEngagePrompts
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink
import com.lanvotia.anyaudioguide.data.invite.JoinRejectedException
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.LocalAccountCacheCleaner
import com.lanvotia.anyaudioguide.data.local.SampleTripLoader
import com.lanvotia.anyaudioguide.data.local.entity.ConversationPlaceMentionEntity
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.GuideEntity
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
import com.lanvotia.anyaudioguide.data.realtime.ServerChapterAudioSync
import com.lanvotia.anyaudioguide.data.realtime.TourLocationShare
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.data.remote.MessageSyncProgressListener
import com.lanvotia.anyaudioguide.data.remote.NetworkMonitor
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.UpsertedServerMessage
import com.lanvotia.anyaudioguide.data.remote.VoiceClipUploader
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.data.repository.SavedToursRail
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.ActiveTourSelection
import com.lanvotia.anyaudioguide.domain.model.GuideSoundCycle
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.PendingOfflineGuideRequest
import com.lanvotia.anyaudioguide.domain.model.PendingStopConfirm
import com.lanvotia.anyaudioguide.domain.model.SingleFlightGate
import com.lanvotia.anyaudioguide.domain.model.forPlace
import com.lanvotia.anyaudioguide.domain.model.pinLat
import com.lanvotia.anyaudioguide.domain.model.pinLng
import com.lanvotia.anyaudioguide.domain.pipeline.ActiveTripChatHistoryPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.BudgetExhaustedCopy
import com.lanvotia.anyaudioguide.domain.pipeline.GpsEngagePolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripUi
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.HandsFreeWaitingPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.QuickStartHandsFreeHold
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStatus
import com.lanvotia.anyaudioguide.i18n.DurationCopy
import com.lanvotia.anyaudioguide.location.ApproachThreshold
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.location.GpsAlertLatch
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.map.TourMapItineraryProgress
import com.lanvotia.anyaudioguide.media.ImageStorage
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.notifications.TourReminderScheduler
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.guide.ChatAudioActions
import com.lanvotia.anyaudioguide.ui.guide.ChatGuideBinding
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.PresenceLabels
import com.lanvotia.anyaudioguide.ui.guide.QuoteForward
import com.lanvotia.anyaudioguide.ui.guide.chatHistoryComparator
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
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
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Screen state for the guide. Properties initialize top to bottom, so a derived flow must be
 * declared after every flow it reads; otherwise its initializer sees null and fails at
 * construction. Each Eagerly-shared flow starts collecting as soon as it is built and runs until
 * viewModelScope is cancelled.
 *
 * Every coroutine below is launched in viewModelScope, so all of them are cancelled together when
 * the ViewModel is cleared.
 *
 * Holds one signed-in account's trip, chat and playback state; an account switch must clear all of
 * it before reloading (see resetSessionAfterAccountSwitch).
 *
 * Coordinates guide voice capture for the active trip. It routes each finished clip to the offline
 * queue, the guest chat, or a guide turn, depending on connectivity and membership role.
 *
 * Guide screen view model: coordinates voice capture, location tracking and the guide pipeline,
 * and releases audio and location resources when cleared.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("LargeClass")
@HiltViewModel
class GuideViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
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

    // A message text plus an optional detail string; testerDetail defaults to null.
    data class Message(
        val text: String,
        val testerDetail: String? = null,
    )

    // Same instance the collectors in init read, so each pipeline change drives the queue clock,
    // auto-play, the tour intro trigger and the hands-free loop snapshot.
    val pipelineState: StateFlow<GuidePipelineState> = guideRepository.pipelineState

    // Player state; the transport methods read its value right after calling play or toggle to
    // decide which action to report to in-sync playback.
    val inlinePlayback: StateFlow<InlinePlaybackState> = guideAudioPlayer.state

    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    val recordingProgress: StateFlow<RecordingProgress?> = voiceSession.recordingProgress

    // True only when the cached profile has is_admin set to true; a null profile maps to false.
    // WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
    // leaves.
    val canSeeMessageDebugInfo: StateFlow<Boolean> = profile.cachedMe
        .map { me -> me?.is_admin == true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // Until the settings flow emits, readers see GuideStylePrefs.DEFAULT; like the other settings
    // flows here, collection stops five seconds after the last subscriber and the last value is
    // kept.
    val guideStyle = appSettings.guideStyle
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GuideStylePrefs.DEFAULT)

    val playbackSpeed = appSettings.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)

    // onMicPermissionGranted reads this .value directly, so it reports the initial false until
    // this flow has been collected at least once.
    val gpsEnabled = appSettings.gpsEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val guideVolume = appSettings.guideVolume
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)

    val cueVolume = appSettings.cueVolume
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)

    val showDeleteAudioButton = appSettings.showDeleteAudioButton
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // The trip the screen is bound to; null means no tour is open. Each distinct value restarts
    // the flatMapLatest chains for chat, guides and stops and re-runs every combine that includes
    // it.
    internal val _activeTrip = MutableStateFlow<TripEntity?>(null)

    val activeTrip = _activeTrip.asStateFlow()

    val pendingStopConfirm: StateFlow<PendingStopConfirm?> =
        tripRepository.pendingStopConfirm

    // While active is true for a tripId, selectTrip treats a second call for that trip as done,
    // refreshTripInternal may drop a refresh that would show another trip, and GPS alerts and
    // hands-free starts are held back.
    internal val _tripOpenProgress = MutableStateFlow(TripOpenProgress())

    val tripOpenProgress = _tripOpenProgress.asStateFlow()

    // Cleared when a history sync starts, when a trip is selected and when the message is
    // dismissed.
    internal val _chatHistoryRetryPending = MutableStateFlow(false)

    val chatHistoryRetryPending = _chatHistoryRetryPending.asStateFlow()

    // Rail of saved tours without the active trip; publishSavedTrips rebuilds it through
    // SavedToursRail.apply, passing rows already shown so they can be kept.
    private val _savedTrips = MutableStateFlow<List<TripEntity>>(emptyList())

    val savedTrips = _savedTrips.asStateFlow()

    // Count shown for saved tours. Outside expanded mode it only grows: both
    // rememberSavedToursTotal and publishSavedTrips take the maximum with the value already
    // stored.
    private val _savedToursTotal = MutableStateFlow(0)

    val savedToursTotal = _savedToursTotal.asStateFlow()

    // Set after loadAllSavedTours succeeds; from then on the saved list has no 8-row limit and
    // trip refreshes pull every server membership. Only an account switch resets it.
    private val _savedToursExpanded = MutableStateFlow(false)

    private val _savedToursLoadAllState = MutableStateFlow(SavedToursLoadAllState.Resting)

    val savedToursLoadAllState = _savedToursLoadAllState.asStateFlow()

    // Stop places of the active trip; the one whose status is "CURRENT" is attached as stopId to
    // text, photo and voice turns and named on the dashboard.
    internal val _stops = MutableStateFlow<List<PlaceEntity>>(emptyList())

    val stops = _stops.asStateFlow()

    private val _dashboardCurrentStopName = MutableStateFlow<String?>(null)

    val dashboardCurrentStopName = _dashboardCurrentStopName.asStateFlow()

    /** Conversation turns of the active trip. */
    val conversationTurns: StateFlow<List<ConversationTurnEntity>> = _activeTrip
        .flatMapLatest { trip ->
            if (trip == null) flowOf(emptyList()) else tripRepository.observeConversation(trip.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Number of recent turns the chat shows. Starts at 30, is reseeded from settings in init and
    // on each trip change, and grows by one page per loadOlderChatMessages call.
    internal val _chatWindowLimit = MutableStateFlow(30)

    // Stop-advance bar hidden for this session only.
    private val _stopBarHiddenThisSession = MutableStateFlow(false)

    val stopBarHiddenThisSession = _stopBarHiddenThisSession.asStateFlow()

    // Written by code outside this class; only exposed read-only here.
    internal val _canLoadOlderChat = MutableStateFlow(false)

    val canLoadOlderChat = _canLoadOlderChat.asStateFlow()

    // Rows loaded from Room for the active trip; cleared on trip end, account switch, cache wipe
    // and when a guest leaves a shared tour.
    internal val _persistedChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    // Local-only bubbles not yet in Room: the offline user and apology pair, the approve bubble,
    // the understanding placeholder and per-turn sending placeholders. Adding a bubble first
    // filters out any bubble with the same id, so each id appears once.
    private val _ephemeralChatMessages = MutableStateFlow<List<ChatMessageItem>>(emptyList())

    // Rebuilt when rows, bubbles, the block list or the active trip change. Both lists are
    // concatenated, user turns from blocked members dropped, the rest sorted by
    // chatHistoryComparator, and decorate adds delivery status using the waiting-for-answer text,
    // the four generating and preparing titles, and whether the viewer owns the trip.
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
                // Rows with no server user id, such as local bubbles, are always kept.
                val uid = item.serverUserId ?: return@filter true
                uid !in blocked
            }
            .sortedWith(chatHistoryComparator())
        // With no trip, trip?.membershipRole is null and the nullable equals returns false, so the
        // owner flag is false.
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

    // Holds one offline request; queueing another replaces it. flushPendingOfflineRequest clears
    // it before starting and puts it back if the pipeline cannot start or refuses.
    private val _pendingOfflineRequest = MutableStateFlow<PendingOfflineGuideRequest?>(null)

    // Eagerly shared, so the value is current even while no UI collects it.
    val hasQueuedOfflineMessage: StateFlow<Boolean> =
        _pendingOfflineRequest.map { it != null }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    // Turn ids whose audio is being fetched, regenerated or awaited from the server. Checking it
    // before launching keeps one turn from being fetched twice at once; the id leaves when chapter
    // audio is reported done, a poll times out, or the request fails.
    private val _regeneratingAudioTurnIds = MutableStateFlow<Set<Long>>(emptySet())

    val regeneratingAudioTurnIds: StateFlow<Set<Long>> =
        _regeneratingAudioTurnIds.asStateFlow()

    internal val _suggestedQuickReplyIds = MutableStateFlow<List<String>>(emptyList())

    val suggestedQuickReplyIds = _suggestedQuickReplyIds.asStateFlow()

    // One pending message for the UI; a new value overwrites an unread one and clearMessage sets
    // it back to null.
    internal val _message = MutableStateFlow<String?>(null)

    val message = _message.asStateFlow()

    // Set when recordTourStartIntro reports free_tour_cap_warning; cleared by
    // dismissFreeTourCapDialog.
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
    val presenceChips: StateFlow<List<PresenceLabels.Chip>> =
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

    // Guide turns waiting behind the in-flight one. Each change here is followed by
    // publishQueueStrip so the strip's count matches the queue.
    private val turnQueue = GuideTurnQueue()

    private val _queueStrip = MutableStateFlow(GuideQueueStripUi())

    val queueStrip = _queueStrip.asStateFlow()

    // Lets only one hands-free start coroutine run; maybeStartHandsFreeRecording returns when
    // tryEnter fails and the coroutine calls exit in finally.
    private val handsFreeStartGate = SingleFlightGate()

    /** The signed-in user's server-user id, fetched once in [init]. */
    internal val _selfServerUserId = MutableStateFlow<Long?>(null)

    val selfServerUserId = _selfServerUserId.asStateFlow()

    // Running pollServerChapterAudio jobs, keyed by server message id like pendingServerAudio.
    internal val serverAudioPollJobs = mutableMapOf<Long, Job>()

    // Failed-clip counts by server message id; pollServerChapterAudio takes the entry when the
    // chapter completes with clips and removes it on every exit.
    internal val wsChapterDoneFailed = mutableMapOf<Long, Int>()

    // True while the guide chat session is open; it gates hands-free capture, tracking, the
    // session notification and the tour intro. setTourChatSessionActive also releases or claims
    // the mic, keep-alives and GPS when it changes.
    internal val _tourChatSessionActive = MutableStateFlow(false)

    // extraBufferCapacity 1 lets tryEmit succeed without suspending; with no collector the signal
    // is simply dropped.
    private val _headsetPermissionNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val headsetPermissionNeeded: SharedFlow<Unit> = _headsetPermissionNeeded.asSharedFlow()

    // Text in the composer; cleared when a text send starts and restored to the typed text if a
    // guest post fails.
    internal val _composerDraft = MutableStateFlow("")

    val composerDraft = _composerDraft.asStateFlow()

    /** Attached image file path. */
    internal val _pendingImagePath = MutableStateFlow<String?>(null)

    val pendingImagePath = _pendingImagePath.asStateFlow()

    // Starts true, then init replaces it with the stored default; guests have it switched off when
    // their trip binds.
    internal val _handsFreeEnabled = MutableStateFlow(true)

    val handsFreeEnabled = _handsFreeEnabled.asStateFlow()

    // Set when hands-free is turned on while a turn is in flight; it lets
    // maybeStartHandsFreeRecording capture during that turn and overrides the opening-reply hold.
    internal val _handsFreeForceLive = MutableStateFlow(false)

    val handsFreeForceLive = _handsFreeForceLive.asStateFlow()

    // Set when the mic fails during hands-free; feeds the notification text and is cleared when
    // hands-free is enabled again or the session ends.
    private val _handsFreeMicUnavailable = MutableStateFlow(false)

    // onRecordStart reads this .value directly, so without an earlier subscriber it uses the 4_000
    // ms initial value; maybeStartHandsFreeRecording and claimMicForCurrentMode read the stored
    // setting through the suspend getter instead.
    val handsFreeSilenceMs = appSettings.handsFreeSilenceMs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 4_000L)

    // Mirrors the stored sound mode; applySoundMode treats any mode other than Full as muted.
    private val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)

    val guideSoundMode = _guideSoundMode.asStateFlow()

    // Clip that holdGuideAudioForPlanner stopped; when it later ends or the hold is released, the
    // pipeline marks it played instead of replaying it.
    private var guideHoldStoppedPath: String? = null

    // Pipeline clip that was ready but not yet started when the planner hold began;
    // maybeAutoPlayGuide leaves it unmarked so it can still play after the hold is released.
    private var guideWaitingAtHoldPath: String? = null

    private val _audioMuted = MutableStateFlow(false)

    val audioMuted = _audioMuted.asStateFlow()

    // True between holdGuideAudioForPlanner and releaseGuideAutoPlayHold; while set, ready clips
    // are marked played instead of played.
    private var guideAutoPlayHeld: Boolean = false

    // Debounces approach and POI alerts per address key; cleared on stop advance, on trip
    // selection and each time tracking is released.
    internal val gpsAlertLatch = GpsAlertLatch()

    // Opener text for a quick-started trip; consumed once in selectTrip's finally block when
    // pendingQuickStartTripId matches.
    private var pendingQuickStartText: String? = null

    // Also makes maybePlayTourStartIntro skip the canned intro for that trip.
    private var pendingQuickStartTripId: Long? = null

    // Prepended once to the next outgoing text message, with a blank line between, and then
    // cleared.
    private var queuedRoutePreviewBlock: String? = null

    // One engage prompt held while the pipeline is busy; a later prompt overwrites it.
    // flushQueuedEngage sends it when the camera hold ends and no queued turn started.
    private var queuedEngageText: String? = null

    // Lets only one confirm or cancel of a pending stop change run at a time.
    private var stopConfirmBusy: Boolean = false

    // Incremented for each history sync start and each trip selection; the value is handed to the
    // sync coroutine together with the trip.
    internal var activeTripChatSyncGeneration: Long = 0L

    // Current history sync coroutine; cancelled before a new one starts or a trip is selected.
    internal var activeTripChatSyncJob: Job? = null

    // Trip that activeTripChatSyncJob is syncing, checked by ActiveTripChatHistoryPolicy before a
    // restart.
    internal var activeTripChatSyncTripId: Long? = null

    // Placeholder id of the turn the pipeline is running; startQueuedTurn sets it and puts the
    // previous id back if the pipeline refuses.
    var activeTurnEphemeralId: Long? = null

    // While the camera holds playback, queued guide turns are not drained.
    internal var cameraHoldingPlayback: Boolean = false

    // Makes consumeColdStartResumeTripId answer only once per ViewModel.
    private var coldStartResumeConsumed: Boolean = false

    /** Trip the current composer draft belongs to. */
    internal var composerDraftTripId: Long? = null

    // Trip whose first assistant reply hands-free waits for after a quick start; cleared by
    // releaseHandsFreeAfterOpeningReply, by enabling hands-free, by ending the session, or by a
    // selectTrip that had no opener to send.
    internal var deferHandsFreeUntilReplyTripId: Long? = null

    // Wall-clock start of the current in-flight turn, null when none runs; feeds the stuck check
    // and the 90 s watch.
    private var inFlightSinceMs: Long? = null

    // Last pipeline clip that was auto-played or marked as played, so a repeated Playing emission
    // for the same path does not start it again.
    internal var lastAutoPlayedPath: String? = null

    // Guards loadOlderChatMessages against overlapping page loads; reset in finally.
    private var loadingOlderChat: Boolean = false

    // True when the current capture began while a turn was in flight; such a capture never moves
    // the pipeline into Recording, and canStartGuideRequest lets a Recording state through while
    // it is set.
    private var overlapCapture: Boolean = false

    // Path of the canned clip now playing; when that path ends, _cannedIntroBusy clears, and
    // clearEphemeralOfflineUi stops the player only while this is set.
    private var pendingCannedIntroPath: String? = null

    // A new selectTrip cancels this job, so only the latest selection keeps loading.
    private var selectTripJob: Job? = null

    // Timer that republishes the queue strip when a turn crosses the stuck mark; cancelled when
    // the turn leaves flight.
    private var stuckWatch: Job? = null

    // Follows the session flag through setTourChatSessionActive; false blocks manual recording
    // when hands-free is off.
    private var tapToSpeakEnabled: Boolean = false

    /** Session-scoped artwork for the media session. */
    internal var sessionArtworkTitle: String? = null

    internal var sessionArtworkKey: Pair<Long, String?>? = null

    internal var sessionArtworkBytes: ByteArray? = null

    // Candidate places checked for POI alerts; loaded with the trip plan and on selection.
    private var cachedPois: List<PlaceEntity> = emptyList()

    // Addresses used to resolve pin coordinates and alert keys for stops and POIs.
    private var cachedAddresses: List<TripAddressEntity> = emptyList()

    /** GPS fix used as the travel baseline; null while unknown. */
    private var alertGpsBaselineLat: Double? = null

    private var alertGpsBaselineLon: Double? = null

    /** True once the traveler moved [ALERT_TRAVEL_UNLOCK_METERS] from the baseline. */
    private var alertTravelUnlocked: Boolean = false

    /** Trips whose opening guide turn has been handled this session. */
    private val tourStartIntroResolved = mutableSetOf<Long>()

    // Trip whose intro coroutine is running; a second trigger for the same trip returns while it
    // is set, and the coroutine clears it in finally.
    private var tourStartIntroInFlightTripId: Long? = null

    /** True while a canned intro is busy. */
    private val _cannedIntroBusy = MutableStateFlow(false)

    val cannedIntroBusy = _cannedIntroBusy.asStateFlow()

    // Registered in init and removed in onCleared; each approve text, with its optional clip,
    // becomes an ephemeral chat bubble.
    private val spotifyAuthPresenter: SpotifyAuthPrompt.Presenter = object : SpotifyAuthPrompt.Presenter {
        override fun presentApprove(text: String, audioPath: String?) = onSpotifyAuthText(text, audioPath)
    }

    // Result of downloadExistingChapterAudio: Recovered means the advertised clips were stored and
    // marked done, Pending means the server is still producing or repairing audio, None means the
    // caller should ask for regeneration.
    private enum class ExistingAudioDownload {
        Recovered,
        Pending,
        None,
    }

    // Case-insensitive role check; false when no trip is open.
    private val isTripOwner: Boolean
        get() = _activeTrip.value?.membershipRole.equals("owner", ignoreCase = true)

    // One sample of fix, stops and alert settings, built on each emission of any input.
    private data class ApproachTick(
        val location: DeviceLocation?,
        val stops: List<PlaceEntity>,
        val gpsOn: Boolean,
        val stopAlertsOn: Boolean,
        val poiAlertsOn: Boolean,
        val stopLeadMinutes: Int,
        val poiLeadMinutes: Int,
    )

    // Inputs to refreshGuideSessionNotification; data class equality lets distinctUntilChanged
    // drop identical states.
    internal data class GuideSessionNotifState(
        val handsFree: Boolean,
        val tripId: Long?,
        val sessionActive: Boolean,
        val recording: Boolean,
        val gpsOn: Boolean = false,
        val sharing: Boolean = false,
        val micUnavailable: Boolean = false,
    )

    // Inputs for the hands-free loop collector; tripOpening defaults to false until
    // withPendingImageAndOpening fills it.
    internal data class HandsFreeLoopSnapshot(
        val state: GuidePipelineState,
        val isPlaying: Boolean,
        val handsFree: Boolean,
        val hasTrip: Boolean,
        val cannedIntroBusy: Boolean,
        val hasPendingImage: Boolean,
        val tripOpening: Boolean = false,
    )

    // Data class equality plus distinctUntilChanged means the intro check runs only when one of
    // these four fields changes.
    internal data class TourStartIntroTrigger(
        val tripId: Long?,
        val pipelineIdle: Boolean,
        val online: Boolean,
        val sessionActive: Boolean,
    )

    // Runs after every property initializer above, so each flow read here already exists.
    init {
        // Both helpers receive viewModelScope before any collector below starts.
        tourPlaybackSync.bind(viewModelScope)
        tourLocationShare.bind(viewModelScope)
        // Seed the chat window size from settings.
        viewModelScope.launch { _chatWindowLimit.value = appSettings.getChatInitialMessageLimit() }
        viewModelScope.launch {
            // Resolve the signed-in user's server-user id once.
            _selfServerUserId.value = authRepository.currentUserId()
            // Refresh blocks once; a failure is only logged.
            runCatching { userSafety.refreshBlocks() }
                .onFailure { e -> log.ui("blocks_refresh_failed", e.message ?: "error") }
        }
        // When the local account cache is wiped, only this screen's in-memory state is reset; the
        // player, the pipeline and the turn queue are not touched here.
        viewModelScope.launch {
            localAccountCacheCleaner.localCacheCleared.collect {
                _tourChatSessionActive.value = false
                _activeTrip.value = null
                _stops.value = emptyList()
                _persistedChatMessages.value = emptyList()
                _ephemeralChatMessages.value = emptyList()
                _pendingOfflineRequest.value = null
                _message.value = null
            }
        }
        viewModelScope.launch {
            // Every emission walks all pending keys again, not just new ones; a poll is started
            // only for a key without a running one.
            guideRepository.pendingServerAudio.collect(ServerAudioPollCollector(this@GuideViewModel))
        }
        // Each realtime event for the subscribed trip goes to RealtimeEventCollector.
        viewModelScope.launch {
            tripRealtime.events.collect(RealtimeEventCollector(this@GuideViewModel))
        }
        // Emissions of the server message id whose audio the host is waiting for go to
        // HostAudioWaitCollector.
        viewModelScope.launch {
            tourPlaybackSync.pendingAudioServerMessageId.collect(HostAudioWaitCollector(this@GuideViewModel))
        }
    }

    // Runs after the first init block, so the play sync and location share are already bound.
    init {
        log.ui(
            "viewmodel_init",
            "build=${AppBuildInfo.settingsLabel} signedIn=${guideApi.isSignedIn}",
        )
        spotifyAuthPrompt.addPresenter(spotifyAuthPresenter)
        // The media coordinator can switch hands-free off; this only flips the flag, without the
        // capture cancel and keep-alive release that setHandsFreeEnabled(false) performs.
        handsFreeMediaCoordinator.setDisableHandsFreeHandler { _handsFreeEnabled.value = false }
        viewModelScope.launch {
            // Each new trip value goes to ComposerDraftCollector.
            _activeTrip.collect(ComposerDraftCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // flatMapLatest cancels the previous trip's chat flow as soon as the trip changes, so
            // rows of an old trip do not arrive after a switch.
            _activeTrip
                .flatMapLatest { trip -> flow { emitTripChat(this@GuideViewModel, trip) } }
                .collect(ChatMessagesCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // Same pattern for guides; the collector also receives this coroutine's scope.
            _activeTrip
                .flatMapLatest { trip -> flow { emitTripGuides(this@GuideViewModel, trip) } }
                .collect(GuideSuggestionsCollector(this@GuideViewModel, this))
        }
        // Apply the hands-free default once; claim the mic if a tour chat session is already active.
        viewModelScope.launch {
            // first() reads only the stored default at startup; later changes of that setting are
            // not re-applied here.
            val defaultHandsFree = appSettings.handsFreeDefault.first()
            _handsFreeEnabled.value = defaultHandsFree
            if (_tourChatSessionActive.value) {
                claimMicForCurrentMode()
            }
        }
        viewModelScope.launch {
            // Stored mode is copied into the local flow, so both stored and local changes reach
            // SoundModeCollector.
            appSettings.guideSoundMode.collect { mode -> _guideSoundMode.value = mode }
        }
        viewModelScope.launch {
            _guideSoundMode.collect(SoundModeCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // Each running or stopped signal of the pipeline job goes to JobRunningCollector.
            guideRepository.pipelineRunning.collect(JobRunningCollector(this@GuideViewModel))
        }
        // There is no distinctUntilChanged here, so applyGuideSynthPolicy runs on every emission
        // of any input, including repeated equal values. It needs to be idempotent.
        viewModelScope.launch {
            combine(
                _audioMuted,
                _activeTrip,
                tourLocationShare.sharingEnabled,
                SynthPolicyCombiner(),
            )
                .collect(SynthPolicyCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // The inner combine packs GPS, sharing and mic-unavailable into one value because
            // combine takes at most five flows; distinctUntilChanged then skips refreshes with an
            // equal notification state.
            combine(
                _handsFreeEnabled,
                _activeTrip,
                _tourChatSessionActive,
                recordingProgress,
                combine(
                    appSettings.gpsEnabled,
                    tourLocationShare.sharingEnabled,
                    _handsFreeMicUnavailable,
                    GpsShareCombiner(),
                ),
                SessionNotifCombiner(),
            )
                .distinctUntilChanged()
                .collect(SessionNotifCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // Notification and media-session commands arrive here.
            guideSessionRemoteCommands.commands.collect(RemoteCommandCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // Startup refresh, with the default sync and hydration.
            refreshTrip()
        }
        // maybePlayTourStartIntro runs only when the derived trigger changes, not on every pipeline
        // update.
        viewModelScope.launch {
            combine(
                _activeTrip,
                pipelineState,
                networkMonitor.isOnline,
                _tourChatSessionActive,
                TourStartIntroCombiner(),
            )
                .distinctUntilChanged()
                .collect(TourStartIntroCollector(this@GuideViewModel))
        }
        // Tracking is updated on every emission, including a new TripEntity for the same trip, so
        // syncLocationTracking must tolerate repeated calls.
        viewModelScope.launch {
            combine(
                appSettings.gpsEnabled,
                _activeTrip,
                _tourChatSessionActive,
                LocationTrackingCombiner(),
            )
                .collect(LocationTrackingCollector(this@GuideViewModel))
        }
        viewModelScope.launch {
            // Any change of fix, stops, GPS switch, alert toggles or lead minutes yields one
            // ApproachTick; toggles and lead times are packed in pairs so the outer combine stays
            // within five flows.
            combine(
                locationTracker.location,
                _stops,
                appSettings.gpsEnabled,
                combine(
                    appSettings.approachingStopAlertsEnabled,
                    appSettings.nearbyPoiAlertsEnabled,
                    BooleanPairCombiner(),
                ),
                combine(
                    appSettings.approachStopLeadMinutes,
                    appSettings.poiLeadMinutes,
                    IntPairCombiner(),
                ),
            ) { location, stops, gps, alerts, leads ->
                ApproachTick(location, stops, gps, alerts.first, alerts.second, leads.first, leads.second)
            }
                .collect { tick -> onApproachTick(tick) }
        }
        viewModelScope.launch {
            // Every pipeline state starts or stops the in-flight clock and republishes the queue
            // strip.
            pipelineState.collect { state -> syncQueueClock(state) }
        }
        viewModelScope.launch {
            // Auto-play is checked on changes of either flow, because a Playing state is acted on
            // only once its clip appears in the chat list.
            combine(
                guideRepository.pipelineState,
                chatMessages,
            ) { state, messages -> Pair(state, messages) }
                .collect { (state, messages) -> maybeAutoPlayGuide(state, messages) }
        }
        viewModelScope.launch {
            // Each end of a clip drives the hold, canned intro, pipeline completion and hands-free
            // resume logic.
            guideAudioPlayer.playbackEnded.collect { onGuidePlaybackEnded() }
        }
        viewModelScope.launch {
            voiceSession.recordingEvents.collect { event -> onRecordingEvent(event) }
        }
        viewModelScope.launch {
            // A message from the pipeline is shown and then cleared in the repository.
            guideRepository.pipelineMessage.collect { text -> onPipelineMessage(text) }
        }
        viewModelScope.launch {
            // Headset single-click requests from the record controller.
            headsetController.toggleRequests.collect { onHeadsetRecordToggle() }
        }
        // React each time the network comes back online.
        viewModelScope.launch {
            // isOnline is a StateFlow, so it emits its current value first and then only changes.
            // flushPendingOfflineRequest runs once at start if the device is already online, and
            // again on each offline-to-online transition.
            networkMonitor.isOnline
                .filter { it }
                .collect { flushPendingOfflineRequest() }
        }
        viewModelScope.launch {
            // Stops follow Room for the active trip, so a status change written elsewhere also
            // updates the dashboard stop name.
            _activeTrip
                .flatMapLatest { trip ->
                    if (trip == null) flowOf(emptyList()) else tripRepository.observeStopPlaces(trip.id)
                }
                .collect { places ->
                    _stops.value = places
                    publishDashboardCurrentStopFromStops()
                }
        }
        viewModelScope.launch {
            // The five pipeline and playback inputs are grouped first because combine accepts at
            // most five flows. The image path and open progress are joined afterwards; the
            // hands-free loop acts on the snapshot.
            combine(
                combine(
                    pipelineState,
                    guideAudioPlayer.state,
                    _handsFreeEnabled,
                    _activeTrip,
                    _cannedIntroBusy,
                    ::handsFreeLoopSnapshot,
                ),
                _pendingImagePath,
                _tripOpenProgress,
            ) { snapshot, imagePath, openProgress -> snapshot.withPendingImageAndOpening(imagePath, openProgress) }
                .collect(HandsFreeLoopCollector(this@GuideViewModel))
        }
    }

    /** Checks the approach alerts for one GPS tick; nothing is checked with GPS off or no fix. */
    private fun onApproachTick(tick: ApproachTick) {
        // Stop and POI checks happen in maybeAlertApproachingStop, which adds the open-trip and
        // travel-distance gates.
        if (!tick.gpsOn) return
        val location = tick.location ?: return
        maybeAlertApproachingStop(
            latitude = location.latitude,
            longitude = location.longitude,
            stops = tick.stops,
            stopLeadMinutes = tick.stopLeadMinutes,
            poiLeadMinutes = tick.poiLeadMinutes,
            stopAlertsOn = tick.stopAlertsOn,
            poiAlertsOn = tick.poiAlertsOn,
        )
    }

    /**
     * Ends the guide capture the recorder stopped on its own. finishRecording ignores events for a
     * capture this holder does not own, or of another input mode.
     */
    private fun onRecordingEvent(event: RecordingEvent) {
        when (event.reason) {
            // A silence stop sets afterSilenceStop, which for a hands-free capture makes the wake
            // phrase required.
            RecordingStopReason.Silence ->
                finishRecording(afterSilenceStop = true, expectedMode = event.mode)
            // The length-limit copy is shown only outside hands-free mode, as finishRecording
            // decides.
            RecordingStopReason.MaxDuration ->
                finishRecording(
                    autoMessage = DurationCopy.recordingMaxDuration(context, 4),
                    expectedMode = event.mode,
                )
            // An empty capture ends quietly, so no error message appears.
            RecordingStopReason.Empty -> finishRecording(quiet = true, expectedMode = event.mode)
            // A dead mic turns hands-free off; a tap capture is only discarded.
            RecordingStopReason.DeadMic ->
                if (event.mode == VoiceInputMode.HandsFree) {
                    stopHandsFreeMicUnavailable()
                } else {
                    finishRecording(quiet = true, expectedMode = event.mode)
                }
            // Manual stops are finished by the caller that stopped the capture.
            RecordingStopReason.Manual -> Unit
        }
    }

    /** Shows a pipeline message once, then clears it in the repository. */
    private fun onPipelineMessage(text: String?) {
        // A null emission, including the one after clearing, is ignored.
        if (text == null) return
        _message.value = text
        guideRepository.clearPipelineMessage()
    }

    // A blank block stores null, which also drops any block queued earlier.
    fun queueRoutePreviewBlock(block: String) {
        queuedRoutePreviewBlock = block.trim().ifBlank { null }
        log.ui("route_preview_queued", "len=${queuedRoutePreviewBlock?.length ?: 0}")
    }

    /** Stores the quick-start opener text for the trip and defers hands-free until the first reply. */
    fun armQuickStartOpener(tripId: Long, text: String) {
        // Hands-free stays held until the trip's first assistant reply; a blank text stores null
        // so selectTrip sends nothing.
        pendingQuickStartTripId = tripId
        pendingQuickStartText = text.trim().ifBlank { null }
        deferHandsFreeUntilReplyTripId = tripId
        log.ui(
            "quick_start_armed",
            "tripId=$tripId len=${pendingQuickStartText?.length ?: 0}",
        )
    }

    // Ids of zero or below are ignored, and blocking oneself only shows a message. The server call
    // runs in a coroutine; any exception's message, or a fallback string, is shown. chatMessages
    // and presenceChips hide the member once noCommsUserIds contains the id.
    fun blockUser(userId: Long, displayName: String) {
        if (userId <= 0L) return
        val selfId = _selfServerUserId.value
        if (selfId != null && userId == selfId) {
            showMessage(context.getString(R.string.msg_cannot_block_self))
            return
        }
        viewModelScope.launch {
            try {
                userSafety.blockUser(userId)
                showMessage(context.getString(R.string.msg_blocked_user, displayName))
                log.ui("user_blocked", "userId=$userId")
            } catch (e: Exception) {
                showMessage(e.message ?: context.getString(R.string.msg_could_not_block_user))
            }
        }
    }

    // Only the owner of the active trip can ban; a non-positive id, no trip, a non-owner role or
    // the user's own id each stops before the network call with a message or silently.
    fun banUser(userId: Long, displayName: String) {
        if (userId <= 0L) return
        val trip = _activeTrip.value ?: return
        val role = trip.membershipRole
        if (role.equals("owner", ignoreCase = true).not()) {
            showMessage(context.getString(R.string.msg_only_host_ban))
            return
        }
        val selfId = _selfServerUserId.value
        if (selfId != null && userId == selfId) {
            showMessage(context.getString(R.string.msg_cannot_ban_self))
            return
        }
        viewModelScope.launch {
            try {
                tripSync.banMember(trip.id, userId)
                showMessage(context.getString(R.string.msg_banned_user, displayName))
                log.ui("user_banned", "userId=$userId")
            } catch (e: Exception) {
                showMessage(e.message ?: context.getString(R.string.msg_could_not_ban_guest))
            }
        }
    }

    /** Turns the pending engage deep link into a prompt and sends or queues it. */
    fun consumeEngageAndSend() {
        // peek leaves the link pending, so if no trip is open yet a later call can still send it;
        // an unknown kind is consumed and dropped.
        val req = tourEngageDeepLink.peek() ?: return
        val prompt = TourEngagePrompts
        // A blank or missing label falls back to EngageDistanceFormat.format(0).
        val distance = req.distanceLabel?.takeIf { it.isNotBlank() } ?: EngageDistanceFormat.format(0)
        // kind matching ignores case; "approach" falls back from the link's stop name to the
        // current stop, then to a generic next-stop phrase.
        val text = when (req.kind.lowercase()) {
            "poi" -> prompt.poi(
                context,
                req.stopName ?: prompt.thisPlaceFallback(context),
                distance,
            )
            "approach" -> prompt.approach(
                context,
                req.stopName ?: currentStopName() ?: prompt.nextStopFallback(context),
                distance,
            )
            "morning" -> prompt.morning(context)
            "evening" -> prompt.evening(context)
            "itinerary" -> prompt.itinerary(context)
            else -> {
                tourEngageDeepLink.consume()
                return
            }
        }
        // Consumed only once a trip is open, so the link survives until then.
        if (_activeTrip.value == null) return
        tourEngageDeepLink.consume()
        submitEngageText(text)
    }

    // Sends at once when the pipeline is Idle, Error or Recording; in any other state the trimmed
    // text is held in queuedEngageText, replacing any prompt held before.
    private fun submitEngageText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return
        val state = guideRepository.pipelineState.value
        val busy = state !is GuidePipelineState.Idle &&
            state !is GuidePipelineState.Error &&
            state !is GuidePipelineState.Recording
        val playing = state is GuidePipelineState.Playing && guideAudioPlayer.state.value.isPlaying
        if (busy || playing) {
            queuedEngageText = trimmed
            log.ui("engage_queued", "len=${trimmed.length} state=${state::class.simpleName}")
            return
        }
        sendTextMessage(trimmed)
    }

    // The slot is cleared before sending, so the same prompt is never sent twice.
    private fun flushQueuedEngage() {
        val text = queuedEngageText ?: return
        queuedEngageText = null
        log.ui("engage_flush", "len=${text.length}")
        sendTextMessage(text)
    }

    // API root and bearer token for loading place photos with the signed-in account.
    fun placePhotoApiRoot(): String? = authRepository.apiRoot()

    suspend fun placePhotoBearer(): String? = authRepository.bearerAccessToken()

    /** Clears trip, chat and playback state after the signed-in account changes, then reloads the trip. */
    internal suspend fun resetSessionAfterAccountSwitch(previousUserId: Long) {
        // Runs on the account-switch path; every list, the saved rail state and the realtime
        // subscription are reset before the reload so nothing of the previous account stays
        // visible.
        log.ui("account_switch_reset", "previousUserId=$previousUserId")
        guideRepository.cancelPipeline()
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        guideRepository.onPlaybackComplete()
        _pendingImagePath.value = null
        _persistedChatMessages.value = emptyList()
        _ephemeralChatMessages.value = emptyList()
        _pendingOfflineRequest.value = null
        _regeneratingAudioTurnIds.value = emptySet()
        _suggestedQuickReplyIds.value = emptyList()
        // Unsubscribing reads the old trip's server id, so it has to happen before _activeTrip is
        // set to null.
        _activeTrip.value?.serverTripId?.let { tripRealtime.unsubscribe(it) }
        _activeTrip.value = null
        tourPlaybackSync.onTripChanged(null, null, null)
        tourLocationShare.onTripCleared()
        _savedTrips.value = emptyList()
        _savedToursTotal.value = 0
        _savedToursExpanded.value = false
        _savedToursLoadAllState.value = SavedToursLoadAllState.Resting
        _stops.value = emptyList()
        // The repository's active selection is cleared first, so refreshTripInternal(false)
        // reloads without a network pull and finds no stale trip.
        tripRepository.clearActiveTripForAccountSwitch()
        refreshTripInternal(false)
    }

    fun setComposerDraft(text: String) {
        _composerDraft.value = text
    }

    fun clearComposerDraft() {
        _composerDraft.value = ""
    }

    private fun onSpotifyAuthText(text: String, audioPath: String?) {
        showSpotifyApproveChat(text, audioPath)
    }

    private fun onHandsFreeInit() {
        setHandsFreeEnabled(false)
    }

    /**
     * Plays a chat clip, or toggles it if it is already the current clip, and reports the
     * resulting transport action.
     */
    fun toggleChatAudio(audioPath: String) {
        // The track label is the message's first line cut to 80 characters. A different clip is
        // started; the same clip is toggled.
        val message = chatMessages.value.firstOrNull { it.audioPath == audioPath }
        val trackLabel = message?.text?.lineSequence()?.firstOrNull()?.take(80)
        val wasSameClip = guideAudioPlayer.state.value.audioPath == audioPath
        val wasPlaying = guideAudioPlayer.state.value.isPlaying
        if (!wasSameClip) {
            guideAudioPlayer.play(audioPath, title = trackLabel)
        } else {
            guideAudioPlayer.toggle(audioPath)
        }
        // State is read again after the call; the action is play for a new clip, pause when it
        // went from playing to stopped, else play. For example, the same clip playing then toggled
        // off reports pause.
        val nowPlaying = guideAudioPlayer.state.value.isPlaying
        val action = when {
            !wasSameClip -> "play"
            wasPlaying && !nowPlaying -> "pause"
            else -> "play"
        }
        // Only a play checks whether the clip's server audio is still incomplete.
        if (action == "play") resumeIncompleteGuideAudio(audioPath)
        emitInsyncTransport(action, message?.id, audioPath, nowPlaying)
    }

    /** Stop local tour-chat playback. */
    fun stopChatAudio() {
        stopPlayback()
    }

    /** Seek then play. */
    fun seekChatAudio(audioPath: String, positionMs: Long) {
        // Seeking always resumes playback, so the sync is told playing=true at the new position.
        val message = chatMessages.value.firstOrNull { it.audioPath == audioPath }
        val trackLabel = message?.text?.lineSequence()?.firstOrNull()?.take(80)
        guideAudioPlayer.seekAndPlay(audioPath, positionMs, title = trackLabel)
        resumeIncompleteGuideAudio(audioPath)
        emitInsyncTransport("seek", message?.id, audioPath, playing = true, positionMs = positionMs)
    }

    /** Relative chat skip — uses live playback duration for [audioPath]. */
    fun skipChatAudio(audioPath: String, deltaMs: Long) {
        // Ignored unless this path is the loaded clip. The target is clamped to 0..duration:
        // position 5_000 with delta -10_000 gives 0, and 58_000 with +15_000 on a 60_000 clip
        // gives 60_000. Whether it plays stays as it was.
        val playback = guideAudioPlayer.state.value
        if (playback.audioPath != audioPath) return
        val message = chatMessages.value.firstOrNull { it.audioPath == audioPath }
        val trackLabel = message?.text?.lineSequence()?.firstOrNull()?.take(80)
        val target = (playback.positionMs + deltaMs).coerceIn(0L, playback.durationMs.coerceAtLeast(0L))
        guideAudioPlayer.seekToPath(audioPath, target, play = playback.isPlaying, title = trackLabel)
        if (playback.isPlaying) resumeIncompleteGuideAudio(audioPath)
        emitInsyncTransport(
            "seek",
            message?.id,
            audioPath,
            playing = playback.isPlaying,
            positionMs = target,
        )
    }

    /** Report local play/pause/seek to the in-sync playback sync. */
    private fun emitInsyncTransport(
        action: String,
        localTurnId: Long?,
        audioPath: String,
        playing: Boolean,
        positionMs: Long? = null,
    ) {
        // With no explicit position, the player's current position is reported.
        tourPlaybackSync.onLocalTransport(
            action = action,
            localTurnId = localTurnId,
            audioPath = audioPath,
            positionMs = positionMs ?: guideAudioPlayer.state.value.positionMs,
            playing = playing,
        )
    }

    /**
     * Host toggle for in-sync playback. Enabling requires a plan that can host a broadcast;
     * disabling is always allowed.
     */
    fun setInsyncEnabled(enabled: Boolean) {
        // A null plan is passed to canHostBroadcast as well; turning sync off skips the plan
        // check.
        if (enabled && !ExplorerPlan.canHostBroadcast(profile.cachedMe.value?.plan)) {
            showMessage(context.getString(R.string.guide_broadcast_needs_paid))
            log.ui("insync_toggle_blocked", "plan=${profile.cachedMe.value?.plan}")
            return
        }
        tourPlaybackSync.setInsyncEnabled(enabled, persist = true)
        log.ui("insync_toggle", "enabled=$enabled")
    }

    // Tears a joined tour down on this device: session off, realtime unsubscribed, audio stopped,
    // local trip deleted, selection and chat cleared, the saved rail republished, and play sync
    // told there is no trip.
    internal suspend fun leaveSharedTourAsGuest(
        localTripId: Long,
        serverTripId: Long,
        message: String = context.getString(R.string.msg_host_ended_sharing),
    ) {
        // The session goes off first, so mic, keep-alives and tracking are released before the
        // trip is deleted.
        setTourChatSessionActive(false)
        tripRealtime.unsubscribe(serverTripId)
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        pendingCannedIntroPath = null
        tripRepository.deleteTrip(localTripId)
        tripRepository.clearActiveTourSelection()
        // Server-side clearing is best effort; local state is reset regardless.
        runCatching { tripSync.clearActiveTripIfServer(serverTripId) }
        _persistedChatMessages.value = emptyList()
        _ephemeralChatMessages.value = emptyList()
        _stops.value = emptyList()
        _dashboardCurrentStopName.value = null
        _activeTrip.value = null
        // The rail is rebuilt with no active trip, counting local non-draft trips after the
        // delete.
        val listed = listedSavedTrips(active = null)
        val localNonDraftCount = tripRepository.countNonDraftTrips()
        publishSavedTrips(listed, active = null, localNonDraftCount = localNonDraftCount)
        syncSessionTourArtwork(null)
        tourPlaybackSync.onTripChanged(null, authRepository.currentUserId(), authRepository.accountDisplayName.first())
        showMessage(message)
        log.ui(
            "sharing_ended_cleared",
            "leftLocalId=$localTripId saved=${_savedTrips.value.size}",
        )
    }

    // With no open trip only a message is shown.
    fun shareInvite(onReady: (ShareInviteContent) -> Unit) {
        viewModelScope.launch {
            val trip = _activeTrip.value ?: run {
                showMessage(context.getString(R.string.msg_open_tour_to_share))
                return@launch
            }
            prepareShareInvite(trip.id, onReady)
        }
    }

    /** Shares the given tour without selecting it as the active trip. */
    fun shareInviteForTrip(tripId: Long, onReady: (ShareInviteContent) -> Unit) {
        viewModelScope.launch {
            prepareShareInvite(tripId, onReady)
        }
    }

    // A blank role is accepted the same as owner; any other non-owner role is refused before the
    // invite call.
    private suspend fun prepareShareInvite(tripId: Long, onReady: (ShareInviteContent) -> Unit) {
        val trip = tripRepository.getTrip(tripId)
        if (trip == null) {
            showMessage(context.getString(R.string.msg_tour_not_found))
            return
        }
        val role = trip.membershipRole.trim()
        if (role.isNotEmpty() && !role.equals("owner", ignoreCase = true)) {
            showMessage(context.getString(R.string.msg_only_owner_invite))
            return
        }
        try {
            val invite = tripSync.createInvite(trip.id)
            markTripShared(trip.id, reason = "invite_created")
            // Re-reads the trip so the active copy shows isShared.
            if (_activeTrip.value?.id == tripId) {
                _activeTrip.value = tripRepository.getTrip(tripId)
            }
            // Server values win; a blank share URL or text falls back to a URL built from the code
            // and a localized body containing it.
            val url = invite.share_url.takeIf { it.isNotBlank() }
                ?: "https://tour-invites.example/join/${invite.code}"
            val body = invite.share_text.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.msg_share_invite_text, url)
            onReady(ShareInviteContent(url, body))
        } catch (e: Exception) {
            log.warn(AppLogger.Area.UI, "share_invite_fail", e.message ?: "error")
            showMessage(e.message ?: context.getString(R.string.msg_could_not_create_invite))
        }
    }

    /** Marks [tripId] as shared and refreshes the active trip if it is still shown as not shared. */
    private suspend fun markTripShared(tripId: Long, reason: String) {
        // Writes the flag only when the row is not yet shared.
        val trip = tripRepository.getTrip(tripId) ?: return
        if (!trip.isShared) {
            tripRepository.setTripShared(tripId, true)
            log.ui("trip_marked_shared", "tripId=$tripId reason=$reason")
        }
        // Even when the row was already shared, an active copy that still shows false is replaced.
        if (_activeTrip.value?.id == tripId && _activeTrip.value?.isShared != true) {
            _activeTrip.value = tripRepository.getTrip(tripId)
        }
    }

    /** Lets the guide repository expect server audio for each upserted message that is not yet complete. */
    internal fun trackIncompleteServerAudio(
        localTripId: Long,
        upserted: List<UpsertedServerMessage>,
    ) {
        // The repository decides from audio_complete, role and guide_type whether to wait for
        // audio; this only forwards each row.
        for (row in upserted) {
            guideRepository.expectServerAudioIfIncomplete(
                localTripId,
                row.turnId,
                row.message.audio_complete,
                row.message.id,
                row.message.role,
                row.message.guide_type,
            )
        }
    }

    /** Marks the active trip as shared once more than one user is present. */
    internal suspend fun markActiveTripSharedIfNeeded(reason: String) {
        // Needs a trip not yet shared and a presence count above one; a count of 0 or 1 leaves it
        // as is.
        val trip = _activeTrip.value ?: return
        if (trip.isShared) return
        if (presenceCount.value <= 1) return
        markTripShared(trip.id, reason)
    }

    // The join returns the local trip id, which is then selected. Cancellation is rethrown first
    // so a cleared ViewModel stops cleanly. JoinRejectedException carries a typed failure; other
    // ApiExceptions are mapped from their message, any other exception becomes JoinFailure.Other.
    fun joinWithCode(code: String, onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            try {
                val localTripId = tripSync.joinWithCode(code)
                selectTrip(localTripId, onComplete)
                showMessage(context.getString(R.string.msg_joined_tour))
            } catch (error: CancellationException) {
                throw error
            } catch (error: JoinRejectedException) {
                log.warn(AppLogger.Area.UI, "join_code_fail", error.failure.name)
                showMessage(joinFailureText(error.failure))
            } catch (error: Exception) {
                log.warn(AppLogger.Area.UI, "join_code_fail", error.message ?: "error")
                val failure = when (error) {
                    is ApiException -> JoinFailure.fromApiError(error.message)
                    else -> JoinFailure.Other
                }
                showMessage(joinFailureText(failure))
            }
        }
    }

    /** Joins with a pending deep-link invite code, if there is one. */
    fun consumePendingJoinInvite(onComplete: (() -> Unit)? = null) {
        // consume removes the code before joining, so a failed join is not retried by a later
        // call.
        val pending = joinInviteDeepLink.consume() ?: return
        joinWithCode(pending, onComplete)
    }

    // Blank gives a single line; the other listed failures join a title and body with a newline,
    // and any unlisted failure uses the generic pair.
    private fun joinFailureText(failure: JoinFailure): String = when (failure) {
        JoinFailure.Blank -> context.getString(R.string.trip_setup_invite_code_error)
        JoinFailure.WrongLength ->
            context.getString(R.string.join_invalid_title) + "\n" +
                context.getString(R.string.join_invalid_length_body)
        JoinFailure.InvalidInvite -> {
            context.getString(R.string.join_invalid_title) + "\n" +
                context.getString(R.string.join_invalid_old_body)
        }
        JoinFailure.Banned -> context.getString(R.string.join_banned_title) + "\n" +
            context.getString(R.string.join_banned_body)
        JoinFailure.Full -> context.getString(R.string.join_full_title) + "\n" +
            context.getString(R.string.join_full_body)
        else -> context.getString(R.string.join_other_title) + "\n" +
            context.getString(R.string.join_other_body)
    }

    // When a played clip has fewer local chapters than planned or an unfinished playlist, fetches
    // the message's clips, ingests them, then either waits for more, asks for a repair, or replays
    // the completed playlist.
    private fun resumeIncompleteGuideAudio(audioPath: String?) {
        // The playlist is read only for its clip count in the log; a single-file path counts as
        // one clip.
        val playlist = if (audioPath != null && GuideAudioPlaylist.isPlaylistPath(audioPath)) {
            GuideAudioPlaylist.read(File(audioPath))
        } else {
            null
        }
        // No chat row with this path means there is nothing to reconcile.
        val turn = chatMessages.value.firstOrNull { it.audioPath == audioPath } ?: return
        val plannedClipCount = turn.plannedAudioClipCount
        val localPlayable = ChatAudioActions.localPlayableClipCount(audioPath.orEmpty())
        val localComplete = ChatAudioActions.isLocalPlaylistComplete(audioPath.orEmpty())
        if (!ChatAudioActions.shouldReconcileServerAudioOnPlay(
                expectedClipCount = plannedClipCount,
                localClipCount = localPlayable,
                playlistComplete = localComplete,
            )
        ) {
            // Enough local clips and a complete playlist: nothing to fetch.
            log.ui("resume_audio_local_complete", "turnId=${turn.id} expected=$plannedClipCount have=$localPlayable")
            return
        }
        val turnId = turn.id
        // Checked before launching and again inside, since another launch may mark the turn in
        // between.
        if (turnId in _regeneratingAudioTurnIds.value) return
        viewModelScope.launch {
            if (turnId in _regeneratingAudioTurnIds.value) return@launch
            _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value + turnId
            // Stays marked as regenerating while server audio is pending or being repaired
            var releaseTurnId = true
            try {
                // The turn is read again from the database, as the chat item may be stale.
                val freshTurn = tripRepository.getTurn(turnId) ?: return@launch
                if (freshTurn.role != "assistant") return@launch
                val serverMessageId = freshTurn.serverMessageId ?: return@launch
                val remoteTripId = _activeTrip.value?.serverTripId ?: return@launch
                // Ids of zero or below count as not synced.
                if (serverMessageId <= 0 || remoteTripId <= 0) return@launch
                log.ui(
                    "resume_audio_reconcile",
                    "turnId=$turnId messageId=$serverMessageId haveClips=${playlist?.clips?.size ?: 1}",
                )
                val response = guideApi.fetchMessageAudio(remoteTripId, serverMessageId)
                // Clips with a blank public_id are skipped; a missing duration goes in as 0.
                response.clipList.forEach { clip ->
                    val audioId = clip.public_id.trim()
                    if (audioId.isNotEmpty()) {
                        serverChapterAudio.ingestChapter(
                            localTripId = freshTurn.tripId,
                            serverMessageId = serverMessageId,
                            index = clip.index,
                            publicId = audioId,
                            durationMs = clip.duration_ms ?: 0L,
                            title = clip.title,
                        )
                    }
                }
                // Incomplete audio keeps the turn marked and hands the message to the repository's
                // pending set; a complete response with missing clips asks the owner for a repair;
                // otherwise the finished path is replayed on the main thread.
                if (!response.complete) {
                    guideRepository.trackPendingServerAudio(freshTurn.tripId, serverMessageId)
                    releaseTurnId = false
                } else if (repairMissingChapterAudioIfNeeded(freshTurn, response)) {
                    releaseTurnId = false
                } else {
                    // markComplete's path is preferred over the turn's stored path.
                    val playbackPath = serverChapterAudio.markComplete(freshTurn.tripId, serverMessageId)
                        ?: freshTurn.audioPath
                    if (playbackPath != null) {
                        withContext(Dispatchers.Main) {
                            ResumeIncompleteGuideAudioAction(this@GuideViewModel, playbackPath)()
                        }
                    }
                }
                tourPlaybackSync.onLocalMessagesUpdated()
                log.ui("resume_audio_ok", "turnId=$turnId clips=${response.clipList.size} complete=${response.complete}")
            } catch (e: ApiException) {
                log.error(AppLogger.Area.UI, "resume_audio_fail", e.message ?: "", e)
                // A budget error plays the notice; other failures are only logged. finally
                // releases the turn unless it is still waiting.
                if (e.budgetExceeded) playBudgetExhaustedNotice(e)
            } catch (e: Exception) {
                log.error(AppLogger.Area.UI, "resume_audio_fail", e.message ?: "", e)
            } finally {
                if (releaseTurnId) {
                    _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - turnId
                }
            }
        }
    }

    // Asks the player to publish its current position again.
    fun refreshChatPlaybackPosition() {
        guideAudioPlayer.refreshPosition()
    }

    // Downloads the server audio clips of an existing chat turn and reconciles them with local chapter audio.
    private suspend fun downloadExistingChapterAudio(turn: ConversationTurnEntity): ExistingAudioDownload {
        val messageId = turn.serverMessageId ?: return ExistingAudioDownload.None
        // The server trip id comes from the active trip first, then from the turn's own trip; a
        // missing or non-positive id gives None.
        val serverTripId = _activeTrip.value?.serverTripId
            ?: tripRepository.getTrip(turn.tripId)?.serverTripId
            ?: return ExistingAudioDownload.None
        if (serverTripId <= 0L) return ExistingAudioDownload.None
        val resp = guideApi.fetchMessageAudio(serverTripId, messageId)
        val advertised = resp.clipList.count { it.public_id.isNotBlank() }
        // The flag is written from the clips advertised, before any download.
        tripRepository.updateTurnHasServerAudioClips(turn.id, advertised > 0)
        var ingested = 0
        for (clip in resp.clipList) {
            val publicId = clip.public_id.trim()
            if (publicId.isEmpty()) continue
            if (handleChapterAudioReady(
                    localTripId = turn.tripId,
                    serverMessageId = messageId,
                    index = clip.index,
                    publicId = publicId,
                    durationMs = clip.duration_ms ?: 0L,
                    title = clip.title,
                )
            ) {
                // Counts clips that ingestion actually stored.
                ingested++
            }
        }
        // An unfinished message is tracked as pending and the caller keeps its spinner.
        if (!resp.complete) {
            guideRepository.trackPendingServerAudio(turn.tripId, messageId)
            return ExistingAudioDownload.Pending
        }
        if (repairMissingChapterAudioIfNeeded(turn, resp)) {
            return ExistingAudioDownload.Pending
        }
        // When existingServerAudioRecovered accepts the advertised and ingested counts, the
        // chapter is marked done with no failures.
        if (ChatAudioActions.existingServerAudioRecovered(advertised, ingested)) {
            handleChapterAudioDone(turn.tripId, messageId, ok = true, failed = 0)
            return ExistingAudioDownload.Recovered
        }
        log.ui("download_audio_stale", "turnId=${turn.id} messageId=$messageId advertised=$advertised ingested=$ingested")
        // Nothing ingested resets the flag, so the turn no longer claims server clips and
        // regeneration follows.
        if (ingested == 0) {
            tripRepository.updateTurnHasServerAudioClips(turn.id, false)
        }
        return ExistingAudioDownload.None
    }

    // Asks the server to regenerate missing chapter clips; only trip owners may do so.
    // Returns true when a repair was requested.
    private suspend fun repairMissingChapterAudioIfNeeded(
        turn: ConversationTurnEntity,
        resp: MessageAudioResponse,
    ): Boolean {
        // needsMissingAudioRepair decides from the response; a guest never triggers a repair even
        // when clips are missing.
        if (!resp.needsMissingAudioRepair()) return false

        val trip = _activeTrip.value ?: return false
        if (!trip.membershipRole.equals("owner", ignoreCase = true)) return false

        val serverMessageId = turn.serverMessageId ?: return false
        val expected = resp.expected_clip_count
        val have = resp.clipList.count { it.public_id.isNotBlank() }

        log.ui(
            "chapter_audio_repair",
            "messageId=$serverMessageId expected=$expected have=$have missing=${resp.missing_clip_indexes}",
        )
        // Regeneration uses the current TTS voice setting, and the message is then tracked as
        // pending.
        guideApi.regenerateMessageAudio(
            localTripId = turn.tripId,
            serverMessageId = serverMessageId,
            voice = appSettings.getTtsVoice(),
        )
        guideRepository.trackPendingServerAudio(turn.tripId, serverMessageId)
        return true
    }

    fun regenerateMessageAudio(turnId: Long, playWhenReady: Boolean) {
        // A turn already in the set is ignored. The coroutine first tries to recover clips the
        // server already has; only when none are usable does it clear local audio and ask the
        // server to synthesize again.
        if (_regeneratingAudioTurnIds.value.contains(turnId)) return
        viewModelScope.launch {
            _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value + turnId
            // While true, the turn stays marked as regenerating after this coroutine ends.
            var keepLoading = false
            try {
                val turn = tripRepository.getTurn(turnId)
                // Only assistant turns have audio to regenerate.
                if (turn == null || turn.role != "assistant") return@launch
                val serverMessageId = turn.serverMessageId
                // A missing or non-positive server message id shows a message and stops.
                if (serverMessageId == null || serverMessageId <= 0L) {
                    _message.value = context.getString(R.string.msg_cannot_regenerate_unsynced)
                    return@launch
                }
                // A blank path or a missing file both count as no local file; with a file present
                // the download step is skipped.
                val hasLocalFile =
                    turn.audioPath
                        ?.takeIf { it.isNotBlank() }
                        ?.let { File(it).exists() } == true
                if (!hasLocalFile) {
                    log.ui("download_audio_try", "turnId=$turnId serverMessageId=$serverMessageId playWhenReady=$playWhenReady")
                    when (downloadExistingChapterAudio(turn)) {
                        ExistingAudioDownload.Recovered -> return@launch
                        ExistingAudioDownload.Pending -> {
                            keepLoading = true
                            return@launch
                        }
                        ExistingAudioDownload.None -> Unit
                    }
                }
                val voice = appSettings.getTtsVoice()
                log.ui(
                    "regen_audio_server",
                    "turnId=$turnId serverMessageId=$serverMessageId voice=$voice playWhenReady=$playWhenReady",
                )
                // Playback stops only when the player is on the old path, since that file is about
                // to be removed.
                turn.audioPath?.let { oldPath ->
                    if (guideAudioPlayer.state.value.audioPath == oldPath) {
                        guideAudioPlayer.stop()
                    }
                }
                serverChapterAudio.clearLocalForMessage(turn.tripId, serverMessageId)
                tripRepository.updateTurnAudioPath(turnId, null)
                // The guide row tied to this turn has its audio path cleared too, so it does not
                // point at removed files.
                val guide = resolveGuideForTurn(turn, tripRepository.getGuides(turn.tripId))
                guide?.let { tripRepository.updateGuideAudioPath(it.id, null) }
                guideApi.regenerateMessageAudio(turn.tripId, serverMessageId, voice)
                guideRepository.trackPendingServerAudio(turn.tripId, serverMessageId)
                keepLoading = true
            } catch (e: ApiException) {
                log.error(AppLogger.Area.UI, "regen_audio_fail", e.message ?: "", e)
                if (e.budgetExceeded) {
                    playBudgetExhaustedNotice(e)
                } else {
                    _message.value = e.message ?: context.getString(R.string.msg_could_not_create_audio)
                }
            } catch (e: Exception) {
                log.error(AppLogger.Area.UI, "regen_audio_fail", e.message ?: "", e)
                _message.value = e.message ?: context.getString(R.string.msg_could_not_create_audio)
            } finally {
                if (!keepLoading) {
                    _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - turnId
                }
            }
        }
    }

    // Polls a message's clips every 1.5 s for up to 2 minutes while the message stays pending.
    // Each round ingests new clips; a complete response with clips ends the poll as done, using
    // any failed-clip count stored earlier.
    internal suspend fun pollServerChapterAudio(pending: GuideRepository.PendingServerAudio) {
        val messageId = pending.serverMessageId
        log.ui("chapter_audio_poll_start", "messageId=$messageId")
        // Short grace (15s): if HTTP says complete but clip rows are still empty — plan fallback.
        // The whole poll gives up after 2 min.
        val emptyCompleteGraceMs = 15_000L
        var emptyCompleteSinceMs: Long? = null
        val finished =
            withTimeoutOrNull(120_000L) {
                while (isActive) {
                    // Once the key leaves pendingServerAudio, another path has finished the
                    // message, and the poll ends as finished.
                    if (guideRepository.pendingServerAudio.value[messageId] == null) {
                        return@withTimeoutOrNull true
                    }
                    // With no server trip id, the round skips the fetch but still waits before the
                    // next.
                    val serverTrip = _activeTrip.value?.serverTripId ?: 0L
                    if (serverTrip > 0L) {
                        try {
                            val dto = guideApi.fetchMessageAudio(serverTrip, messageId)
                            for (clip in dto.clipList) {
                                val pid = clip.public_id.trim()
                                if (pid.isEmpty()) continue
                                handleChapterAudioReady(
                                    localTripId = pending.localTripId,
                                    serverMessageId = messageId,
                                    index = clip.index,
                                    publicId = pid,
                                    durationMs = clip.duration_ms ?: 0L,
                                    title = clip.title,
                                )
                            }
                            if (dto.complete && dto.clipList.isNotEmpty()) {
                                emptyCompleteSinceMs = null
                                // ok only when no failures were recorded; 2 recorded failures give
                                // ok=false and failed=2.
                                val failed = wsChapterDoneFailed.remove(messageId) ?: 0
                                handleChapterAudioDone(
                                    localTripId = pending.localTripId,
                                    serverMessageId = messageId,
                                    ok = failed == 0,
                                    failed = failed,
                                )
                                return@withTimeoutOrNull true
                            }
                            if (dto.complete) {
                                // Chapter marked complete but no clips present; keep polling for
                                // the grace window, then report it as failed.
                                val now = System.currentTimeMillis()
                                // First empty-complete response at time t stores t; a response at
                                // t+15_000 or later reports the chapter done with failed=1.
                                val sinceStart = emptyCompleteSinceMs ?: now.also { emptyCompleteSinceMs = it }
                                if (now - sinceStart >= emptyCompleteGraceMs) {
                                    log.ui(
                                        "chapter_audio_poll_empty_complete",
                                        "messageId=$messageId graceMs=${now - sinceStart}",
                                    )
                                    handleChapterAudioDone(
                                        localTripId = pending.localTripId,
                                        serverMessageId = messageId,
                                        ok = false,
                                        failed = 1,
                                    )
                                    return@withTimeoutOrNull true
                                }
                            } else {
                                // An unfinished response resets the empty-complete timer.
                                emptyCompleteSinceMs = null
                            }
                        } catch (t: Throwable) {
                            // Errors are logged and the loop retries after the delay.
                            log.ui(
                                "chapter_audio_poll_err",
                                "messageId=$messageId err=${t.message}",
                            )
                        }
                    }
                    delay(1500)
                }
                false
            }
        // Removed on every exit, so no stale count is left for this message.
        wsChapterDoneFailed.remove(messageId)
        // finished is null on timeout and false if the loop ended without being active.
        if (finished == true) return
        // On timeout with the message still pending, the repository is told audio is done anyway
        // so nothing keeps waiting, and the turn's spinner is released.
        if (guideRepository.pendingServerAudio.value.containsKey(messageId)) {
            log.ui("chapter_audio_poll_timeout", "messageId=$messageId")
            val localTurnId = tripRepository.findTurnByServerMessageId(pending.localTripId, messageId)?.id
            guideRepository.onServerChapterAudioDone(localTurnId, messageId)
            if (localTurnId != null) {
                _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - localTurnId
            }
        }
    }

    /** Stores a chapter clip the server has made ready; returns false if it was not ingested. */
    internal suspend fun handleChapterAudioReady(
        localTripId: Long,
        serverMessageId: Long,
        index: Int,
        publicId: String,
        durationMs: Long,
        title: String,
    ): Boolean {
        // A null result from ingestChapter means nothing was stored, and false is returned.
        val result = serverChapterAudio.ingestChapter(
            localTripId = localTripId,
            serverMessageId = serverMessageId,
            index = index,
            publicId = publicId,
            durationMs = durationMs,
            title = title,
        ) ?: return false
        tourPlaybackSync.onLocalMessagesUpdated()
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        // Flag set once the first clip arrives for the turn.
        if (turn != null && !turn.hasServerAudioClips) {
            tripRepository.updateTurnHasServerAudioClips(turn.id, true)
        }
        // The first clip is announced to the repository with its guide id and play path; later
        // clips only refresh the playlist if that path is the one playing.
        if (result.isFirstClip) {
            val summary = result.requestSummary.ifBlank { "Guide" }
            guideRepository.onServerChapterReady(
                guideId = result.guideId,
                requestSummary = summary,
                audioPath = result.playPath,
            )
        } else {
            // Player state is read and changed on the main thread.
            withContext(Dispatchers.Main) {
                if (guideAudioPlayer.state.value.audioPath == result.playPath) {
                    guideAudioPlayer.reconcilePlaylist(result.playPath)
                }
            }
        }
        return true
    }

    /** Marks a message's chapter audio complete and refreshes the playlist if that audio is playing. */
    private suspend fun handleChapterAudioDone(
        localTripId: Long,
        serverMessageId: Long,
        ok: Boolean,
        failed: Int,
    ) {
        // Marks the message complete, tells the repository audio is done and releases the turn's
        // spinner.
        val playPath = serverChapterAudio.markComplete(localTripId, serverMessageId)
        val turn = tripRepository.findTurnByServerMessageId(localTripId, serverMessageId)
        guideRepository.onServerChapterAudioDone(
            assistantTurnId = turn?.id,
            serverMessageId = serverMessageId,
        )
        turn?.id?.let { turnId ->
            _regeneratingAudioTurnIds.value = _regeneratingAudioTurnIds.value - turnId
        }
        if (!ok && failed > 0) {
            log.ui("chapter_audio_partial", "messageId=$serverMessageId failed=$failed")
        }
        (playPath ?: turn?.audioPath)?.let { path ->
            withContext(Dispatchers.Main) {
                if (guideAudioPlayer.state.value.audioPath == path) {
                    guideAudioPlayer.reconcilePlaylist(path)
                }
            }
        }
        tourPlaybackSync.onLocalMessagesUpdated()
    }

    /**
     * Deletes the audio saved for an assistant turn and its guide, and clears the stored
     * audio paths of both.
     */
    fun deleteMessageAudio(turnId: Long) {
        // Only assistant turns are handled. Playback of that path stops first, then the guide's
        // playlist files, the turn's file, and the turn-only clip are deleted and both stored
        // paths cleared.
        viewModelScope.launch {
            val turn = tripRepository.getTurn(turnId) ?: return@launch
            if (turn.role != "assistant") return@launch

            val path = turn.audioPath
            if (path != null && guideAudioPlayer.state.value.audioPath == path) {
                guideAudioPlayer.stop()
            }

            val guides = tripRepository.getGuides(turn.tripId)
            val guide = resolveGuideForTurn(turn, guides)
            // Guide audio lives under filesDir/guides.
            val guidesDir = File(context.filesDir, "guides")
            if (guide != null) {
                GuideAudioPlaylist.deleteAllForGuide(guidesDir, guide.id)
                tripRepository.updateGuideAudioPath(guide.id, null)
            }
            if (path != null) {
                GuideAudioPlaylist.deleteAtPath(path)
            }

            // Also delete the turn-only fallback clip.
            File(guidesDir, "turn_${turnId}.mp3").delete()
            tripRepository.updateTurnAudioPath(turnId, null)
            log.ui(
                "delete_audio_ok",
                "turnId=$turnId guideId=${guide?.id} path=$path"
            )
        }
    }

    // Builds lookup maps by audio path, request summary, response text, conversation turn id and
    // server message id, then lets ChatGuideBinding pick the guide. With duplicate keys,
    // associateBy keeps the last guide in list order.
    private suspend fun resolveGuideForTurn(
        turn: ConversationTurnEntity,
        guides: List<GuideEntity>
    ): GuideEntity? {
        val guideByAudioPath = guides
            .filter { it.audioPath != null }
            .associateBy { it.audioPath!! }
        val guideByUserMessage = guides
            .filter { it.requestSummary.isNotBlank() }
            .associateBy { it.requestSummary }
        val guideByAssistantText = guides
            .filter { it.responseText.isNotBlank() }
            .associateBy { it.responseText }
        val guideByConversationTurnId = guides
            .filter { it.conversationTurnId != null }
            .associateBy { it.conversationTurnId!! }
        val guideByServerMessageId = guides
            .filter { it.serverMessageId != null }
            .associateBy { it.serverMessageId!! }
        // The latest user turn after this turn in the recent history, newest first.
        val previousUserTurnId = tripRepository.getRecentTurns(turn.tripId, 200)
            .asReversed()
            .asSequence()
            .takeWhile { it.id != turn.id }
            .lastOrNull { it.role == "user" }
            ?.id
        return ChatGuideBinding.resolveGuide(
            turn = turn,
            guidesByAudio = guideByAudioPath,
            guidesBySummary = guideByUserMessage,
            guidesByResponseText = guideByAssistantText,
            guidesByUserTurnId = guideByConversationTurnId,
            previousUserTurnId = previousUserTurnId,
            guidesByServerMessageId = guideByServerMessageId
        )
    }

    // The text is shown even when no cached clip exists; audio plays only if one was prepared.
    private suspend fun playBudgetExhaustedNotice(
        fallbackError: ApiException? = null
    ) {
        val text = BudgetExhaustedCopy.message(context, fallbackError)
        val clip = cannedIntroPlayer.prepareCached(CannedIntroKind.BudgetExhausted)
        _message.value = text
        clip?.let { prepared ->
            guideAudioPlayer.play(
                path = prepared.audioFile.absolutePath,
                title = context.getString(R.string.media_budget_notice),
                artist = context.getString(R.string.media_brand_name)
            )
        }
    }

    // Replaces the whole ephemeral list with a user bubble and an apology bubble one millisecond
    // later, so the apology sorts after it; any other placeholder is discarded.
    private fun queueOfflineRequest(
        request: PendingOfflineGuideRequest,
        userLabel: String,
        imagePath: String? = null,
        userAudioPath: String? = null,
    ) {
        _pendingOfflineRequest.value = request
        val timestamp = System.currentTimeMillis()
        val apologyText = GuideServiceUnavailable.offline(context)
        // Duration is read only when a recording is attached.
        val userDurationMs = userAudioPath?.let { AudioFileDuration.durationMs(it) }
        _ephemeralChatMessages.value = listOf(
            ChatMessageItem(
                id = OFFLINE_USER_ID,
                role = "user",
                text = userLabel,
                createdAt = timestamp,
                audioPath = userAudioPath,
                durationMs = userDurationMs,
                imagePath = imagePath,
            ),
            ChatMessageItem(
                id = OFFLINE_APOLOGY_ID,
                role = "assistant",
                text = apologyText,
                createdAt = timestamp + 1,
                audioPath = null,
                durationMs = null,
            ),
        )
        log.ui("offline_queue", "type=${request::class.simpleName} tripId=${request.tripId}")
        // The apology clip is prepared and played in a coroutine.
        viewModelScope.launch {
            playOfflineApology(apologyText)
        }
    }

    private suspend fun playOfflineApology(preferredText: String) {
        // Prefer the cached clip; fall back to a random one, ignoring failures.
        val canned = cannedIntroPlayer.prepareCached(CannedIntroKind.Offline)
            ?: runCatching { cannedIntroPlayer.prepareRandom(CannedIntroKind.Offline) }.getOrNull()
        // The clip's text replaces the apology only when a clip was found.
        val text = canned?.text ?: preferredText
        _ephemeralChatMessages.value = _ephemeralChatMessages.value.map { item ->
            if (item.id == OFFLINE_APOLOGY_ID) {
                item.copy(
                    text = text,
                    audioPath = canned?.audioFile?.absolutePath,
                    durationMs = canned?.audioFile?.absolutePath?.let { AudioFileDuration.durationMs(it) },
                )
            } else {
                item
            }
        }
        // Marked busy so hands-free waits until this clip ends.
        if (canned != null) {
            pendingCannedIntroPath = canned.audioFile.absolutePath
            _cannedIntroBusy.value = true
            guideAudioPlayer.play(
                path = canned.audioFile.absolutePath,
                title = context.getString(R.string.media_offline_notice),
                artist = context.getString(R.string.media_brand_name),
            )
        }
    }

    // A blank text shows nothing. Any earlier approve bubble is removed first, so at most one
    // exists; with a clip, it is tracked as the canned path and played.
    private fun showSpotifyApproveChat(text: String, audioPath: String?) {
        if (text.isBlank()) {
            return
        }
        val duration = audioPath?.let { AudioFileDuration.durationMs(it) }
        val approveItem = ChatMessageItem(
            id = SPOTIFY_APPROVE_ID,
            role = "assistant",
            text = text,
            audioPath = audioPath,
            durationMs = duration,
        )
        _ephemeralChatMessages.value = _ephemeralChatMessages.value
            .filterNot { it.id == SPOTIFY_APPROVE_ID } + approveItem
        log.ui("spotify_approve_chat", "hasAudio=${audioPath != null}")
        if (audioPath != null) {
            pendingCannedIntroPath = audioPath
            _cannedIntroBusy.value = true
            guideAudioPlayer.play(
                path = audioPath,
                title = context.getString(R.string.media_spotify_approve),
                artist = context.getString(R.string.media_brand_name),
            )
        }
    }

    // Drops every ephemeral bubble, not only the offline pair; the player stops only while a
    // canned clip is tracked.
    private fun clearEphemeralOfflineUi() {
        _ephemeralChatMessages.value = emptyList()
        if (pendingCannedIntroPath != null) {
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
        }
    }

    /** Shows a pending user bubble while speech-to-text runs. */
    private fun showUnderstandingPlaceholder(
        audioPath: String? = null,
        imagePath: String? = null,
        ephemeralId: Long = UNDERSTANDING_PLACEHOLDER_ID,
    ) {
        // Stage is SPEECH_TO_TEXT; the label is the generic voice-message text until
        // speech-to-text fills in the words.
        val timestamp = System.currentTimeMillis()
        val label = context.getString(R.string.msg_voice_message)
        val durationMs = audioPath?.let { AudioFileDuration.durationMs(it) }
        val deliveryStage = TurnUserDeliveryStage.SPEECH_TO_TEXT
        _ephemeralChatMessages.value = _ephemeralChatMessages.value
            .filterNot { it.id == ephemeralId } + ChatMessageItem(
                id = ephemeralId,
                role = "user",
                text = label,
                createdAt = timestamp,
                audioPath = audioPath,
                durationMs = durationMs,
                imagePath = imagePath,
                deliveryStatus = userDeliveryCopy(deliveryStage),
                deliveryStage = deliveryStage,
            )
        log.ui("understanding_placeholder", "id=$ephemeralId audio=${audioPath != null}")
    }

    /** Optimistic local user bubble for a turn being sent. */
    private fun showSendingPlaceholder(
        ephemeralId: Long = turnQueue.nextEphemeralId(),
        imagePath: String? = null,
        audioPath: String? = null,
        label: String = context.getString(R.string.msg_photo_label),
        guestSelfPost: Boolean = false,
    ): Long {
        // The default id comes from the queue, so each send gets a fresh placeholder. The stage
        // depends on whether it will wait behind another turn, carries a photo or audio, or is a
        // guest post; a null stage leaves the bubble without status text.
        val timestamp = System.currentTimeMillis()
        val deliveryStage = TurnUserDeliveryStatus.onSubmit(
            queueBehind = isGuideTurnInFlight() || !turnQueue.isEmpty(),
            hasPhotoUpload = imagePath != null,
            hasAudioStt = audioPath != null,
            guestSelfPost = guestSelfPost,
        )
        // A blank label falls back to the photo label.
        val resolvedLabel = label.ifBlank { context.getString(R.string.msg_photo_label) }
        val item = ChatMessageItem(
            id = ephemeralId,
            role = "user",
            text = resolvedLabel,
            createdAt = timestamp,
            audioPath = audioPath,
            durationMs = audioPath?.let { AudioFileDuration.durationMs(it) },
            imagePath = imagePath,
            deliveryStatus = deliveryStage?.let { userDeliveryCopy(it) },
            deliveryStage = deliveryStage,
        )
        _ephemeralChatMessages.value = _ephemeralChatMessages.value
            .filterNot { it.id == ephemeralId } + item
        log.ui(
            "sending_placeholder",
            "id=$ephemeralId image=${imagePath != null} audio=${audioPath != null} labelLen=${item.text.length}",
        )
        return ephemeralId
    }

    // Maps each delivery stage to its localized status text.
    private fun userDeliveryCopy(stage: TurnUserDeliveryStage): String =
        when (stage) {
            TurnUserDeliveryStage.QUEUED -> context.getString(R.string.msg_queued)
            TurnUserDeliveryStage.UPLOADING -> context.getString(R.string.msg_uploading)
            TurnUserDeliveryStage.SPEECH_TO_TEXT -> context.getString(R.string.msg_speech_to_text)
            TurnUserDeliveryStage.PREPARING -> context.getString(R.string.msg_preparing)
            TurnUserDeliveryStage.WAITING_FOR_ANSWER -> context.getString(R.string.msg_waiting_for_answer)
        }

    // A null stage is passed on as is; a log line is written only when the list actually changed.
    private fun patchEphemeralDelivery(ephemeralId: Long, stage: TurnUserDeliveryStage?) {
        val previous = _ephemeralChatMessages.value
        val updated = TurnUserDeliveryStatus.transitionEphemeral(
            messages = previous,
            ephemeralId = ephemeralId,
            stage = stage,
            copy = stage?.let { userDeliveryCopy(it) },
        )
        _ephemeralChatMessages.value = updated
        if (updated != previous) {
            log.ui("delivery_status", "id=$ephemeralId stage=$stage")
        }
    }

    // A photo counts as an upload only when no audio comes with it; with audio the speech-to-text
    // stage applies. The bubble moves only from no stage, QUEUED or the same stage; any other
    // stage is left as is.
    private fun applyPipelineStartStatus(item: GuideTurnQueueItem) {
        val pipelineStage = TurnUserDeliveryStatus.onPipelineStart(
            hasPhotoUpload = item.imageFile != null && item.audioFile == null,
            hasAudioStt = item.audioFile != null,
        )
        val current = _ephemeralChatMessages.value.firstOrNull { it.id == item.ephemeralId }
        if (current != null && (
                current.deliveryStage == null ||
                    current.deliveryStage == TurnUserDeliveryStage.QUEUED ||
                    current.deliveryStage == pipelineStage
                )
        ) {
            patchEphemeralDelivery(item.ephemeralId, pipelineStage)
        }
    }

    /** Drop only the queued turn's short-lived "Sending…" bubble — never the understanding strip. */
    private fun clearSendingPlaceholder(ephemeralId: Long? = null) {
        // With an id, only that bubble goes; without one, every sending placeholder goes, while
        // the understanding bubble stays.
        val before = _ephemeralChatMessages.value
        val after = if (ephemeralId != null) {
            before.filter { it.id != ephemeralId }
        } else {
            before.filterNot { GuideTurnQueue.isSendingPlaceholderId(it.id) }
        }
        if (after.size != before.size) {
            _ephemeralChatMessages.value = after
            log.ui("sending_cleared", "id=${ephemeralId ?: "all"}")
        }
    }

    /** After Room reload, drop pending user "Sending…" bubbles that match a persisted turn. */
    internal fun reconcileSendingPlaceholder(persisted: List<ChatMessageItem>) {
        // A persisted own user turn matches a bubble when it was created at most 30 s before it or
        // later, and either both carry a photo, the texts match, or the bubble is the photo label
        // and the row is a photo. A bubble created at t=100_000 accepts rows from t=70_000 on.
        val pendingPlaceholders = _ephemeralChatMessages.value
            .filter { GuideTurnQueue.isSendingPlaceholderId(it.id) }
            .takeIf { it.isNotEmpty() } ?: return
        val photoLabel = context.getString(R.string.msg_photo_label)
        var updated = _ephemeralChatMessages.value
        for (pending in pendingPlaceholders) {
            val matched = persisted.firstOrNull { row ->
                row.isFromSelf &&
                    row.role.equals("user", ignoreCase = true) &&
                    row.createdAt >= pending.createdAt - 30_000L &&
                    (
                        (pending.imagePath != null && !row.imagePath.isNullOrBlank()) ||
                            (pending.imagePath == null && pending.audioPath == null && row.text == pending.text) ||
                            (pending.audioPath != null && row.text == pending.text) ||
                            (
                                pending.text == photoLabel &&
                                    (row.text == photoLabel || !row.imagePath.isNullOrBlank())
                                )
                        )
            }
            if (matched != null) {
                // Keep the recorded audio on the persisted turn when it has none yet.
                val pendingAudio = pending.audioPath?.takeIf { File(it).exists() }
                // The recording is kept by writing its path onto the matched turn, only when the
                // file still exists and the row has no audio.
                if (pendingAudio != null && matched.audioPath.isNullOrBlank()) {
                    viewModelScope.launch {
                        tripRepository.updateTurnAudioPath(matched.id, pendingAudio)
                        log.ui("sending_audio_attached", "turnId=${matched.id}")
                    }
                }
                updated = updated.filterNot { it.id == pending.id }
                // A matched bubble that was the running turn clears activeTurnEphemeralId.
                if (activeTurnEphemeralId == pending.id) activeTurnEphemeralId = null
            }
        }
        if (updated.size != _ephemeralChatMessages.value.size) {
            _ephemeralChatMessages.value = updated
            log.ui("sending_reconciled", "")
        }
    }

    /** After Room reload, drop the understanding placeholder once a persisted user turn carries its text. */
    internal fun reconcileUnderstandingPlaceholder(persisted: List<ChatMessageItem>) {
        // -3 is the id of the understanding placeholder.
        val stt = _ephemeralChatMessages.value
            .firstOrNull { it.id == -3L }
            ?: return
        // The generic voice-message label or the transcribing title means the text is not filled
        // in yet, so there is nothing to match.
        val text = stt.text.trim()
        if (text.isEmpty() ||
            text == context.getString(R.string.msg_voice_message) ||
            text == context.getString(R.string.guide_status_transcribing_title)
        ) {
            return
        }
        // A row up to 60 s older than the placeholder still counts, and its trimmed text must
        // equal the placeholder's.
        val matched = persisted.firstOrNull { row ->
            row.isFromSelf &&
                row.role.equals("user", ignoreCase = true) &&
                row.createdAt >= stt.createdAt - 60_000L &&
                row.text.trim() == text
        } ?: return
        // Keep the recorded audio on the persisted turn when it has none yet.
        val pendingAudio = stt.audioPath?.takeIf { File(it).exists() }
        if (pendingAudio != null && matched.audioPath.isNullOrBlank()) {
            viewModelScope.launch {
                tripRepository.updateTurnAudioPath(matched.id, pendingAudio)
                log.ui("understanding_audio_attached", "turnId=${matched.id}")
            }
        }
        clearUnderstandingPlaceholder()
    }

    // ── Turn queue ──────────────────────────────────────────────────

    private fun syncQueueClock(state: GuidePipelineState) {
        // The first in-flight state starts the clock and the stuck watch; leaving flight clears
        // both. Each call republishes the strip.
        val inFlight = HandsFreeWaitingPolicy.isTurnInFlight(state)
        if (inFlight) {
            if (inFlightSinceMs == null) {
                inFlightSinceMs = System.currentTimeMillis()
                watchInFlightStuck()
            }
        } else {
            if (inFlightSinceMs != null) {
                inFlightSinceMs = null
                stuckWatch?.cancel()
            }
        }
        publishQueueStrip()
    }

    /** Re-publish the queue strip once the in-flight turn has run for 90 s. */
    private fun watchInFlightStuck() {
        // Sleeps the rest of 90 s: 30_000 ms already elapsed gives a 60_000 ms delay; past 90 s no
        // timer is set.
        stuckWatch?.cancel()
        val elapsed = inFlightElapsedMs() ?: 0L
        val remaining = 90_000L - elapsed
        if (remaining <= 0L) return
        stuckWatch = viewModelScope.launch {
            delay(remaining)
            if (isGuideTurnInFlight()) publishQueueStrip()
        }
    }

    // Null when no turn is in flight.
    private fun inFlightElapsedMs(): Long? {
        val since = inFlightSinceMs ?: return null
        return System.currentTimeMillis() - since
    }

    // A null elapsed time is passed to inFlightStuck as well.
    internal fun publishQueueStrip() {
        val elapsed = inFlightElapsedMs()
        _queueStrip.value = GuideQueueStripUi(
            queuedCount = turnQueue.size(),
            inFlightStuck = GuideQueueStripPolicy.inFlightStuck(elapsed)
        )
    }

    // In flight by pipeline state, or by a pipeline job still active.
    private fun isGuideTurnInFlight(): Boolean {
        val pipeline = guideRepository.pipelineState.value
        return HandsFreeWaitingPolicy.isTurnInFlight(pipeline) ||
            guideRepository.isPipelineJobActive()
    }

    /** Start now when idle, or enqueue behind the current turn. */
    private fun submitOrEnqueueTurn(item: GuideTurnQueueItem) {
        // With nothing running and nothing queued, the item starts at once; if the pipeline still
        // refuses, it joins the queue and a drain is tried. Otherwise it is appended behind
        // earlier items.
        if (!isGuideTurnInFlight() && turnQueue.isEmpty()) {
            if (!startQueuedTurn(item)) {
                turnQueue.enqueue(item)
                log.ui("guide_turn_enqueued_busy", "id=${item.ephemeralId} queued=${turnQueue.size()}")
                publishQueueStrip()
                drainTurnQueue()
            } else {
                applyPipelineStartStatus(item)
            }
            return
        }
        turnQueue.enqueue(item)
        log.ui("guide_turn_enqueued", "id=${item.ephemeralId} queued=${turnQueue.size()}")
        publishQueueStrip()
        drainTurnQueue()
    }

    /**
     * Start the next queued turn unless the camera holds playback.
     * Returns true when a queued item began.
     */
    internal fun drainTurnQueue(): Boolean {
        // While the camera holds playback nothing starts and false is returned.
        if (cameraHoldingPlayback) {
            log.ui("guide_turn_drain_held", "reason=camera queued=${turnQueue.size()}")
            return false
        }
        // Each start result is handed back to GuideTurnQueue.drain.
        return turnQueue.drain { item ->
            val started = startQueuedTurn(item)
            if (started) applyPipelineStartStatus(item)
            publishQueueStrip()
            log.ui(
                if (started) "guide_turn_drain" else "guide_turn_drain_busy",
                "id=${item.ephemeralId} remaining=${turnQueue.size()}"
            )
            started
        }
    }

    // Picks the pipeline entry by content: image plus audio, audio alone, an image with blank
    // text, or else text, which may also carry an image file or a quoted media id.
    private fun startQueuedTurn(item: GuideTurnQueueItem): Boolean {
        val previousActive = activeTurnEphemeralId
        activeTurnEphemeralId = item.ephemeralId
        val started = when {
            item.audioFile != null && item.imageFile != null ->
                guideRepository.runPipelineFromImageAndAudio(
                    item.tripId,
                    item.imageFile,
                    item.audioFile,
                    item.stopId,
                    afterSilenceStop = item.afterSilenceStop,
                    requireWakePhrase = item.requireWakePhrase
                )
            item.audioFile != null ->
                guideRepository.runPipeline(
                    item.tripId,
                    item.audioFile,
                    item.stopId,
                    afterSilenceStop = item.afterSilenceStop,
                    requireWakePhrase = item.requireWakePhrase
                )
            item.imageFile != null && item.text.isNullOrBlank() ->
                guideRepository.runPipelineFromImage(item.tripId, item.imageFile, item.stopId)
            else ->
                guideRepository.runPipelineFromText(
                    item.tripId,
                    item.text.orEmpty(),
                    item.stopId,
                    imageFile = item.imageFile,
                    mediaId = item.mediaId
                )
        }
        // On refusal the earlier active id is restored; on success the earlier turn's bubble is
        // removed if it differs.
        if (!started) {
            activeTurnEphemeralId = previousActive
        } else if (previousActive != null && previousActive != item.ephemeralId) {
            clearSendingPlaceholder(previousActive)
        }
        return started
    }

    /** Puts the recognized text into the understanding placeholder and advances its delivery stage. */
    private fun fillUnderstandingPlaceholder(
        text: String,
        ephemeralId: Long? = null,
        guestSelfPost: Boolean = false,
    ) {
        // Targets the understanding bubble unless another id is given. A guest post gets its
        // submit stage; other captures get the stage after speech-to-text, photo-aware.
        val display = text.trim()
        if (display.isEmpty()) return
        val phId = ephemeralId ?: -3L
        val before = _ephemeralChatMessages.value
        val hasPhoto =
            before.any { it.id == phId && !it.imagePath.isNullOrBlank() }
        val deliveryStage =
            if (guestSelfPost) {
                TurnUserDeliveryStatus.onSubmit(
                    queueBehind = false,
                    hasPhotoUpload = hasPhoto,
                    hasAudioStt = false,
                    guestSelfPost = true,
                )
            } else {
                TurnUserDeliveryStatus.afterSpeechToText(hasPhotoUpload = hasPhoto)
            }
        val status = deliveryStage?.let { userDeliveryCopy(it) }
        val updated =
            TurnUserDeliveryStatus.transitionEphemeral(
                messages = before,
                ephemeralId = phId,
                stage = deliveryStage,
                copy = status,
                text = display,
            )
        val changed = updated != before
        _ephemeralChatMessages.value = updated
        if (changed) {
            log.ui("understanding_filled", "len=${display.length}")
        }
    }

    // Removes the bubble with this id, the understanding one by default.
    private fun clearUnderstandingPlaceholder(ephemeralId: Long = -3L) {
        val before = _ephemeralChatMessages.value
        val updated = before.filterNot { it.id == ephemeralId }
        if (updated.size != before.size) {
            _ephemeralChatMessages.value = updated
            log.ui("understanding_cleared", "id=$ephemeralId")
        }
    }

    // Removes the running turn's bubble and forgets its id.
    internal fun clearActiveTurnPlaceholder() {
        activeTurnEphemeralId?.let { clearSendingPlaceholder(it) }
        activeTurnEphemeralId = null
    }

    // Clears the offline bubbles and the slot first, then restores the request if the pipeline
    // cannot start or refuses; the bubbles are not restored.
    private fun flushPendingOfflineRequest() {
        val pending = _pendingOfflineRequest.value ?: return
        if (!networkMonitor.isOnline.value) return
        clearEphemeralOfflineUi()
        _pendingOfflineRequest.value = null
        log.ui("offline_flush", "type=${pending::class.simpleName} tripId=${pending.tripId}")
        if (!canStartGuideRequest(requireTrip = true, interruptPlayback = false)) {
            _pendingOfflineRequest.value = pending
            log.ui("offline_flush_defer", "reason=busy tripId=${pending.tripId}")
            return
        }
        val started = when (pending) {
            is PendingOfflineGuideRequest.Text ->
                guideRepository.runPipelineFromText(
                    pending.tripId,
                    pending.text,
                    pending.stopId,
                    pending.imageFile,
                )
            is PendingOfflineGuideRequest.Audio ->
                guideRepository.runPipeline(
                    pending.tripId,
                    pending.audioFile,
                    pending.stopId,
                    pending.afterSilenceStop,
                    pending.requireWakePhrase,
                )
            is PendingOfflineGuideRequest.Image ->
                guideRepository.runPipelineFromImage(
                    pending.tripId,
                    pending.imageFile,
                    pending.stopId,
                )
            is PendingOfflineGuideRequest.ImageAndAudio ->
                guideRepository.runPipelineFromImageAndAudio(
                    pending.tripId,
                    pending.imageFile,
                    pending.audioFile,
                    pending.stopId,
                    pending.afterSilenceStop,
                    pending.requireWakePhrase,
                )
        }
        if (!started) {
            _pendingOfflineRequest.value = pending
            log.ui("offline_flush_defer", "reason=rejected tripId=${pending.tripId}")
        }
    }

    // Only owners auto-play, and not while muted. A Playing state is acted on only once its clip
    // is in the chat list.
    private fun maybeAutoPlayGuide(state: GuidePipelineState, messages: List<ChatMessageItem>) {
        if (!isTripOwner) return
        if (_audioMuted.value) return
        val playing = state as? GuidePipelineState.Playing ?: return
        val path = playing.audioPath
        if (messages.none { it.audioPath == path }) return
        // While auto-play is held, other ready clips are marked as played without playing them.
        if (guideAutoPlayHeld) {
            // During a hold the waiting clip and the stopped clip stay pending; any other ready
            // clip is marked played.
            if (path == guideWaitingAtHoldPath || path == guideHoldStoppedPath) return
            lastAutoPlayedPath = path
            guideRepository.onPlaybackComplete()
            return
        }
        if (lastAutoPlayedPath == path) return

        val playerState = guideAudioPlayer.state.value
        when {
            // The same clip loaded but paused resumes from its position; if it already plays, only
            // the marker changes.
            playerState.audioPath == path -> {
                lastAutoPlayedPath = path
                if (!playerState.isPlaying) {
                    log.ui("guide_auto_play_resume", "path=$path pos=${playerState.positionMs}")
                    guideAudioPlayer.play(path, playing.requestSummary)
                    val msg = messages.firstOrNull { it.audioPath == path }
                    emitInsyncTransport(
                        "play",
                        msg?.id,
                        path,
                        true,
                        playerState.positionMs.coerceAtLeast(0L),
                    )
                }
            }
            playerState.isPlaying -> {
                // Another clip is playing; defer the ready clip.
                log.ui("guide_auto_play_deferred", "busy=${playerState.audioPath} ready=$path")
                return
            }
            else -> {
                // Nothing loaded or a paused other clip: the ready clip starts from the beginning
                // and is reported at position 0.
                lastAutoPlayedPath = path
                log.ui("guide_auto_play", "path=$path")
                guideAudioPlayer.play(path, playing.requestSummary)
                val msg = messages.firstOrNull { it.audioPath == path }
                emitInsyncTransport("play", msg?.id, path, true, 0L)
            }
        }
    }

    // While held, only the clip the hold stopped is completed. Otherwise a finished canned clip
    // clears the busy flag, a finished pipeline clip completes the pipeline, an owner starts a
    // ready clip that ended behind another, and any other case completes the pipeline as stale;
    // hands-free then resumes where allowed.
    private fun onGuidePlaybackEnded() {
        handsFreeMediaCoordinator.onGuidePlaybackEnded()
        if (guideAutoPlayHeld) {
            val stoppedPath = guideHoldStoppedPath
            guideHoldStoppedPath = null
            val pipeline = guideRepository.pipelineState.value
            if (pipeline is GuidePipelineState.Playing &&
                stoppedPath != null &&
                pipeline.audioPath == stoppedPath
            ) {
                lastAutoPlayedPath = stoppedPath
                guideRepository.onPlaybackComplete()
            }
            return
        }
        val endedPath = guideAudioPlayer.state.value.audioPath
        if (pendingCannedIntroPath != null && endedPath == pendingCannedIntroPath) {
            pendingCannedIntroPath = null
            _cannedIntroBusy.value = false
        }
        when (val pipeline = guideRepository.pipelineState.value) {
            is GuidePipelineState.Playing -> {
                if (pipeline.audioPath == endedPath) {
                    guideRepository.onPlaybackComplete()
                    resumeHandsFreeAfterPlayback("path_match")
                    return
                }
                if (isTripOwner) {
                    val readyPath = pipeline.audioPath
                    val chatReady = chatMessages.value.any { it.audioPath == readyPath }
                    if (chatReady && lastAutoPlayedPath != readyPath) {
                        lastAutoPlayedPath = readyPath
                        log.ui("guide_auto_play", "path=$readyPath after_prior")
                        guideAudioPlayer.play(readyPath, pipeline.requestSummary)
                        val msg = chatMessages.value.firstOrNull { it.audioPath == readyPath }
                        emitInsyncTransport("play", msg?.id, readyPath, true, 0L)
                        return
                    }
                }
                log.ui(
                    "playback_complete_stale",
                    "pipeline=${pipeline.audioPath} ended=$endedPath owner=$isTripOwner",
                )
                guideRepository.onPlaybackComplete()
                resumeHandsFreeAfterPlayback("stale_playing")
            }
            else -> resumeHandsFreeAfterPlayback("pipeline_${pipeline::class.simpleName}")
        }
    }

    // Resumes listening only when hands-free and the session are both on.
    private fun resumeHandsFreeAfterPlayback(reason: String) {
        if (_handsFreeEnabled.value && _tourChatSessionActive.value) {
            log.ui("hands_free_resume_after_playback", "reason=$reason")
            maybeStartHandsFreeRecording()
        }
    }

    // Tracks only with GPS on, a trip open and a session active.
    fun syncLocationTrackingOnForeground() {
        viewModelScope.launch {
            val gpsOn = appSettings.isGpsEnabled()
            val shouldTrack = gpsOn && _activeTrip.value != null && _tourChatSessionActive.value
            syncLocationTracking(shouldTrack)
        }
    }

    fun refreshActiveTripAfterSettings() {
        viewModelScope.launch {
            refreshTripInternal(false)
        }
    }

    // The lease is keyed by "guide". Without location permission tracking is released even when
    // wanted, and each release also clears the alert latch.
    internal fun syncLocationTracking(shouldTrack: Boolean) {
        if (shouldTrack && locationTracker.hasPermission()) {
            locationTracker.acquire("guide")
        } else {
            locationTracker.release("guide")
            if (!shouldTrack) tourLocationShare.sharingEnabled.value
            gpsAlertLatch.clear()
        }
    }

    // Defaults run a full refresh with server sync and hydration; onComplete runs after it ends.
    fun refreshTrip(
        onComplete: (() -> Unit)? = null,
        syncMessages: Boolean = true,
        hydrateGuideSession: Boolean = true,
    ) {
        viewModelScope.launch {
            refreshTripInternal(
                syncMessages = syncMessages,
                hydrateGuideSession = hydrateGuideSession,
            )
            onComplete?.invoke()
        }
    }

    /** Starts a chat history sync for the active trip unless [ActiveTripChatHistoryPolicy] says to skip it. */
    fun ensureActiveTripChatHistory() {
        // When the policy allows a start, any earlier sync is cancelled, the retry flag cleared
        // and the generation incremented before the new coroutine launches.
        val trip = _activeTrip.value ?: return
        val overlay = _tripOpenProgress.value
        if (!ActiveTripChatHistoryPolicy.shouldSkipStart(
                online = networkMonitor.isOnline.value,
                overlayActive = overlay.active,
                overlayTripId = overlay.tripId,
                tripId = trip.id,
                jobActive = activeTripChatSyncJob?.isActive == true,
                jobTripId = activeTripChatSyncTripId,
            )
        ) {
            activeTripChatSyncJob?.cancel()
            activeTripChatSyncTripId = trip.id
            _chatHistoryRetryPending.value = false
            val syncGeneration = ++activeTripChatSyncGeneration
            activeTripChatSyncJob = viewModelScope.launch {
                ensureActiveTripChatHistory(trip, syncGeneration)
            }
        }
    }

    // Local refresh: the remote pull still runs, but the guide session is not hydrated unless a
    // session is active.
    fun refreshTripLocal(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            refreshTripInternal(
                hydrateGuideSession = false,
            )
            onComplete?.invoke()
        }
    }

    // ---- Confirm suspected-deleted server trips -----------------------------------------------
    //
    // Re-verifies each server trip that GraphicsRepository marked as suspected gone against the
    // backend ([TripSync.confirmServerTripPresence]). The suspect mark is cleared unless the result
    // says to keep it, and local trip state is refreshed once if any trip was removed.
    suspend fun confirmSuspectedServerTrips() {
        // Nothing to do without suspects.
        val suspects = graphicsRepository.suspectedGoneServerIds()
        if (suspects.isEmpty()) return
        var anyRemoved = false
        for (serverId in suspects) {
            val result = tripSync.confirmServerTripPresence(serverId)
            if (!result.keepSuspect) {
                graphicsRepository.clearSuspectedGone(serverId)
            }
            if (result.removed > 0) anyRemoved = true
        }
        if (anyRemoved) {
            refreshTripInternal(
                hydrateGuideSession = false,
            )
        }
    }

    // ---- Purge unanswered create drafts --------------------------------------------------------
    //
    // Deletes local drafts that never got an answer. If the active trip or a listed saved trip was
    // among them, the active trip, the saved trips and the dashboard stop are republished. After
    // [onComplete] runs, the server trips linked to the purged drafts are cleaned up.
    fun purgeUnansweredCreateDrafts(onComplete: (() -> Unit)? = null) {
        // With no unanswered drafts, onComplete runs and nothing else.
        viewModelScope.launch {
            val refs = tripRepository.listUnansweredDraftRefs()
            if (refs.isEmpty()) {
                onComplete?.invoke()
                return@launch
            }
            tripRepository.purgeUnansweredDrafts()
            val deletedIds = refs.map { it.id }.toSet()
            // Republishing happens only when a purged draft was the active trip or on the rail.
            if (_activeTrip.value?.id in deletedIds || _savedTrips.value.any { it.id in deletedIds }) {
                val activeNext = tripRepository.getActiveTrip()
                _activeTrip.value = activeNext
                val listed = listedSavedTrips(activeNext)
                publishSavedTrips(listed, activeNext, tripRepository.countNonDraftTrips())
                publishDashboardCurrentStopLite(activeNext)
            }
            onComplete?.invoke()

            val serverIdsToDelete = refs.mapNotNull { it.serverTripId }.distinct()
            if (serverIdsToDelete.isNotEmpty()) {
                // coroutineScope waits for purgeRemoteDrafts and its children before the launch
                // ends.
                coroutineScope {
                    purgeRemoteDrafts(this@GuideViewModel, serverIdsToDelete)
                }
            }
        }
    }

    // Reloads from local data only, with no server calls.
    internal fun applyLocalTripSnapshot() {
        viewModelScope.launch {
            refreshTripInternal(syncRemote = false)
        }
    }

    /**
     * Requests one full saved-tours membership pass from the server, then
     * reruns the trip refresh. No-op when already expanded or fetching.
     */
    fun loadAllSavedTours() {
        // Ignored while expanded or already fetching.
        if (_savedToursExpanded.value || _savedToursLoadAllState.value == SavedToursLoadAllState.Fetching) {
            return
        }
        viewModelScope.launch {
            _savedToursLoadAllState.value = SavedToursLoadAllState.Fetching
            val pull = try {
                // Int.MAX_VALUE asks for every membership in one pass.
                tripSync.pullMissingFromServer(limit = Int.MAX_VALUE, offset = 0)
            } catch (t: Throwable) {
                log.warn(
                    AppLogger.Area.UI,
                    "saved_tours_load_all_failed",
                    t.message ?: "error",
                )
                null
            }
            // Failure leaves the rail collapsed with state Failed, so a later call can try again.
            if (pull == null || !pull.ok) {
                _savedToursLoadAllState.value = SavedToursLoadAllState.Failed
                return@launch
            }
            rememberSavedToursTotal(pull.total, pull.activeTripId)
            _savedToursExpanded.value = true
            _savedToursLoadAllState.value = SavedToursLoadAllState.Resting
            refreshTripInternal(syncMessages = false, hydrateGuideSession = false)
        }
    }

    /**
     * Derives the saved-tours total from the server membership total, leaving out
     * the active trip, and never lowers the total already remembered.
     */
    private fun rememberSavedToursTotal(membershipTotal: Int, activeServerId: Long?) {
        // A membership total of 12 with an active trip gives 11; if 14 was remembered already, 14
        // stays.
        val hasActive = _activeTrip.value != null || activeServerId?.let { it > 0 } == true
        val savedTotal = (membershipTotal - if (hasActive) 1 else 0).coerceAtLeast(0)
        _savedToursTotal.value = maxOf(_savedToursTotal.value, savedTotal)
    }

    /** Lists the saved trips without the active one; the collapsed rail reads at most 8 rows. */
    private suspend fun listedSavedTrips(active: TripEntity?): List<TripEntity> =
        tripRepository.getAllTrips(
            limit = if (_savedToursExpanded.value) null else 8,
            excludeId = active?.id,
        )

    // Rail rows never include the active trip. In collapsed mode the total is local non-drafts
    // less the active trip, but at least the loaded rows: 20 non-drafts, one active and 8 loaded
    // gives 19, then the maximum with the remembered total.
    private fun publishSavedTrips(
        listed: List<TripEntity>,
        active: TripEntity?,
        localNonDraftCount: Int? = null,
    ) {
        val saved = listed.filter { active == null || it.id != active.id }
        val pinned = _savedTrips.value.filter { active == null || it.id != active.id }
        _savedTrips.value = SavedToursRail.apply(pinned, saved, _savedToursExpanded.value)
        val loaded = _savedTrips.value.size
        if (_savedToursExpanded.value) {
            _savedToursTotal.value = saved.size
        } else {
            val localSaved = if (localNonDraftCount != null) {
                (localNonDraftCount - if (active == null) 0 else 1).coerceAtLeast(loaded)
            } else {
                maxOf(saved.size, loaded)
            }
            _savedToursTotal.value = maxOf(_savedToursTotal.value, localSaved)
        }
    }

    // Loads stops, candidate places and addresses for the trip; a null trip empties all three.
    internal suspend fun loadActiveTripPlan(trip: com.lanvotia.anyaudioguide.data.local.entity.TripEntity?) {
        _stops.value = trip?.let { tripRepository.getStopPlaces(it.id).orEmpty() }.orEmpty()
        cachedPois = trip?.let { tripRepository.getCandidatePlaces(it.id).orEmpty() }.orEmpty()
        cachedAddresses = trip?.let { tripRepository.getAddresses(it.id).orEmpty() }.orEmpty()
        publishDashboardCurrentStopFromStops()
    }

    // Name of the stop with status CURRENT, matched ignoring case; blank names publish null.
    private fun publishDashboardCurrentStopFromStops() {
        val name = _stops.value
            .firstOrNull { it.status.equals("CURRENT", ignoreCase = true) }
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        _dashboardCurrentStopName.value = name
    }

    /** Publishes the current stop name straight from the repository. */
    private suspend fun publishDashboardCurrentStopLite(
        trip: com.lanvotia.anyaudioguide.data.local.entity.TripEntity?,
    ) {
        // A null trip publishes null.
        _dashboardCurrentStopName.value = trip?.let { tripRepository.getCurrentStopName(it.id) }
    }

    /**
     * Moves realtime subscriptions, playback sync and location sharing from the
     * previous trip to the active one, and updates the displayed host name.
     */
    internal suspend fun bindPlaybackAndPresence(previous: TripEntity?, active: TripEntity?) {
        // The old subscription is dropped only when the server id really changes, so binding the
        // same trip again keeps it.
        previous?.serverTripId?.let { oldId ->
            if (oldId != active?.serverTripId) tripRealtime.unsubscribe(oldId)
        }
        val selfId = authRepository.currentUserId()
        val selfName = authRepository.accountDisplayName.first()
        tourPlaybackSync.onTripChanged(active, selfId, selfName)
        // A new server id is subscribed and then refreshed.
        active?.serverTripId?.let { tripId ->
            tripRealtime.subscribe(tripId)
            tripRealtime.refreshSubscribe(tripId)
        }
        if (active != null) {
            tourLocationShare.onTripBound(active.id, active.serverTripId)
        } else {
            tourLocationShare.onTripCleared()
        }
        if (active != null && !active.membershipRole.equals("owner", ignoreCase = true)) {
            // Guests show the leader's label, unless it is blank or the generic "Leading" marker
            val leaderLabel = tourPlaybackSync.leaderLabel.value
                ?.takeIf { it.isNotBlank() && !it.equals("Leading", ignoreCase = true) }
            // A blank or generic label leaves the host name as it was.
            leaderLabel?.let { _hostDisplayName.value = it }
        } else {
            // Owners, and the no-trip case, show their own name.
            _hostDisplayName.value = selfName
        }
        applyGuestHandsFreeDefault(active)
    }

    /**
     * Reloads the active trip, optionally pulling the server trip list and syncing its messages,
     * then publishes the saved-trip list and either hydrates the guide session or only the
     * dashboard's current stop.
     */
    internal suspend fun refreshTripInternal(
        syncRemote: Boolean = true,
        pullTripList: Boolean = true,
        syncMessages: Boolean = true,
        hydrateGuideSession: Boolean = true,
        onMessageProgress: ((Int, Int) -> Unit)? = null,
    ) {
        // Pulls the server trip list first: all memberships when expanded, else the first 8.
        if (syncRemote && pullTripList) {
            val pull =
                runCatching {
                    // Expanded saved-tours list pulls everything; collapsed only the first page.
                    if (_savedToursExpanded.value) {
                        tripSync.pullMissingFromServer(Int.MAX_VALUE, 0)
                    } else {
                        tripSync.pullMissingFromServer(8, 0)
                    }
                }.onFailure { e ->
                    log.warn(AppLogger.Area.UI, "trip_pull_missing_failed", e.message ?: "error")
                }.getOrNull()
            if (pull != null && pull.ok) {
                rememberSavedToursTotal(pull.total, pull.activeTripId)
            }
        }

        var trip: TripEntity? = tripRepository.getActiveTrip()
        val previous = _activeTrip.value
        // With remote sync, messages of the active trip are synced and incomplete audio is
        // tracked; a failure is only logged.
        if (syncRemote && syncMessages && trip != null) {
            runCatching {
                tripMessageSync.ensureSyncedOnOpen(
                    trip.id,
                    appSettings.getChatInitialMessageLimit(),
                    onMessageProgress?.let { cb ->
                        MessageSyncProgressListener { done, total -> cb(done, total) }
                    },
                )
            }.onSuccess { synced ->
                trackIncompleteServerAudio(trip.id, synced)
            }.onFailure { e ->
                log.warn(AppLogger.Area.UI, "trip_message_sync_failed", e.message ?: "error")
            }
            // Unanswered drafts and incomplete interviews are not shown as the active trip.
            trip = tripRepository.getTrip(trip.id)
                ?.takeUnless { it.isUnansweredDraft || it.interviewIncomplete }
        }

        // ActiveTourSelection decides whether the loaded trip conflicts with one being opened; if
        // so, nothing is published and selectTrip's own refresh wins.
        val openingId = openingTripId()
        if (ActiveTourSelection.isStaleDuringOpen(openingId, trip?.id)) {
            log.ui("trip_refresh_skip_stale", "tripId=${trip?.id} opening=$openingId")
            return
        }

        val active = trip
        _activeTrip.value = active
        publishSavedTrips(
            listedSavedTrips(active),
            active,
            if (_savedToursExpanded.value) null else tripRepository.countNonDraftTrips(),
        )

        // Another trip resets the session's stop-bar hide and reseeds the chat window.
        if (previous?.id != active?.id) {
            _stopBarHiddenThisSession.value = false
            viewModelScope.launch {
                _chatWindowLimit.value = appSettings.getChatInitialMessageLimit()
            }
        }

        log.ui(
            "trip_refreshed",
            "tripId=${active?.id} title=${active?.title} saved=${_savedTrips.value.size} " +
                "syncRemote=$syncRemote hydrate=$hydrateGuideSession session=${_tourChatSessionActive.value}",
        )

        // Hydration also runs whenever a chat session is active, even if the caller asked not to.
        val hydrate = hydrateGuideSession || _tourChatSessionActive.value
        if (!hydrate) {
            publishDashboardCurrentStopLite(active)
            return
        }
        loadActiveTripPlan(active)
        syncSessionTourArtwork(active)
        // Binding runs in its own coroutine, so the refresh returns without waiting for realtime
        // and presence.
        viewModelScope.launch {
            bindPlaybackAndPresence(previous, active)
        }
    }

    // Guests (anyone who is not the trip owner) start with hands-free turned off.
    private fun applyGuestHandsFreeDefault(trip: TripEntity?) {
        val isGuest = trip != null && !trip.membershipRole.equals("owner", ignoreCase = true)
        if (!isGuest) return
        if (!_handsFreeEnabled.value) return
        _handsFreeEnabled.value = false
        // A running capture is discarded before the mic is claimed again in tap-to-speak mode.
        cancelActiveRecording("guest_hands_free_default_off")
        if (_tourChatSessionActive.value) {
            claimMicForCurrentMode()
        }
        log.ui("hands_free_enabled", "enabled=false reason=guest_default")
    }

    private fun syncSessionTourArtwork(trip: TripEntity?) {
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    /**
     * Activates a saved tour, syncs it with the server and refreshes the trip.
     * When a different trip is active, hands over to [selectTrip] instead.
     */
    fun applySavedTourPlan(
        tripId: Long,
        onComplete: (() -> Unit)? = null,
    ) {
        // A different active trip goes through selectTrip instead.
        viewModelScope.launch {
            val currentSessionId = _activeTrip.value?.id
            if (currentSessionId != null && currentSessionId != tripId) {
                selectTrip(tripId, onComplete = onComplete)
                return@launch
            }
            log.ui(
                "apply_saved_tour_plan",
                "tripId=$tripId playing=${guideAudioPlayer.state.value.isPlaying}",
            )
            _pendingOfflineRequest.value = null
            tripRepository.activateTrip(tripId)
            // Server id and push are best effort; failures are dropped.
            runCatching {
                tripSync.ensureServerTripId(tripId)
                tripSync.pushActiveTrip(tripId)
            }
            // Refreshes twice: once after activation, and again after
            // disableStopAdvanceBarIfSingleStop may have changed the trip.
            refreshTripInternal(syncRemote = false)
            tripSync.disableStopAdvanceBarIfSingleStop(tripId)
            refreshTripInternal(syncRemote = false)
            onComplete?.invoke()
        }
    }

    // Marks the trip opened locally and tells the server.
    fun noteTourOpened(tripId: Long) {
        viewModelScope.launch {
            tripRepository.markLastOpened(tripId)
            tripSync.postTripOpened(tripId)
        }
    }

    // Trip being opened, or null when no opening is in progress.
    private fun openingTripId(): Long? = _tripOpenProgress.value.takeIf { it.active }?.tripId

    /**
     * Opens a trip: cancels pending work, loads the trip with its places and addresses,
     * notifies the sync service, refreshes the opening progress and sends any quick-start opener.
     */
    fun selectTrip(tripId: Long, onComplete: (() -> Unit)? = null) {
        // A repeat call for the trip already opening only runs onComplete.
        if (_tripOpenProgress.value.active && _tripOpenProgress.value.tripId == tripId) {
            onComplete?.invoke()
            return
        }
        _tripOpenProgress.value = TripOpenProgress(
            active = true,
            tripId = tripId,
            detail = context.getString(R.string.guide_opening_tour),
        )
        // Only a hands-free capture is cancelled here.
        if (voiceSession.isRecording && voiceSession.activeMode() == VoiceInputMode.HandsFree) {
            cancelActiveRecording("trip_opening")
        }
        // onComplete fires at once, before the trip loads.
        onComplete?.invoke()
        // Any history sync of the old trip is cancelled and its generation advanced.
        activeTripChatSyncJob?.cancel()
        activeTripChatSyncGeneration = ActiveTripChatHistoryPolicy.nextGeneration(activeTripChatSyncGeneration)
        activeTripChatSyncJob = null
        activeTripChatSyncTripId = null
        _chatHistoryRetryPending.value = false
        selectTripJob?.cancel()
        selectTripJob = viewModelScope.launch {
            val selectedTrip = tripRepository.getTrip(tripId)
            // A trip with an incomplete interview is not opened; the overlay is cleared if it
            // still shows this trip.
            if (selectedTrip?.interviewIncomplete == true) {
                log.ui("select_trip_skip_incomplete", "tripId=$tripId")
                if (_tripOpenProgress.value.tripId == tripId) {
                    _tripOpenProgress.value = TripOpenProgress()
                }
                return@launch
            }
            log.ui("select_trip", "start tripId=$tripId")
            // Everything tied to the previous trip stops before the new one is activated: alerts,
            // pipeline, audio, canned intro, photo, bubbles and offline request.
            gpsAlertLatch.clear()
            guideRepository.cancelPipeline()
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            guideRepository.onPlaybackComplete()
            _pendingImagePath.value = null
            _ephemeralChatMessages.value = emptyList()
            _pendingOfflineRequest.value = null
            tripRepository.markLastOpened(tripId)
            tripRepository.activateTrip(tripId)

            val trip = tripRepository.getTrip(tripId)
            _activeTrip.value = trip
            // The resume id is stored only while a chat session is active.
            if (_tourChatSessionActive.value) {
                appSettings.setResumeGuideTripId(tripId)
            }
            val listedTrips = listedSavedTrips(trip)
            val localNonDraftCount = tripRepository.countNonDraftTrips()
            publishSavedTrips(listedTrips, trip, localNonDraftCount)
            _stops.value = trip?.let { tripRepository.getStopPlaces(it.id) }.orEmpty()
            cachedPois = trip?.let { tripRepository.getCandidatePlaces(it.id) }.orEmpty()
            cachedAddresses = trip?.let { tripRepository.getAddresses(it.id) }.orEmpty()
            // Open and push are best effort.
            runCatching {
                tripSync.postTripOpened(tripId)
                tripSync.pushActiveTrip(tripId)
            }
            try {
                // Message sync progress drives the overlay; 15 of 60 messages gives fraction 0.25.
                refreshTripInternal(
                    pullTripList = false,
                ) { done, total ->
                    _tripOpenProgress.value = TripOpenProgress(
                        active = true,
                        tripId = tripId,
                        fraction = (done.toFloat() / total).coerceIn(0f, 1f),
                        detail = context.getString(R.string.guide_opening_tour_messages),
                    )
                }
                log.ui("select_trip", "ok tripId=$tripId")
            } finally {
                // finally clears the overlay only if no newer selection replaced it, then resets
                // the GPS travel gate and sends a quick-start opener armed for this trip.
                if (_tripOpenProgress.value.tripId == tripId) {
                    _tripOpenProgress.value = TripOpenProgress()
                }
                resetAlertTravelGate()
                val quick = pendingQuickStartText.takeIf { pendingQuickStartTripId == tripId }
                pendingQuickStartTripId = null
                pendingQuickStartText = null
                if (!quick.isNullOrBlank()) {
                    log.ui("quick_start_send", "tripId=$tripId len=${quick.length}")
                    sendTextMessage(quick)
                } else if (deferHandsFreeUntilReplyTripId == tripId) {
                    deferHandsFreeUntilReplyTripId = null
                }
            }
        }
    }

    // Loads the sample trip, refreshes and shows a confirmation.
    fun loadRomeSample(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            log.ui("load_rome_sample", "start")
            val tripId = sampleTripLoader.loadRomeSample()
            refreshTripInternal()
            _message.value = context.getString(R.string.msg_rome_sample_loaded)
            log.ui("load_rome_sample", "ok tripId=$tripId")
            onComplete?.invoke()
        }
    }

    /** Cancels the guide pipeline, stops audio, clears chat and pending requests, then reloads the trip. */
    fun endCurrentTrip(onComplete: (() -> Unit)? = null) {
        // Stops all guide work and clears chat and the offline request, then lets the refresh
        // reload whatever trip is active.
        viewModelScope.launch {
            log.ui("end_trip", "start")
            guideRepository.cancelPipeline()
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            guideRepository.onPlaybackComplete()
            _pendingImagePath.value = null
            _persistedChatMessages.value = emptyList()
            _ephemeralChatMessages.value = emptyList()
            _pendingOfflineRequest.value = null
            refreshTripInternal()
            log.ui("end_trip", "ok")
            onComplete?.invoke()
        }
    }

    fun clearActiveTour(onComplete: (() -> Unit)? = null) {
        // Refused offline with a message; nothing is changed.
        if (!networkMonitor.isOnline.value) {
            showMessage(context.getString(R.string.msg_action_requires_online))
            log.ui("clear_active_tour", "blocked_offline")
            return
        }
        viewModelScope.launch {
            val activeTripBefore = _activeTrip.value
            log.ui("clear_active_tour", "start tripId=${activeTripBefore?.id}")
            // Session off first, so mic, keep-alives and tracking are released.
            setTourChatSessionActive(false)
            activeTripBefore?.serverTripId?.let { tripRealtime.unsubscribe(it) }
            guideRepository.cancelPipeline()
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            guideRepository.onPlaybackComplete()
            _pendingImagePath.value = null
            _pendingOfflineRequest.value = null

            val serverId = activeTripBefore?.serverTripId
            // Server clearing is best effort; local state is reset regardless.
            runCatching { tripSync.clearActiveTripIfServer(serverId) }
            tripRepository.clearActiveTourSelection()
            appSettings.setResumeGuideTripId(null)

            // Reset the in-memory tour state.
            _persistedChatMessages.value = emptyList()
            _ephemeralChatMessages.value = emptyList()
            _stops.value = emptyList()
            cachedPois = emptyList()
            cachedAddresses = emptyList()
            _dashboardCurrentStopName.value = null
            _activeTrip.value = null
            val listedAfter = listedSavedTrips(null)
            val localNonDraftCount = tripRepository.countNonDraftTrips()
            publishSavedTrips(listedAfter, null, localNonDraftCount)
            syncSessionTourArtwork(null)
            tourPlaybackSync.onTripChanged(null, authRepository.currentUserId(), authRepository.accountDisplayName.first())
            tourLocationShare.onTripCleared()
            log.ui("clear_active_tour", "ok saved=${_savedTrips.value.size}")
            onComplete?.invoke()
        }
    }

    // With hands-free on, a manual start is allowed only while a turn is in flight; tap-to-speak
    // needs the session flag. An overlap capture skips canStartGuideRequest and does not put the
    // pipeline into Recording.
    fun onRecordStart(): Boolean {
        val online = networkMonitor.isOnline.value
        val pendingImage = _pendingImagePath.value != null
        log.ui("record_start_requested", "online=$online pendingImage=$pendingImage")

        val allowOverlap = isGuideTurnInFlight()
        if (_handsFreeEnabled.value && !allowOverlap) return false
        if (!tapToSpeakEnabled && !_handsFreeEnabled.value) return false
        if (!hasMicPermission()) {
            _headsetPermissionNeeded.tryEmit(Unit)
            _message.value = context.getString(R.string.guide_mic_required_record)
            return false
        }
        if (!allowOverlap) {
            if (!canStartGuideRequest()) return false
        }
        overlapCapture = allowOverlap

        // Hands-free uses the current silence setting; otherwise the tap-to-speak config.
        val config = if (_handsFreeEnabled.value) {
            VoiceSessionConfig.ActiveTripHandsFree.copy(silenceMs = handsFreeSilenceMs.value)
        } else {
            VoiceSessionConfig.ActiveTripTapToSpeak
        }

        voiceSession.claim("guide", config)
        // The mic is claimed before start; a failed start clears overlapCapture and shows a
        // message.
        val started = runCatching { voiceSession.start("guide") }.isSuccess
        if (!started) {
            overlapCapture = false
            _message.value = context.getString(R.string.msg_could_not_start_mic)
            return false
        }
        if (!allowOverlap) {
            guideRepository.onRecordingStarted()
        }
        return true
    }

    fun onRecordStop() {
        finishRecording()
    }

    // Ignores a stop when the mic is not held by "guide", nothing records, or the mode differs
    // from the event's. It then routes the clip to the offline queue, a guest chat post, or a
    // guide turn.
    private fun finishRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
        expectedMode: VoiceInputMode? = null,
    ) {
        if (!voiceSession.isHeldBy("guide")) return
        if (!voiceSession.isRecording) return
        val mode = voiceSession.activeMode() ?: return
        if (expectedMode != null && mode != expectedMode) return
        log.ui("record_stop_requested", "mode=$mode auto=${autoMessage != null} quiet=$quiet afterSilence=$afterSilenceStop")
        val trip = _activeTrip.value
        // No trip: the clip is stopped and dropped.
        if (trip == null) {
            guideRepository.onRecordingCancelled()
            voiceSession.stop("guide")
            return
        }

        val audio = voiceSession.stop("guide")
        // A null clip means nothing usable was recorded; hands-free stays silent.
        if (audio == null) {
            guideRepository.onRecordingCancelled()
            if (!quiet && mode != VoiceInputMode.HandsFree) {
                _message.value = autoMessage ?: context.getString(R.string.msg_no_speech_try_record)
            }
            log.ui("record_rejected", "quiet=$quiet")
            return
        }
        if (autoMessage != null && mode != VoiceInputMode.HandsFree) {
            _message.value = autoMessage
        }
        // The wake phrase is required only for a hands-free capture ended by silence.
        val requireWakePhrase = afterSilenceStop && mode == VoiceInputMode.HandsFree

        val stop = _stops.value.firstOrNull { it.status == "CURRENT" }
        val pendingImage = _pendingImagePath.value?.let { File(it) }
        // Offline, the clip is checked locally and uploaded in the background, then dropped if it
        // has no likely speech, or after a silence stop lacks substantial speech; otherwise it is
        // queued with the photo if one waits.
        if (!networkMonitor.isOnline.value) {
            val localSpeech = speechPresenceAnalyzer.analyze(audio)
            voiceClipUploader.uploadAsync(
                file = audio,
                metrics = voiceSession.lastCaptureMetrics,
                presence = localSpeech,
                channel = "guide",
                tripId = trip.serverTripId,
            )
            if (!localSpeech.hasLikelySpeech || (afterSilenceStop && !localSpeech.hasSubstantialSpeech)) {
                guideRepository.onRecordingCancelled()
                if (!quiet && mode != VoiceInputMode.HandsFree) {
                    _message.value = if (afterSilenceStop) {
                        context.getString(R.string.msg_silence_nothing_sent)
                    } else {
                        context.getString(R.string.msg_no_speech_try_record)
                    }
                }
                return
            }
            // The pipeline leaves Recording even when the request is queued.
            guideRepository.onRecordingCancelled()
            if (pendingImage != null) {
                _pendingImagePath.value = null
                queueOfflineRequest(
                    request = PendingOfflineGuideRequest.ImageAndAudio(
                        trip.id,
                        stop?.id,
                        pendingImage,
                        audio,
                        afterSilenceStop,
                        requireWakePhrase,
                    ),
                    userLabel = context.getString(R.string.msg_voice_note_about_photo),
                    imagePath = pendingImage.absolutePath,
                    userAudioPath = audio.absolutePath,
                )
            } else {
                queueOfflineRequest(
                    PendingOfflineGuideRequest.Audio(
                        trip.id,
                        stop?.id,
                        audio,
                        afterSilenceStop,
                        requireWakePhrase,
                    ),
                    context.getString(R.string.msg_voice_message),
                    userAudioPath = audio.absolutePath,
                )
            }
            return
        }

        // A waiting photo is consumed by this capture.
        if (pendingImage != null) {
            _pendingImagePath.value = null
            val isGuest = !trip.membershipRole.equals("owner", ignoreCase = true)
            // Guests do not run the guide pipeline: speech is transcribed here and posted to the
            // trip chat with the photo.
            if (isGuest) {
                guideRepository.onRecordingCancelled()
                val serverId = trip.serverTripId
                if (serverId == null) {
                    showMessage(context.getString(R.string.msg_tour_not_synced))
                    return
                }
                showUnderstandingPlaceholder(audio.absolutePath, pendingImage.absolutePath)
                viewModelScope.launch {
                    try {
                        val speech = speechPresenceAnalyzer.analyze(audio)
                        if (!speech.hasLikelySpeech) {
                            voiceClipUploader.uploadAsync(
                                file = audio,
                                metrics = voiceSession.lastCaptureMetrics,
                                presence = speech,
                                channel = "guide",
                                tripId = trip.serverTripId,
                            )
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_no_speech_try_record))
                            return@launch
                        }
                        var sttPath = "openai_cloud"
                        // The coordinator decides: Abort uploads the clip and either restarts
                        // listening for a wake-phrase capture or shows its message; UseCloud
                        // transcribes through the API, may strip the wake phrase, and uploads with
                        // both transcripts.
                        val text = when (val resolved = shortSttCoordinator.resolve(
                            audioFile = audio,
                            presence = speech,
                            captureRoute = voiceSession.lastCaptureMetrics?.routeLog(),
                            requireWakePhrase = requireWakePhrase,
                        )) {
                            is ShortSttCoordinator.ResolveResult.Abort -> {
                                voiceClipUploader.uploadAsync(
                                    file = audio,
                                    metrics = voiceSession.lastCaptureMetrics,
                                    presence = speech,
                                    channel = "guide",
                                    tripId = trip.serverTripId,
                                )
                                clearUnderstandingPlaceholder()
                                if (requireWakePhrase) {
                                    maybeStartHandsFreeRecording()
                                } else {
                                    showMessage(resolved.message)
                                }
                                return@launch
                            }
                            is ShortSttCoordinator.ResolveResult.UseCloud -> {
                                val sherpaBeforeCloud = resolved.sherpaText
                                guideApi.transcribe(
                                    audioFile = audio,
                                    placeNamePrompt = "",
                                    sherpaText = resolved.sherpaText,
                                ).trim().let { transcript ->
                                    if (resolved.stripWake) {
                                        // If only the wake phrase was said, nothing is sent.
                                        HandsFreeWakePhrase.stripIfPresent(transcript).ifBlank {
                                            clearUnderstandingPlaceholder()
                                            if (requireWakePhrase) {
                                                maybeStartHandsFreeRecording()
                                            }
                                            return@launch
                                        }
                                    } else {
                                        transcript
                                    }
                                }.also {
                                    voiceClipUploader.uploadAsync(
                                        file = audio,
                                        metrics = voiceSession.lastCaptureMetrics,
                                        presence = speech,
                                        channel = "guide",
                                        tripId = trip.serverTripId,
                                        transcript = it,
                                        sherpaTranscript = sherpaBeforeCloud,
                                        sttPath = sttPath,
                                    )
                                }
                            }
                        }
                        if (text.isBlank()) {
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_could_not_understand_type))
                            return@launch
                        }
                        fillUnderstandingPlaceholder(text)
                        // The bubble moves to the photo-upload stage before the post.
                        patchEphemeralDelivery(
                            UNDERSTANDING_PLACEHOLDER_ID,
                            TurnUserDeliveryStatus.afterSpeechToText(true),
                        )
                        tripMessageSync.postUserMessage(trip.id, text, pendingImage, null)
                        log.ui("guest_chat_voice_image", "tripId=$serverId len=${text.length}")
                        showMessage(context.getString(R.string.msg_sent_to_host))
                        clearUnderstandingPlaceholder()
                    } catch (e: ApiException) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    } catch (e: Exception) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    }
                }
                return
            }
            // Owners send the photo and audio turn behind a sending placeholder;
            // submitOrEnqueueTurn starts it at once when nothing runs.
            if (isGuideTurnInFlight()) {
                val id = showSendingPlaceholder(
                    imagePath = pendingImage.absolutePath,
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_note_about_photo),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audioFile = audio,
                        imageFile = pendingImage,
                        afterSilenceStop = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            } else {
                val id = showSendingPlaceholder(
                    imagePath = pendingImage.absolutePath,
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_note_about_photo),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audioFile = audio,
                        imageFile = pendingImage,
                        afterSilenceStop = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            }
        } else {
            // Audio-only capture with no photo waiting.
            val isGuest = !trip.membershipRole.equals("owner", ignoreCase = true)
            if (isGuest) {
                // A guest without a server trip id cannot post, so the capture is dropped with a
                // message.
                val serverId = trip.serverTripId
                if (serverId == null) {
                    guideRepository.onRecordingCancelled()
                    showMessage(context.getString(R.string.msg_tour_not_synced))
                    return
                }
                guideRepository.onRecordingCancelled()
                showUnderstandingPlaceholder(audio.absolutePath)
                viewModelScope.launch {
                    try {
                        val speech = speechPresenceAnalyzer.analyze(audio)
                        if (!speech.hasLikelySpeech) {
                            voiceClipUploader.uploadAsync(
                                file = audio,
                                metrics = voiceSession.lastCaptureMetrics,
                                presence = speech,
                                channel = "guide",
                                tripId = trip.serverTripId,
                            )
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_no_speech_try_record))
                            return@launch
                        }
                        var sttPath = "openai_cloud"
                        val text = when (val resolved = shortSttCoordinator.resolve(
                            audioFile = audio,
                            presence = speech,
                            captureRoute = voiceSession.lastCaptureMetrics?.routeLog(),
                            requireWakePhrase = requireWakePhrase,
                        )) {
                            is ShortSttCoordinator.ResolveResult.Abort -> {
                                voiceClipUploader.uploadAsync(
                                    file = audio,
                                    metrics = voiceSession.lastCaptureMetrics,
                                    presence = speech,
                                    channel = "guide",
                                    tripId = trip.serverTripId,
                                )
                                clearUnderstandingPlaceholder()
                                if (requireWakePhrase) {
                                    maybeStartHandsFreeRecording()
                                } else {
                                    showMessage(resolved.message)
                                }
                                return@launch
                            }
                            is ShortSttCoordinator.ResolveResult.UseCloud -> {
                                val sherpaBeforeCloud = resolved.sherpaText
                                guideApi.transcribe(
                                    audioFile = audio,
                                    placeNamePrompt = "",
                                    sherpaText = resolved.sherpaText,
                                ).trim().let { transcript ->
                                    if (resolved.stripWake) {
                                        HandsFreeWakePhrase.stripIfPresent(transcript).ifBlank {
                                            clearUnderstandingPlaceholder()
                                            if (requireWakePhrase) {
                                                maybeStartHandsFreeRecording()
                                            }
                                            return@launch
                                        }
                                    } else {
                                        transcript
                                    }
                                }.also {
                                    voiceClipUploader.uploadAsync(
                                        file = audio,
                                        metrics = voiceSession.lastCaptureMetrics,
                                        presence = speech,
                                        channel = "guide",
                                        tripId = trip.serverTripId,
                                        transcript = it,
                                        sherpaTranscript = sherpaBeforeCloud,
                                        sttPath = sttPath,
                                    )
                                }
                            }
                        }
                        if (text.isBlank()) {
                            clearUnderstandingPlaceholder()
                            showMessage(context.getString(R.string.msg_could_not_understand_type))
                            return@launch
                        }
                        fillUnderstandingPlaceholder(text)
                        tripMessageSync.postUserMessage(trip.id, text, null, null)
                        log.ui("guest_chat_voice", "tripId=$serverId len=${text.length}")
                        showMessage(context.getString(R.string.msg_sent_to_host))
                        clearUnderstandingPlaceholder()
                    } catch (e: ApiException) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    } catch (e: Exception) {
                        clearUnderstandingPlaceholder()
                        showMessage(e.message ?: context.getString(R.string.msg_could_not_send_voice))
                    }
                }
            } else if (isGuideTurnInFlight()) {
                val id = showSendingPlaceholder(
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_message),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audioFile = audio,
                        afterSilenceStop = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            } else {
                val id = showSendingPlaceholder(
                    audioPath = audio.absolutePath,
                    label = context.getString(R.string.msg_voice_message),
                )
                submitOrEnqueueTurn(
                    GuideTurnQueueItem(
                        ephemeralId = id,
                        tripId = trip.id,
                        stopId = stop?.id,
                        audioFile = audio,
                        afterSilenceStop = afterSilenceStop,
                        requireWakePhrase = requireWakePhrase,
                    ),
                )
            }
        }
        // The overlap flag is cleared once the capture has been routed.
        overlapCapture = false
    }

    /** Headset single-click: pause/resume replies, or toggle mic when tap-to-speak. */
    fun onHeadsetRecordToggle() {
        // The click first controls playback through HeadsetButtonPolicy; only ToggleMic continues,
        // and only in tap-to-speak with a live session and no hands-free capture.
        val playback = guideAudioPlayer.state.value
        val action = HeadsetButtonPolicy.action(playback.audioPath, playback.isPlaying)
        when (action) {
            HeadsetButtonPolicy.Action.PausePlayback -> {
                guideAudioPlayer.pause()
                log.ui("headset_pause", "path=${playback.audioPath}")
                return
            }
            HeadsetButtonPolicy.Action.ResumePlayback -> {
                val path = playback.audioPath ?: return
                guideAudioPlayer.play(path)
                log.ui("headset_resume", "path=$path pos=${playback.positionMs}")
                return
            }
            HeadsetButtonPolicy.Action.ToggleMic -> Unit
        }
        log.ui("headset_toggle", "recording=${voiceSession.isRecording}")
        if (_handsFreeEnabled.value) return
        if (!tapToSpeakEnabled) return
        if (voiceSession.activeMode() == VoiceInputMode.HandsFree) return
        if (!hasMicPermission()) {
            _headsetPermissionNeeded.tryEmit(Unit)
            return
        }
        if (voiceSession.isRecording) onRecordStop() else onRecordStart()
    }

    // While held, drainTurnQueue returns false, so queued turns wait.
    fun holdPlaybackForCamera() {
        cameraHoldingPlayback = true
        guideAudioPlayer.holdForExternalPause()
        log.ui("camera_playback_hold", "path=${guideAudioPlayer.state.value.audioPath}")
    }

    // Queued turns start first; the held engage prompt is sent only if no queued turn began.
    fun resumePlaybackAfterCamera() {
        if (!cameraHoldingPlayback) return
        cameraHoldingPlayback = false
        guideAudioPlayer.resumeHeldPlayback()
        log.ui("camera_playback_resume", "path=${guideAudioPlayer.state.value.audioPath}")
        if (!drainTurnQueue()) flushQueuedEngage()
    }

    // A quote is prefixed as author, colon and quote, then a blank line before the new text; a
    // blank author becomes "Guest". Author "Host", quote "Is it open?" and text "When?" give
    // "Host: Is it open?" then a blank line and "When?".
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
        // Nothing to send without text or quote.
        if (messageText.isBlank()) return
        // The route block goes only into the outgoing text, not into the visible label.
        val routeBlock = queuedRoutePreviewBlock
        val outgoing = if (routeBlock != null) {
            queuedRoutePreviewBlock = null
            "$routeBlock\n\n$messageText"
        } else {
            messageText
        }
        // A running capture is discarded so it does not send a second turn.
        cancelActiveRecording("text_send")
        val trip = _activeTrip.value ?: return
        val target = _stops.value.firstOrNull { it.status == "CURRENT" }
        val pendingFile = _pendingImagePath.value?.let { File(it) }

        // Guests post to the chat; the composer is cleared up front and the typed text restored on
        // failure.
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
            _composerDraft.value = ""
            val quoteMedia = QuoteForward.resolve(quotedImagePath, quotedServerMediaId)
            val toSend = pendingFile ?: quoteMedia.imageFile
            val cleared = pendingFile != null
            if (cleared) _pendingImagePath.value = null
            val photoLabel = context.getString(R.string.msg_photo_label)
            showSendingPlaceholder(
                imagePath = toSend?.absolutePath ?: quotedImagePath?.takeIf { it.isNotBlank() },
                label = if (toSend != null && messageText.isBlank()) photoLabel else messageText,
                guestSelfPost = true,
            )
            viewModelScope.launch {
                try {
                    tripMessageSync.postUserMessage(
                        localTripId = trip.id,
                        text = outgoing,
                        imageFile = toSend,
                        // The quoted media id is forwarded only when no photo is attached.
                        mediaId = if (cleared || toSend != null) null else quoteMedia.mediaId,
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

        // An offline owner queues the text with any waiting photo.
        if (!networkMonitor.isOnline.value) {
            _composerDraft.value = ""
            val queuedFile = pendingFile
            val cleared = pendingFile != null
            if (cleared) _pendingImagePath.value = null
            queueOfflineRequest(
                request = PendingOfflineGuideRequest.Text(
                    tripId = trip.id,
                    stopId = target?.id,
                    text = outgoing,
                    imageFile = queuedFile,
                ),
                userLabel = messageText,
                imagePath = queuedFile?.absolutePath,
            )
            return
        }

        // A busy pipeline does not block here; the turn queue takes it.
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
                stopId = target?.id,
                text = outgoing,
                imageFile = sendFile,
                mediaId = if (cleared) null else quoteMedia.mediaId,
                ephemeralId = showSendingPlaceholder(
                    imagePath = sendFile?.absolutePath ?: quotedImagePath?.takeIf { it.isNotBlank() },
                    label = when {
                        // A photo with no text, or only the photo label, shows the photo label.
                        sendFile != null && (messageText.isBlank() || messageText == photoLabel) ->
                            photoLabel
                        else -> messageText
                    },
                ),
            ),
        )
    }

    // New empty file for the camera to write into.
    fun createImageCaptureFile(): File {
        return ImageStorage.createCaptureFile(context)
    }

    fun onImageCaptured(captureFile: File) {
        viewModelScope.launch {
            handleImageCaptured(captureFile)
        }
    }

    // Import runs on IO; an empty file counts as a failure.
    fun onGalleryImagePicked(uri: Uri) {
        viewModelScope.launch {
            val persistedResult = withContext(Dispatchers.IO) {
                persistPickedImage(this@GuideViewModel, uri)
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
                    // Geotagged before it becomes pending, so a send carries the location.
                    maybeGeotagPendingImage(persisted)
                    _pendingImagePath.value = persisted.absolutePath
                    stageCuePlayer.play(StageCue.PHOTO_SNAP)
                    log.ui("image_gallery_picked", "path=${persisted.absolutePath}")
                }
        }
    }

    // Only with GPS on and a known fix; the write result only decides whether to log.
    internal suspend fun maybeGeotagPendingImage(file: File) {
        if (!appSettings.isGpsEnabled()) return
        val loc = locationTracker.location.value ?: return
        val wrote = withContext(Dispatchers.IO) { writeGeotag(file, loc) }
        if (wrote) {
            log.ui("image_geotagged", "path=${file.name} lat=${loc.latitude} lon=${loc.longitude}")
        }
    }

    // State is cleared at once; the file is removed on IO by the top-level function of the same
    // name.
    fun discardPendingImage() {
        val path = _pendingImagePath.value ?: return
        _pendingImagePath.value = null
        viewModelScope.launch(Dispatchers.IO) { com.lanvotia.anyaudioguide.viewmodel.discardPendingImage(path) }
        log.ui("image_discarded", "path=$path")
    }

    // Guests post the photo to the chat, offline owners queue it, and online owners send it as a
    // guide turn.
    fun sendPendingImageAlone() {
        val path = _pendingImagePath.value
        log.ui("image_send_alone", "path=$path")
        val imagePath = path ?: return
        cancelActiveRecording("send_pending_image")
        val trip = _activeTrip.value ?: return
        val spot = _stops.value.find { it.status == "CURRENT" }
        val imageFile = File(imagePath)
        // Non-owners post the photo to the trip chat instead of starting a guide turn.
        if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
            val serverTripId = trip.serverTripId
            if (serverTripId == null) {
                showMessage(context.getString(R.string.msg_tour_not_synced))
                return
            }
            if (networkMonitor.isOnline.value != true) {
                showMessage(context.getString(R.string.msg_offline_reconnect_photo))
                return
            }
            val photoText = context.getString(R.string.msg_photo_label)
            _pendingImagePath.value = null
            showSendingPlaceholder(label = photoText, imagePath = imagePath)
            viewModelScope.launch {
                try {
                    tripMessageSync.postUserMessage(trip.id, photoText, imageFile, null)
                    log.ui("guest_chat_image", "tripId=$serverTripId")
                    showMessage(context.getString(R.string.msg_sent_to_host))
                } catch (e: ApiException) {
                    clearSendingPlaceholder()
                    showMessage(e.message ?: context.getString(R.string.msg_could_not_send_photo))
                } catch (e: Exception) {
                    clearSendingPlaceholder()
                    showMessage(e.message ?: context.getString(R.string.msg_could_not_send_photo))
                }
            }
            return
        }
        if (networkMonitor.isOnline.value != true) {
            _pendingImagePath.value = null
            queueOfflineRequest(
                request = PendingOfflineGuideRequest.Image(
                    tripId = trip.id,
                    stopId = spot?.id,
                    imageFile = imageFile,
                ),
                userLabel = context.getString(R.string.msg_photo_label),
                imagePath = imagePath,
            )
            return
        }
        if (!canStartGuideRequest(requireTrip = true, interruptPlayback = false)) return
        _pendingImagePath.value = null
        val photoText = context.getString(R.string.msg_photo_label)
        val placeholderId = showSendingPlaceholder(label = photoText, imagePath = imagePath)
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                ephemeralId = placeholderId,
                tripId = trip.id,
                stopId = spot?.id,
                imageFile = imageFile,
            ),
        )
    }

    // Uses the tap-to-speak config even when hands-free is on; any running capture is discarded
    // first.
    fun onRecordAboutPendingImage(): Boolean {
        val online = networkMonitor.isOnline.value == true
        val hasPending = _pendingImagePath.value != null
        log.ui("record_about_pending_image", "online=$online pendingImage=$hasPending")
        if (_pendingImagePath.value == null) return false
        if (!tapToSpeakEnabled) return false
        if (!hasMicPermission()) {
            _headsetPermissionNeeded.tryEmit(Unit)
            _message.value = context.getString(R.string.guide_mic_required_record)
            return false
        }
        cancelActiveRecording("record_about_pending_image")
        if (!canStartGuideRequest()) return false
        voiceSession.claim("guide", VoiceSessionConfig.ActiveTripTapToSpeak)
        val started = runCatching { voiceSession.start("guide") }
        if (started.isFailure) {
            guideRepository.onRecordingCancelled()
            _message.value = context.getString(R.string.msg_could_not_start_mic)
            return false
        }
        guideRepository.onRecordingStarted()
        return true
    }

    // Permission check only; no request is made.
    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * @param interruptPlayback when true, stops speaker playback if the pipeline is currently playing.
     */
    private fun canStartGuideRequest(
        requireTrip: Boolean = true,
        interruptPlayback: Boolean = true,
    ): Boolean {
        // Blocks when signed out, when a trip is required and none is open, or when the pipeline
        // is Recording outside an overlap capture. An in-flight turn does not block and is only
        // logged.
        if (!guideApi.isSignedIn) {
            _message.value = context.getString(R.string.msg_sign_in_continue)
            log.ui("request_blocked", "not_signed_in")
            return false
        }
        if (requireTrip && _activeTrip.value == null) {
            _message.value = context.getString(R.string.msg_load_trip_first)
            log.ui("request_blocked", "no_trip")
            return false
        }
        val state = guideRepository.pipelineState.value
        if (state is GuidePipelineState.Recording && !overlapCapture) {
            log.ui("request_blocked", "pipeline_busy state=Recording")
            return false
        }
        if (HandsFreeWaitingPolicy.isTurnInFlight(state)) {
            log.ui("request_enqueue", "was=${state::class.simpleName}")
        }
        // With interruptPlayback, a Playing pipeline's audio stops.
        if (interruptPlayback && state is GuidePipelineState.Playing) stopPlayback()
        return true
    }

    // Repeats the pipeline's last failed step.
    fun retry() {
        log.ui("retry_requested", "")
        guideRepository.retryLastFailedStep()
    }

    fun dismissGuideError() {
        log.ui("guide_error_dismissed", "")
        guideRepository.dismissError()
    }

    /** Apply server plan after leg removal (stop-safety). */
    fun confirmPendingStopChange() {
        // Ignored while another confirm or cancel runs or nothing is pending. An exception counts
        // as false, so the pending change stays for another try.
        if (stopConfirmBusy) return
        val pending = tripRepository.pendingStopConfirm.value ?: return
        stopConfirmBusy = true
        viewModelScope.launch {
            try {
                val result = runCatching {
                    tripSync.pullPlanFromServer(pending.tripId, true)
                }.getOrNull() ?: false
                if (!result) {
                    _message.value = context.getString(R.string.stop_safety_apply_failed)
                    log.warn(AppLogger.Area.NETWORK, "stop_safety_apply_fail", "tripId=${pending.tripId}")
                    return@launch
                }
                tripRepository.discardPendingStopChange()
                log.ui("stop_safety_applied", "tripId=${pending.tripId}")
            } finally {
                stopConfirmBusy = false
            }
        }
    }

    /** Keep the current plan: sync it and drop the pending stop change. */
    fun cancelPendingStopChange() {
        // On failure the pending change stays and a message is shown.
        if (stopConfirmBusy) return
        val pending = tripRepository.pendingStopConfirm.value ?: return
        stopConfirmBusy = true
        viewModelScope.launch {
            try {
                runCatching { tripSync.syncPayload(pending.tripId) }.fold(
                    onSuccess = {
                        tripRepository.discardPendingStopChange()
                        log.ui(
                            "stop_safety_kept",
                            "tripId=${pending.tripId} removed=${pending.removedNames.size}",
                        )
                    },
                    onFailure = { t ->
                        _message.value = context.getString(R.string.stop_safety_restore_failed)
                        log.warn(AppLogger.Area.NETWORK, "stop_safety_restore_fail", t.message ?: "error")
                    },
                )
            } finally {
                stopConfirmBusy = false
            }
        }
    }

    /** Remove one queued turn before network send (and clear its chat placeholder). */
    fun cancelQueuedMessage(ephemeralId: Long) {
        // Ignored when the id is not queued.
        if (!turnQueue.remove(ephemeralId)) return
        clearSendingPlaceholder(ephemeralId)
        if (activeTurnEphemeralId == ephemeralId) {
            activeTurnEphemeralId = null
        }
        publishQueueStrip()
        log.ui("guide_turn_cancel_queued", "id=$ephemeralId remaining=${turnQueue.size()}")
    }

    /** Cancel a stuck in-flight turn, or else drop the oldest queued message. */
    fun skipQueuedHead() {
        // A turn the policy calls stuck wins over the queue: the pipeline is cancelled and nothing
        // is dequeued.
        if (GuideQueueStripPolicy.inFlightStuck(inFlightElapsedMs())) {
            val inFlightId = activeTurnEphemeralId
            guideRepository.cancelPipeline()
            if (inFlightId != null) clearSendingPlaceholder(inFlightId)
            if (activeTurnEphemeralId == inFlightId) activeTurnEphemeralId = null
            log.ui("guide_turn_skip_inflight", "id=$inFlightId")
            return
        }
        val head = turnQueue.dequeue() ?: return
        clearSendingPlaceholder(head.ephemeralId)
        publishQueueStrip()
        log.ui("guide_turn_skip_head", "id=${head.ephemeralId} remaining=${turnQueue.size()}")
    }

    /** Clear the waiting queue and its send placeholders; with nothing waiting, skip a stuck in-flight turn. */
    fun clearTurnQueue() {
        // A snapshot is taken first so each waiting item's bubble can be removed after the queue
        // is emptied.
        val waiting = turnQueue.snapshot()
        turnQueue.clear()
        for (item in waiting) {
            clearSendingPlaceholder(item.ephemeralId)
        }
        if (waiting.isEmpty() && GuideQueueStripPolicy.inFlightStuck(inFlightElapsedMs())) {
            skipQueuedHead()
            return
        }
        publishQueueStrip()
        log.ui("guide_turn_queue_cleared", "n=${waiting.size}")
    }

    /** Cancel the guide turn in progress (the chat log's stop while the guide is busy). */
    fun cancelGuide() {
        // Cancels the running turn and removes its bubble; queued turns stay.
        val inFlightId = activeTurnEphemeralId
        guideRepository.cancelPipeline()
        if (inFlightId != null) clearSendingPlaceholder(inFlightId)
        if (activeTurnEphemeralId == inFlightId) activeTurnEphemeralId = null
        log.ui("guide_turn_cancel", "id=$inFlightId")
    }

    /** Re-send last user prompt after a guide service error. */
    fun resendAfterServiceError() {
        // Only acts when the last chat item's text is a service-trouble message.
        val history = chatMessages.value
        val lastError = history.lastOrNull() ?: return
        if (!GuideServiceUnavailable.isServiceTrouble(context, lastError.text)) return
        log.ui("chat_resend", "turnId=${lastError.id}")
        if (voiceSession.isRecording && voiceSession.activeMode() == VoiceInputMode.HandsFree) {
            cancelActiveRecording("chat_resend")
        }
        guideAudioPlayer.stop()
        clearCannedIntroBusy()
        // Drop the error turn and send the last own user prompt again.
        viewModelScope.launch {
            ResendAfterServiceErrorAction(history, this@GuideViewModel, lastError)()
        }
    }

    /** Stop guide audio and hold auto-play while the planner is open. */
    fun holdGuideAudioForPlanner() {
        // Ignored while already held. A ready clip that has not started is remembered as waiting;
        // the current clip, if any, is stopped and remembered.
        if (guideAutoPlayHeld) return
        log.ui("guide_auto_play_held", "reason=planner")
        guideAutoPlayHeld = true
        val playback = guideAudioPlayer.state.value
        val playing = guideRepository.pipelineState.value as? GuidePipelineState.Playing
        guideWaitingAtHoldPath =
            playing?.audioPath?.takeIf { path ->
                path != playback.audioPath && path != lastAutoPlayedPath
            }
        if (playback.isPlaying || playback.audioPath != null) {
            guideHoldStoppedPath = playback.audioPath
            stopPlayback()
        }
    }

    // The stopped clip is completed rather than resumed; a clip that was waiting at hold time is
    // then offered to maybeAutoPlayGuide.
    fun releaseGuideAutoPlayHold() {
        if (!guideAutoPlayHeld) return
        guideAutoPlayHeld = false
        val playing = guideRepository.pipelineState.value as? GuidePipelineState.Playing
        if (playing != null && playing.audioPath == guideHoldStoppedPath) {
            lastAutoPlayedPath = playing.audioPath
            guideRepository.onPlaybackComplete()
        }
        guideHoldStoppedPath = null
        log.ui("guide_auto_play_held", "reason=released waiting=${guideWaitingAtHoldPath != null}")
        guideWaitingAtHoldPath = null
        maybeAutoPlayGuide(guideRepository.pipelineState.value, chatMessages.value)
    }

    // Clears the canned busy flag before stopping, so hands-free does not wait on it.
    fun stopPlayback() {
        log.ui("stop_playback", "")
        clearCannedIntroBusy()
        guideAudioPlayer.stop()
    }

    // Also clears the history retry flag.
    fun clearMessage() {
        _message.value = null
        _chatHistoryRetryPending.value = false
    }

    fun showMessage(text: String) {
        _message.value = text
    }

    fun dismissFreeTourCapDialog() {
        _showFreeTourCapDialog.value = false
    }

    fun hideStopAdvanceBarThisSession() {
        _stopBarHiddenThisSession.value = true
        showMessage(context.getString(R.string.msg_stops_bar_hidden_session))
    }

    // Page size 30 with window 30 grows it to 60; if the trip has only 25 local turns, at most the
    // previous window, older ones are pulled from the server before the oldest visible server id.
    fun loadOlderChatMessages() {
        if (loadingOlderChat) return
        val tid = _activeTrip.value?.id ?: return
        loadingOlderChat = true
        viewModelScope.launch {
            try {
                val pageSize = appSettings.getChatInitialMessageLimit()
                val previousWindow = _chatWindowLimit.value
                _chatWindowLimit.value = previousWindow + pageSize
                val windowAfter = previousWindow + pageSize
                val visible = tripRepository.getRecentTurns(tid, windowAfter)
                val oldestRemoteId = visible.mapNotNull { it.serverMessageId }.minOrNull()
                // Counts local turns, up to 10000.
                val localCount = tripRepository.getRecentTurns(tid, 10000).size
                // Every local turn is already shown, so older ones have to come from the server.
                if (oldestRemoteId != null && localCount <= previousWindow) {
                    tripMessageSync.pullBefore(
                        localTripId = tid,
                        beforeServerMessageId = oldestRemoteId,
                        limit = pageSize,
                    )
                }
            } finally {
                loadingOlderChat = false
            }
        }
    }

    fun setGuideStyle(style: GuideStylePrefs) {
        viewModelScope.launch { appSettings.setGuideStyle(style) }
    }

    // Ignored while the host locks playback controls.
    fun setPlaybackSpeed(speed: Float) {
        if (tourPlaybackSync.hostControlsLocked.value) return
        viewModelScope.launch { appSettings.setPlaybackSpeed(speed) }
    }

    // Stores the setting, then tracks only with a trip open and a session active.
    fun setGpsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appSettings.setGpsEnabled(enabled)
            syncLocationTracking(enabled && _activeTrip.value != null && _tourChatSessionActive.value)
        }
    }

    fun setGuideVolume(volume: Float) {
        viewModelScope.launch { appSettings.setGuideVolume(volume) }
    }

    fun setCueVolume(volume: Float) {
        viewModelScope.launch { appSettings.setCueVolume(volume) }
    }

    fun setHandsFreeEnabled(enabled: Boolean) {
        // Enabling without mic permission asks for it and stops.
        if (enabled && !hasMicPermission()) {
            _headsetPermissionNeeded.tryEmit(Unit)
            _message.value = context.getString(R.string.guide_mic_required_hands_free)
            log.ui("hands_free_blocked", "no_mic_permission")
            return
        }
        _handsFreeEnabled.value = enabled
        if (enabled) {
            deferHandsFreeUntilReplyTripId = null
            // An in-flight turn forces live capture, so listening can overlap it.
            if (isGuideTurnInFlight()) {
                _handsFreeForceLive.value = true
            }
            _handsFreeMicUnavailable.value = false
            handsFreeMediaCoordinator.onHandsFreeEnabled("hands_free_guide")
            if (_tourChatSessionActive.value) {
                claimMicForCurrentMode()
                maybeStartHandsFreeRecording()
            }
        } else {
            _handsFreeForceLive.value = false
            handsFreeMediaCoordinator.onHandsFreeDisabled("hands_free_guide")
            cancelActiveRecording("hands_free_disabled")
            // Both mic keep-alives are released; the session mic is then claimed again in
            // tap-to-speak mode.
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
            if (_tourChatSessionActive.value) {
                claimMicForCurrentMode()
            }
        }
        log.ui("hands_free_enabled", "enabled=$enabled")
    }

    // Switches hands-free off, flags the mic as unavailable and tells the user.
    internal fun stopHandsFreeMicUnavailable() {
        _handsFreeMicUnavailable.value = true
        setHandsFreeEnabled(false)
        showMessage(context.getString(R.string.msg_hands_free_stopped_mic))
    }

    // Next mode from guideSoundCycle, stored and applied with audio stopped.
    fun cycleGuideSoundMode() {
        applySoundMode(guideSoundCycle.step(_guideSoundMode.value), persist = true, stopTts = true)
    }

    // Muted maps to Cues, unmuted to Full.
    fun setAudioMuted(muted: Boolean) {
        applySoundMode(
            if (muted) GuideSoundMode.Cues else GuideSoundMode.Full,
            persist = true,
            stopTts = true,
        )
    }

    // Any mode but Full mutes. With stopTts, audio stops and a Playing pipeline is completed, so
    // it does not wait on a clip that will not play.
    internal fun applySoundMode(
        mode: GuideSoundMode,
        persist: Boolean,
        stopTts: Boolean,
    ) {
        _guideSoundMode.value = mode
        val mute = mode != GuideSoundMode.Full
        _audioMuted.value = mute
        if (stopTts && mute) {
            guideAudioPlayer.stop()
            clearCannedIntroBusy()
            if (guideRepository.pipelineState.value is GuidePipelineState.Playing) {
                guideRepository.onPlaybackComplete()
            }
        }
        if (persist) {
            viewModelScope.launch {
                appSettings.setGuideSoundMode(mode)
            }
        }
        log.ui("tour_chat_sound_mode", "mode=${mode.persistValue}")
    }

    /** Audio is still synthesized while muted when hosting a shared trip or sharing location. */
    internal fun applyGuideSynthPolicy(
        muted: Boolean,
        trip: TripEntity?,
        sharing: Boolean,
    ) {
        val activeTrip = trip
        // A muted guest who is not sharing gets no synthesis; a muted owner of a shared trip keeps
        // it on.
        val shouldSynthesize = !muted ||
            (activeTrip?.isShared == true && activeTrip.membershipRole.equals("owner", ignoreCase = true)) ||
            sharing
        guideRepository.audioMuted = muted
        guideRepository.synthesizeAudio = shouldSynthesize
    }

    // Only with a session active: refreshes the notification, claims the mic and starts hands-free
    // if enabled.
    fun onMicPermissionGranted() {
        if (!_tourChatSessionActive.value) return
        val trip = _activeTrip.value
        refreshGuideSessionNotification(
            GuideSessionNotifState(
                handsFree = _handsFreeEnabled.value,
                tripId = trip?.id,
                sessionActive = true,
                recording = voiceSession.isRecording,
                gpsOn = gpsEnabled.value,
                sharing = tourLocationShare.sharingEnabled.value,
            ),
        )
        claimMicForCurrentMode()
        if (_handsFreeEnabled.value) {
            maybeStartHandsFreeRecording()
        }
        log.ui("mic_permission_granted_resync", "handsFree=${_handsFreeEnabled.value}")
    }

    fun isTourChatSessionActive(): Boolean = _tourChatSessionActive.value

    // The same value only syncs tapToSpeakEnabled. Turning off tears down mic, keep-alives,
    // notification, GPS and the realtime subscription; turning on ends an interview session,
    // allows GPS, fixes a stale shown trip, stores the resume id, applies the guest default and
    // claims the mic.
    fun setTourChatSessionActive(active: Boolean) {
        if (_tourChatSessionActive.value == active) {
            tapToSpeakEnabled = active
            return
        }
        _tourChatSessionActive.value = active
        tapToSpeakEnabled = active
        log.ui("tour_chat_session", "active=$active")
        if (!active) {
            deferHandsFreeUntilReplyTripId = null
            _handsFreeMicUnavailable.value = false
            val repoRecording = guideRepository.pipelineState.value is GuidePipelineState.Recording
            val micTeardown = tourSessionMicTeardown(
                heldByGuide = voiceSession.isHeldBy("guide"),
                recorderRunning = voiceSession.isRecording,
                guidePipelineRecording = repoRecording,
            )
            // tourSessionMicTeardown decides from mic ownership, recorder and pipeline state
            // whether to discard the mic and cancel the pipeline.
            if (micTeardown.discardGuideMic) {
                voiceSession.discard("guide")
            }
            if (micTeardown.cancelGuidePipeline) {
                guideRepository.onRecordingCancelled()
            }
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
            handsFreeKeepAlive.release("guide_location")
            guideNotifier.cancelGuideSessionNotification()
            voiceSession.release("guide")
            tourLocationShare.setSessionAllowsGps(false)
            syncLocationTracking(false)
            val companionTrip = _activeTrip.value
            companionTrip?.serverTripId?.let { serverId ->
                tripRealtime.unsubscribe(serverId)
            }
        } else {
            interviewForegroundSession.requestEnd()
            handsFreeKeepAlive.release("create_tour")
            tourLocationShare.setSessionAllowsGps(true)
            val opening = openingTripId()
            val tripAtOpen = _activeTrip.value
            val invalidStagedTripId = ActiveTourSelection.isStaleDuringOpen(
                openingId = opening,
                tripId = tripAtOpen?.id,
            )
            viewModelScope.launch {
                // Replace a stale shown trip with the one being opened.
                if (invalidStagedTripId && opening != null) {
                    tripRepository.getTrip(opening)?.let { _activeTrip.value = it }
                }
            }
            ActiveTourSelection.resumeTripId(
                openingId = opening,
                shownId = tripAtOpen?.id,
            )?.let { tripId ->
                viewModelScope.launch { appSettings.setResumeGuideTripId(tripId) }
            }
            if (!invalidStagedTripId) {
                applyGuestHandsFreeDefault(tripAtOpen)
            }
            claimMicForCurrentMode()
            if (_handsFreeEnabled.value) {
                maybeStartHandsFreeRecording()
            }
            viewModelScope.launch {
                runCatching { tourReminderScheduler.maybeCatchUp() }
            }
        }
    }

    /** Forgets the trip stored for resuming the guide chat. */
    fun clearGuideChatResume() {
        // Clears the stored resume trip.
        viewModelScope.launch { appSettings.setResumeGuideTripId(null) }
    }

    /**
     * Returns the stored resume trip only on the first call; a trip that is gone or still
     * incomplete clears the stored id instead.
     */
    suspend fun consumeColdStartResumeTripId(): Long? {
        // A stored trip that is gone, incomplete or an unanswered draft clears the setting and
        // returns null.
        if (coldStartResumeConsumed) return null
        coldStartResumeConsumed = true
        val tripId = appSettings.getResumeGuideTripId() ?: return null
        val trip = tripRepository.getTrip(tripId) ?: run {
            appSettings.setResumeGuideTripId(null)
            return null
        }
        if (trip.interviewIncomplete || trip.isUnansweredDraft) {
            appSettings.setResumeGuideTripId(null)
            return null
        }
        return tripId
    }

    // Takes the pending notification action, if any.
    fun consumeNotificationAction(): GuideNotificationActions.Request? =
        guideNotificationActions.consume()

    // Only with a session active; hands-free just ensures listening, tap-to-speak starts a
    // capture.
    fun handleShadeRecord() {
        if (!_tourChatSessionActive.value) return
        if (_handsFreeEnabled.value) {
            maybeStartHandsFreeRecording()
            log.ui("shade_record", "hands_free_ensure")
            return
        }
        val started = onRecordStart()
        if (started) {
            log.ui("shade_record", "tap_to_speak_started")
        } else {
            log.ui("shade_record", "tap_to_speak_skipped")
        }
    }

    fun handleNotificationRecordRequest() = handleShadeRecord()

    // Without a session or trip, all three keep-alives and the notification are dropped. Otherwise
    // at most one mic keep-alive is held, "guide_location" is independent, and the plain
    // notification shows only when neither applies. Text priority: recording, hands-free, mic
    // unavailable, then ready with the trip title.
    internal fun refreshGuideSessionNotification(state: GuideSessionNotifState) {
        if (!state.sessionActive || state.tripId == null) {
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
            handsFreeKeepAlive.release("guide_location")
            guideNotifier.cancelGuideSessionNotification()
            return
        }

        // Following needs location permission plus GPS on or sharing.
        val gpsFollowing = locationTracker.hasPermission() && (state.gpsOn || state.sharing)

        val text = when {
            state.recording -> context.getString(R.string.notify_guide_recording)
            state.handsFree -> context.getString(R.string.notify_hands_free_guide)
            state.micUnavailable -> context.getString(R.string.msg_hands_free_stopped_mic)
            else -> {
                val title = _activeTrip.value?.title?.trim().orEmpty().ifBlank {
                    context.getString(R.string.settings_current_tour_fallback)
                }
                if (gpsFollowing) {
                    context.getString(R.string.notify_guide_ready_following, title)
                } else {
                    context.getString(R.string.notify_guide_ready, title)
                }
            }
        }

        // Tap-to-speak needs the mic service only while a tap capture records.
        val tapToSpeakActive =
            !state.handsFree && state.recording &&
                voiceSession.activeMode() == VoiceInputMode.TapToSpeak
        val needsMicForegroundService =
            hasMicPermission() && ((state.handsFree && state.sessionActive) || tapToSpeakActive)

        if (needsMicForegroundService) {
            if (state.handsFree) {
                handsFreeKeepAlive.release("guide_tap_record")
                handsFreeKeepAlive.acquire(
                    "guide",
                    text,
                    state.tripId,
                    true,
                    true,
                    state.recording,
                    true,
                    location = false,
                    gpsFollowing = gpsFollowing,
                )
            } else {
                handsFreeKeepAlive.release("guide")
                handsFreeKeepAlive.acquire(
                    "guide_tap_record",
                    text,
                    state.tripId,
                    true,
                    false,
                    recording = true,
                    microphone = true,
                    location = false,
                    gpsFollowing = gpsFollowing,
                )
            }
        } else {
            handsFreeKeepAlive.release("guide")
            handsFreeKeepAlive.release("guide_tap_record")
        }

        // GPS location foreground service keeps shared/following location alive
        if (gpsFollowing) {
            handsFreeKeepAlive.acquire(
                "guide_location",
                text,
                state.tripId,
                true,
                state.handsFree,
                state.recording,
                microphone = false,
                location = true,
                gpsFollowing = true,
            )
        } else {
            handsFreeKeepAlive.release("guide_location")
        }

        // Plain notification as fallback (neither mic nor location foreground service active).
        if (!needsMicForegroundService && !gpsFollowing) {
            guideNotifier.showGuideSessionNotification(
                status = text,
                tripId = state.tripId,
                handsFree = state.handsFree,
                recording = state.recording,
            )
        }
    }

    fun setTapToSpeakEnabled(enabled: Boolean) {
        setTourChatSessionActive(enabled)
    }

    fun logPermissionResult(results: Map<String, Boolean>) {
        val summary = results.entries.joinToString { (k, v) -> "$k=$v" }
        log.permission("permission_result", summary)
    }

    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // Name of the stop with status exactly "CURRENT".
    fun currentStopName(): String? = _stops.value.firstOrNull { it.status == "CURRENT" }?.name

    fun nextStopInfo(): String? = TourMapItineraryProgress.nextStop(_stops.value)?.name

    fun hasNextStop(): Boolean = TourMapItineraryProgress.nextStop(_stops.value) != null

    // Stops are reloaded after the local advance and again after the best-effort server call; the
    // latch is cleared so the new next stop can alert.
    fun advanceToNextStop() {
        val trip = _activeTrip.value ?: return
        viewModelScope.launch {
            val nextName = tripRepository.advanceCurrentStop(trip.id)
            _stops.value = tripRepository.getStopPlaces(trip.id)
            cachedAddresses = tripRepository.getAddresses(trip.id)
            gpsAlertLatch.clear()
            runCatching { tripSync.advanceStopOnServer(trip.id) }
            _stops.value = tripRepository.getStopPlaces(trip.id)
            publishDashboardCurrentStopFromStops()
            if (nextName != null) {
                _message.value = context.getString(R.string.msg_now_at_stop, nextName)
                log.ui("stop_advanced", "tripId=${trip.id} current=$nextName")
            } else {
                _message.value = context.getString(R.string.msg_no_more_stops)
                log.ui("stop_advanced", "tripId=${trip.id} end")
            }
        }
    }

    // A null fix leaves the baseline unknown, so the next tick sets it.
    private fun resetAlertTravelGate() {
        alertTravelUnlocked = false
        // Current position is the reference — next movement measures travel from here
        val current = locationTracker.location.value
        alertGpsBaselineLat = current?.latitude
        alertGpsBaselineLon = current?.longitude
    }

    // No alerts while a trip opens or until the traveler has moved ALERT_GPS_MIN_TRAVEL_M from the
    // baseline; the first tick without a baseline only sets it. A fix 320 m away returns, one 510
    // m away unlocks.
    private fun maybeAlertApproachingStop(
        latitude: Double,
        longitude: Double,
        stops: List<PlaceEntity>,
        stopLeadMinutes: Int,
        poiLeadMinutes: Int,
        stopAlertsOn: Boolean,
        poiAlertsOn: Boolean,
    ) {
        if (_tripOpenProgress.value.active) return

        if (!alertTravelUnlocked) {
            val baseLat = alertGpsBaselineLat
            val baseLng = alertGpsBaselineLon
            if (baseLat == null || baseLng == null) {
                alertGpsBaselineLat = latitude
                alertGpsBaselineLon = longitude
                return
            }
            val traveled = Geo.distanceMeters(baseLat, baseLng, latitude, longitude)
            if (traveled < ALERT_GPS_MIN_TRAVEL_M) return
            alertTravelUnlocked = true
            log.ui("gps_alert_travel_unlocked", "movedM=${traveled.toInt()}")
        }

        val next = TourMapItineraryProgress.nextStop(stops)
        val nextLat = next?.let { it.pinLat(cachedAddresses) }
        val nextLng = next?.let { it.pinLng(cachedAddresses) }
        val transport = _activeTrip.value?.transportNotes
        val transportMode = _activeTrip.value?.transportMode

        // Stop alerts need a next stop with a resolved pin; the radius depends on lead minutes,
        // transport and the leg's travel time and distance.
        if (stopAlertsOn && next != null && nextLat != null && nextLng != null) {
            val stopRadius = ApproachThreshold.radiusMeters(
                stopLeadMinutes,
                transport,
                next.travelDurationS,
                next.travelDistanceM,
                transportMode,
            )
            fireApproachIfNear(next, latitude, longitude, nextLat, nextLng, stopRadius)
        }

        if (poiAlertsOn) {
            val poiR = ApproachThreshold.radiusMeters(
                leadMinutes = poiLeadMinutes,
                transport = transport,
                transportMode = transportMode,
            )
            maybeAlertNearPoi(latitude, longitude, poiR)
        }
    }

    // The address's coordinates and maps id feed the key, so places sharing an address share a
    // latch entry.
    private fun gpsAlertKey(place: PlaceEntity): String {
        val address = cachedAddresses.forPlace(place)
        // The address's server id takes precedence over the place's own addressId.
        val serverId = address?.serverAddressId ?: place.addressId
        return GpsAlertLatch.key(
            addressId = serverId,
            mapsPlaceId = address?.mapsPlaceId,
            lat = address?.latitude,
            lng = address?.longitude,
        )
    }

    // POIs with no pin or a blank name are skipped; every POI is fed to the latch nearest first,
    // but at most one fires per tick.
    private fun maybeAlertNearPoi(latitude: Double, longitude: Double, radiusMeters: Double) {
        val now = System.currentTimeMillis()
        val withDistance = cachedPois.mapNotNull { poi ->
            val lat = poi.pinLat(cachedAddresses) ?: return@mapNotNull null
            val lng = poi.pinLng(cachedAddresses) ?: return@mapNotNull null
            if (poi.name.isBlank()) return@mapNotNull null
            Triple(poi, Geo.distanceMeters(latitude, longitude, lat, lng), gpsAlertKey(poi))
        }.sortedBy { it.second }

        var spoke = false
        for ((poi, distance, alertKey) in withDistance) {
            val decision = gpsAlertLatch.onFix(alertKey, distance, radiusMeters, now)
            if (decision == GpsAlertLatch.Decision.Suppress) {
                log.ui("gps_alert_suppressed_same_address", "key=$alertKey name=${poi.name}")
            }
            if (!spoke && decision == GpsAlertLatch.Decision.Fire) {
                spoke = true
                val meters = distance.toInt()
                val travelSeconds = estimateTravelSeconds(meters)
                val distancePhrase = EngageDistanceFormat.formatPreferMinutes(
                    meters = meters,
                    durationSeconds = travelSeconds,
                )
                _message.value = context.getString(R.string.msg_near_place, poi.name, meters)
                fireGpsEngage(
                    kind = "poi",
                    name = poi.name,
                    distanceLabel = distancePhrase,
                    distanceM = meters,
                    triggerRadiusM = radiusMeters,
                    latchDecision = decision.name,
                    placeId = poi.id.takeIf { it > 0 },
                )
                log.ui(
                    "poi_alert",
                    "id=${poi.id} name=${poi.name} distanceM=$meters radiusM=${radiusMeters.toInt()} latch=$decision",
                )
            }
        }
    }

    // True while a quick start waits for its first reply on the active trip, unless forced live.
    internal fun openingReplyBlocksHandsFree(): Boolean =
        QuickStartHandsFreeHold.blocks(
            deferHandsFreeUntilReplyTripId,
            _activeTrip.value?.id,
            forceLive = _handsFreeForceLive.value
        )

    // Releases the hold once any assistant row with text exists for the awaited trip, then starts
    // hands-free if enabled.
    internal fun releaseHandsFreeAfterOpeningReply(messages: List<ChatMessageItem>) {
        val waitingFor = deferHandsFreeUntilReplyTripId ?: return
        val trip = _activeTrip.value
        if (trip == null || trip.id != waitingFor) return
        val hasReply = messages.any { msg ->
            msg.role.equals("assistant", ignoreCase = true) && msg.text.isNotBlank()
        }
        if (!hasReply) return
        deferHandsFreeUntilReplyTripId = null
        log.ui("hands_free_opening_reply_ready", "tripId=$waitingFor")
        if (_handsFreeEnabled.value && _tourChatSessionActive.value) {
            maybeStartHandsFreeRecording()
        }
    }

    // Returns early without a session, hands-free, trip, permission, or when already recording,
    // blocked, opening, waiting for the opening reply or playing. A turn in flight blocks unless
    // forced live.
    internal fun maybeStartHandsFreeRecording() {
        if (!_tourChatSessionActive.value) return
        if (!_handsFreeEnabled.value) return
        if (_activeTrip.value == null) return
        if (!hasMicPermission()) return
        if (voiceSession.isRecording) return
        if (!canStartGuideRequest(requireTrip = true, interruptPlayback = false)) return
        if (_tripOpenProgress.value.active) {
            log.ui("hands_free_defer_open", "tripOpenProgress=true")
            return
        }
        if (openingReplyBlocksHandsFree()) {
            log.ui("hands_free_defer_opening_reply", "tripId=${_activeTrip.value?.id}")
            return
        }
        if (guideAudioPlayer.state.value.isPlaying || _cannedIntroBusy.value) {
            log.ui("hands_free_defer_playback", "playing=${guideAudioPlayer.state.value.isPlaying}")
            return
        }
        // Overlap: a guide turn is still running; only a forced live session may capture then.
        val pipeline = guideRepository.pipelineState.value
        val overlap = HandsFreeWaitingPolicy.isTurnInFlight(pipeline) || guideRepository.isPipelineJobActive()
        if (overlap && !_handsFreeForceLive.value) return
        if (!handsFreeStartGate.tryEnter()) return
        viewModelScope.launch {
            try {
                // Rechecked inside the coroutine, since a turn may have started before it ran.
                val live = guideRepository.pipelineState.value
                val turnStarted = HandsFreeWaitingPolicy.isTurnInFlight(live) || guideRepository.isPipelineJobActive()
                if ((turnStarted || openingReplyBlocksHandsFree()) && !_handsFreeForceLive.value) {
                    log.ui("hands_free_defer_turn", "state=${live::class.simpleName}")
                    return@launch
                }
                val silenceMs = appSettings.getHandsFreeSilenceMs()
                if (voiceSession.isRecording) return@launch
                voiceSession.claim(
                    ownerId = "guide",
                    config = VoiceSessionConfig.ActiveTripHandsFree.copy(silenceMs = silenceMs)
                )
                val error = runCatching { voiceSession.start("guide") }.exceptionOrNull()
                if (error != null) {
                    // The pipeline is reset only for a non-overlap start, which is the kind that
                    // would have entered Recording.
                    if (!overlap) {
                        guideRepository.onRecordingCancelled()
                    }
                    stopHandsFreeMicUnavailable()
                    log.ui("hands_free_start_failed", error.message ?: "error")
                    return@launch
                }
                overlapCapture = overlap
                if (!overlap) {
                    guideRepository.onRecordingStarted()
                }
            } finally {
                handsFreeStartGate.exit()
            }
        }
    }

    /**
     * GPS approach alert: once the latch lets the fix through, shows the approach message and
     * hands the prompt to [fireGpsEngage].
     */
    private fun fireApproachIfNear(stop: PlaceEntity, userLat: Double, userLon: Double, targetLat: Double, targetLon: Double, triggerRadiusM: Double) {
        // Only a Fire decision alerts; Suppress is logged and any other decision is dropped
        // silently.
        val distance = Geo.distanceMeters(userLat, userLon, targetLat, targetLon)
        val distM = distance.toInt()
        val key = gpsAlertKey(stop)
        val latchDecision = gpsAlertLatch.onFix(
            key = key,
            distanceM = distance,
            radiusM = triggerRadiusM,
            nowMs = System.currentTimeMillis()
        )
        if (latchDecision == GpsAlertLatch.Decision.Suppress) {
            log.ui("gps_alert_suppressed_same_address", "key=$key name=${stop.name}")
            return
        }
        if (latchDecision != GpsAlertLatch.Decision.Fire) {
            return
        }
        val travelSecs = estimateTravelSeconds(distM)
        val distanceLabel = com.lanvotia.anyaudioguide.data.engage.EngageDistanceFormat.formatPreferMinutes(distM, travelSecs)
        _message.value = context.getString(R.string.msg_approaching_place, stop.name, distM)
        fireGpsEngage(
            kind = "approach",
            name = stop.name,
            distanceLabel = distanceLabel,
            distanceM = distM,
            triggerRadiusM = triggerRadiusM,
            latchDecision = latchDecision.name,
            placeId = stop.id.takeIf { it in 1L..999_999_999L }
        )
        log.ui("approach_alert", "id=${stop.id} name=${stop.name} distanceM=$distM radiusM=${triggerRadiusM.toInt()} latch=$latchDecision")
    }

    /** Estimates travel time (seconds) for a given distance based on the trip's transport mode. */
    private fun estimateTravelSeconds(distM: Int): Double? {
        // 800 m walking gives 800 / 1.3, about 615 s; plane or ship give null.
        val mode = _activeTrip.value?.transportMode?.uppercase().orEmpty()
        val avgSpeed = when {
            "WALK" in mode -> 1.3                           // ~4.7 km/h
            "CYCL" in mode -> 4.5                           // ~16 km/h
            "PUBLIC" in mode || "TRANSIT" in mode -> 8.0    // ~29 km/h
            "PLANE" in mode || "SHIP" in mode -> null       // no estimate
            else -> 11.0                                    // ~40 km/h
        } ?: return null
        return distM / avgSpeed
    }

    /**
     * GPS proximity engage ([kind] approach | poi).
     * @param placeId is a **PlaceEntity** id, or null.
     */
    private fun fireGpsEngage(
        kind: String,
        name: String,
        distanceLabel: String,
        distanceM: Int,
        triggerRadiusM: Double,
        latchDecision: String,
        placeId: Long?
    ) {
        // Any kind other than "poi" uses the approach prompt. With hands-free and a live session
        // the prompt is spoken as a turn unless GpsEngagePolicy names a hold reason; otherwise,
        // and whenever hands-free is off, a notification is shown.
        val prompt = when (kind) {
            "poi" -> com.lanvotia.anyaudioguide.data.engage.TourEngagePrompts.poi(context, name, distanceLabel)
            else -> com.lanvotia.anyaudioguide.data.engage.TourEngagePrompts.approach(context, name, distanceLabel)
        }
        val logDetail = "kind=$kind name=$name distance=$distanceLabel distanceM=$distanceM radiusM=${triggerRadiusM.toInt()} latch=$latchDecision"
        if (_handsFreeEnabled.value && _tourChatSessionActive.value) {
            val holdReason = GpsEngagePolicy.holdReason(
                turnInFlight = isGuideTurnInFlight(),
                queueNotEmpty = !turnQueue.isEmpty(),
                micOpen = voiceSession.isRecording
            )
            if (holdReason == null) {
                gpsAlertPlayer.play()
                submitEngageText(prompt)
                log.ui("gps_engage_hf_auto", "$logDetail delivery=speak")
            } else {
                if (kind == "poi") {
                    guideNotifier.showPoiNearAlert(name, distanceLabel, placeId)
                } else {
                    guideNotifier.showApproachAlert(name, distanceLabel, placeId)
                }
                log.ui("gps_engage_hf_auto", "$logDetail delivery=shade reason=$holdReason")
            }
        } else {
            if (kind == "poi") {
                guideNotifier.showPoiNearAlert(name, distanceLabel, placeId)
            } else {
                guideNotifier.showApproachAlert(name, distanceLabel, placeId)
            }
        }
    }

    // Runs in a coroutine, so the claim lands after the caller returns.
    private fun claimMicForCurrentMode() {
        viewModelScope.launch {
            val config = if (_handsFreeEnabled.value) {
                val live = VoiceSessionConfig.ActiveTripHandsFree
                live.copy(silenceMs = appSettings.getHandsFreeSilenceMs())

            } else {
                VoiceSessionConfig.ActiveTripTapToSpeak
            }
            voiceSession.claim(ownerId = "guide", config = config)
        }
    }

    /** One-shot canned tour-start intro. */
    internal fun maybePlayTourStartIntro(trigger: TourStartIntroTrigger) {
        // Runs only with a live session, idle pipeline, online, signed in, nothing playing, and a
        // trip not yet resolved, quick-started or already in flight.
        if (!trigger.sessionActive) return
        val tripId = trigger.tripId ?: return
        if (!trigger.pipelineIdle || !trigger.online) return
        if (tourStartIntroResolved.contains(tripId)) return
        // Quick start trips skip the canned intro.
        if (pendingQuickStartTripId == tripId) return
        if (tourStartIntroInFlightTripId == tripId) return
        val inlineState = guideAudioPlayer.state.value
        if (inlineState.isPlaying || _cannedIntroBusy.value) return
        if (!guideApi.isSignedIn) return

        tourStartIntroInFlightTripId = tripId
        viewModelScope.launch {
            try {
                val remote = tripRepository.getTrip(tripId)
                if (remote?.tourStartIntroPlayed == true) {
                    tourStartIntroResolved.add(tripId)
                    log.ui("tour_start_canned_intro_skip", "tripId=$tripId reason=flag")
                    return@launch
                }
                // Marked busy before preparing, so hands-free waits for the clip.
                _cannedIntroBusy.value = true
                val clip = cannedIntroPlayer.prepareRandom(CannedIntroKind.TourStart)
                // The trip changed during preparation; nothing plays.
                if (_activeTrip.value?.id != tripId) {
                    _cannedIntroBusy.value = false
                    return@launch
                }
                // The flag is read again after preparation, which suspends.
                val flagCheck = tripRepository.getTrip(tripId)
                if (flagCheck?.tourStartIntroPlayed == true) {
                    tourStartIntroResolved.add(tripId)
                    _cannedIntroBusy.value = false
                    log.ui("tour_start_canned_intro_skip", "tripId=$tripId reason=flag_after_prep")
                    return@launch
                }
                val path = clip.audioFile.absolutePath
                val durationMs = AudioFileDuration.durationMs(path)
                val recorded = runCatching {
                    tripSync.recordTourStartIntro(tripId, clip.text, durationMs)
                }.getOrNull()
                // A failed or refused record adds a local abbreviated turn instead of the server
                // message.
                if (recorded == null || !recorded.tour_start_intro_played) {
                    tripRepository.appendAssistantTurnAbbrev(
                        tripId = tripId,
                        text = clip.text,
                        stopId = null,
                        audioPath = path,
                    )
                } else {
                    recorded.message?.let { msg ->
                        tripMessageSync.upsertFromGuideResponse(
                            localTripId = tripId,
                            userMessage = null,
                            assistantMessage = msg,
                            localImagePath = null,
                            localAudioPath = path,
                        )
                    }
                    tripRepository.setTourStartIntroPlayed(tripId, true)
                    _activeTrip.value?.let { current ->
                        if (current.id == tripId) {
                            _activeTrip.value = current.copy(tourStartIntroPlayed = true)
                        }
                    }
                    if (recorded.free_tour_cap_warning) _showFreeTourCapDialog.value = true
                    // The server already had the intro, so nothing plays here.
                    if (!recorded.created) {
                        tourStartIntroResolved.add(tripId)
                        clearCannedIntroBusy()
                        log.ui("tour_start_canned_intro_skip", "tripId=$tripId reason=already_on_server")
                        return@launch
                    }
                }
                pendingCannedIntroPath = path
                tourStartIntroResolved.add(tripId)
                guideAudioPlayer.play(
                    path = path,
                    title = context.getString(R.string.media_tour_welcome),
                    artist = context.getString(R.string.media_brand_name),
                )
                log.ui("tour_start_canned_intro", "tripId=$tripId index=${clip.index}")
            } catch (e: ApiException) {
                clearCannedIntroBusy()
                log.warn(AppLogger.Area.AUDIO, "tour_start_intro_failed", e.message ?: "unknown")
            } catch (e: Exception) {
                clearCannedIntroBusy()
                log.warn(AppLogger.Area.AUDIO, "tour_start_intro_failed", e.message ?: "unknown")
            } finally {
                if (tourStartIntroInFlightTripId == tripId) {
                    tourStartIntroInFlightTripId = null
                }
            }
        }
    }

    // Forgets the canned path and clears the busy flag.
    internal fun clearCannedIntroBusy() {
        pendingCannedIntroPath = null
        _cannedIntroBusy.value = false
    }

    // Discards any capture without sending and moves the pipeline out of Recording if it was
    // there.
    internal fun cancelActiveRecording(reason: String) {
        overlapCapture = false
        val wasRecording = voiceSession.isRecording
        val mode: VoiceInputMode? = voiceSession.activeMode()
        if (wasRecording) {
            voiceSession.discard("guide")
        }
        if (guideRepository.pipelineState.value is GuidePipelineState.Recording) {
            guideRepository.onRecordingCancelled()
        }
        // Only log when something was actually being captured.
        if (wasRecording || mode != null) {
            log.ui("recording_cancelled", "reason=$reason mode=$mode")
        }
    }

    // Removes the presenter so the prompt stops calling into a cleared ViewModel, then releases
    // keep-alives, location and the mic.
    override fun onCleared() {
        spotifyAuthPrompt.removePresenter(spotifyAuthPresenter)
        // Drop every keep-alive hold this screen may have taken.
        handsFreeKeepAlive.release("guide")
        handsFreeKeepAlive.release("guide_tap_record")
        handsFreeKeepAlive.release("guide_location")
        locationTracker.stop()
        voiceSession.release("guide")
        super.onCleared()
    }

    // The four public negative ids name the fixed ephemeral bubbles; re-adding a bubble with one
    // of them replaces the old one.
    private companion object {
        private const val ALERT_TRAVEL_UNLOCK_METERS = 500.0
        private const val EMPTY_COMPLETE_GRACE_MS = 15000L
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

        private const val SERVER_AUDIO_POLL_MS = 1500L
        private const val SERVER_AUDIO_POLL_TIMEOUT_MS = 120000L


        /** Sentinel ephemeral id for the voice-note “understanding” bubble. */
        const val UNDERSTANDING_PLACEHOLDER_ID = -3L

        /** Sentinel ephemeral id for the offline apology bubble. */
        const val OFFLINE_APOLOGY_ID = -2L

        /** Sentinel ephemeral id for the offline-queued user bubble. */
        const val OFFLINE_USER_ID = -1L

        /** Sentinel ephemeral id for the Spotify approve intro bubble. */
        const val SPOTIFY_APPROVE_ID = -5L

        /**
         * Distance in metres from the baseline before approach or POI alerts can fire.
         */
        const val ALERT_GPS_MIN_TRAVEL_M = 500.0
    }
}
