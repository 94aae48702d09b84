/*
 * Drives the create and edit tour screen: an AI interview (typed, photo or voice turns, hands-free
 * or tap-to-speak) that builds a TourDraft, then a Review phase where that draft is edited,
 * validated, saved to Room and synced to the server, plus place search for the editor. The init
 * block collects the injected repositories, the voice session, the audio queue and settings so
 * that mute, hands-free, busy and recording state stay in step. Every user turn goes through
 * submitOrEnqueueTurn, which starts it at once when the pipeline is free and otherwise parks it in
 * a GuideTurnQueue that is drained when the pipeline frees up. ensureInterviewTripId creates a
 * placeholder trip on first need. abandonUnansweredCreate or onCleared later keeps that trip as an
 * incomplete interview or deletes it, depending on whether the user answered.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.HandsFreeMediaCoordinator
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.audio.SpotifyAuthPrompt
import com.lanvotia.anyaudioguide.audio.VoiceInputMode
import com.lanvotia.anyaudioguide.audio.VoiceSessionConfig
import com.lanvotia.anyaudioguide.audio.VoiceSessionController
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.engage.InterviewForegroundSession
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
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
import com.lanvotia.anyaudioguide.domain.model.clampedForSave
import com.lanvotia.anyaudioguide.domain.model.validateForSave
import com.lanvotia.anyaudioguide.domain.model.withDerivedDayNumbers
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueue
import com.lanvotia.anyaudioguide.domain.pipeline.GuideTurnQueueItem
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewTurnDrainPolicy
import com.lanvotia.anyaudioguide.location.DeviceLocation
import com.lanvotia.anyaudioguide.location.Geo
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.media.ImageStorage
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.trip.ReviewLeaveToChat
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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
import kotlinx.coroutines.withContext

/**
 * View model for the create-tour screen: place autocomplete, place detail lookup
 * and the bias points used to rank search results.
 */
@HiltViewModel
class CreateTourViewModel @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val interviewRepository: InterviewRepository,
    internal val tripRepository: TripRepository,
    internal val voiceSession: VoiceSessionController,
    internal val interviewAudioQueue: InterviewAudioQueue,
    val spotifyAuthPrompt: SpotifyAuthPrompt,
    private val networkMonitor: NetworkMonitor,
    private val guideApi: GuideApi,
    internal val tripSync: TripSync,
    private val tourMapApi: TourMapApi,
    internal val graphicsRepository: GraphicsRepository,
    private val appSettings: AppSettingsRepository,
    internal val handsFreeKeepAlive: HandsFreeKeepAlive,
    internal val handsFreeMediaCoordinator: HandsFreeMediaCoordinator,
    private val interviewForegroundSession: InterviewForegroundSession,
    private val locationTracker: LocationTracker,
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val clientConfig: ClientConfigRepository,
    private val guideSoundCycle: GuideSoundCycle,
    internal val log: AppLogger,
) : ViewModel() {
    /**
     * Spotify sign-in prompts are spoken in the guide's voice: the text joins the interview and
     * its audio is queued.
     */
    private val spotifyAuthPresenter = object : SpotifyAuthPrompt.Presenter {
        override fun presentApprove(text: String, audioPath: String?) {
            onSpotifyApprove(text, audioPath)
        }
    }

    /**
     * Current pipeline state from the repository. The init collectors, canUseInterview,
     * isInterviewTurnInFlight, drainTurnQueue and maybeStartAutoRecording all read its value to
     * decide whether a turn or the mic may start.
     */
    val interviewState: StateFlow<InterviewPipelineState> = interviewRepository.state

    val interviewMessages: StateFlow<List<ChatMessageItem>> = interviewRepository.messages

    /**
     * Server ids of shown messages whose audio is still pending. A message counts only if it has a
     * positive serverMessageId that is also in the pending set, so pending ids of messages that
     * are not loaded are left out. Example: messages with ids 3, null and 7 and pending {7, 9}
     * give {7}. The 5-second WhileSubscribed grace keeps the upstream alive across brief
     * resubscriptions.
     */
    val pendingInterviewAudioTurnIds: StateFlow<Set<Long>> =
        combine(
            interviewRepository.messages,
            interviewRepository.pendingAudioServerMessageIds,
        ) { messages, pending ->
            messages
                .asSequence()
                .filter { (it.serverMessageId ?: 0) > 0 && it.serverMessageId in pending }
                .mapNotNull { it.serverMessageId }
                .toSet()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    val interviewMessagesLoaded: StateFlow<Boolean> = interviewRepository.messagesLoaded

    val canLoadOlderInterviewMessages: StateFlow<Boolean> = interviewRepository.canLoadOlderMessages

    /**
     * Absolute path of a captured or gallery photo waiting to go with the next text turn.
     * sendTextAnswer hands it on and clears it; discardPendingInterviewImage clears it and deletes
     * the file.
     */
    internal val _pendingInterviewImagePath = MutableStateFlow<String?>(null)

    val pendingInterviewImagePath: StateFlow<String?> = _pendingInterviewImagePath.asStateFlow()

    /**
     * Unsent composer text. bindComposerTrip empties it when the screen moves from one trip to a
     * different one, and sendTextAnswer empties it on send.
     */
    private val _composerDraft = MutableStateFlow("")

    val composerDraft: StateFlow<String> = _composerDraft.asStateFlow()

    val audioQueueState: StateFlow<InterviewQueueState> = interviewAudioQueue.state

    val recordingProgress: StateFlow<RecordingProgress?> = voiceSession.recordingProgress

    val isOnline: StateFlow<Boolean> = networkMonitor.isOnline

    /** Staff (role or admin flag) see message debug info; a missing profile gives false. */
    val canSeeMessageDebugInfo: StateFlow<Boolean> = profileRepository.cachedMe
        .isStaffFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Playback speed starts at 1x until settings emit; setInterviewPlaybackSpeed writes settings,
     * and the new value comes back through this flow.
     */
    val playbackSpeed: StateFlow<Float> = appSettings.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 1f)

    val guideStyle: StateFlow<GuideStylePrefs> = appSettings.guideStyle
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), GuideStylePrefs.DEFAULT)

    /**
     * One-shot user-facing message. Most failures in this class are reported here instead of being
     * thrown, and the UI resets it through clearMessage.
     */
    internal val _message = MutableStateFlow<String?>(null)

    val message: StateFlow<String?> = _message.asStateFlow()

    val interviewMessage: StateFlow<String?> = interviewRepository.message.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        null,
    )

    /**
     * Interview by default. initialize, resumeIncompleteCreate and confirmTourFromInterview move
     * to Review, and openConversationAfterPlanSaved moves back. Many interview entry points return
     * early unless the phase is Interview.
     */
    internal val _phase = MutableStateFlow(CreateTourPhase.Interview)

    val phase: StateFlow<CreateTourPhase> = _phase.asStateFlow()

    /**
     * Draft edited in Review. Saves replace it with the clamped copy and then reload it from Room,
     * so afterwards it matches what was stored.
     */
    internal val _reviewDraft = MutableStateFlow(TourDraft())

    val reviewDraft: StateFlow<TourDraft> = _reviewDraft.asStateFlow()

    private val _reviewValidation = MutableStateFlow(TourValidationResult())

    val reviewValidation: StateFlow<TourValidationResult> = _reviewValidation.asStateFlow()

    /**
     * Incremented on every failed validation. StateFlow drops equal values, so the counter still
     * emits even when the new error list equals the previous one.
     */
    private val _validationFocusNonce = MutableStateFlow(0)

    val validationFocusNonce: StateFlow<Int> = _validationFocusNonce.asStateFlow()

    internal val _tripPhotos = MutableStateFlow<List<String>>(emptyList())

    val tripPhotos: StateFlow<List<String>> = _tripPhotos.asStateFlow()

    /**
     * Create unless initialize receives a trip id, which switches to Edit. startInterview is told
     * whether the mode is Edit.
     */
    private val _mode = MutableStateFlow(TourSetupMode.Create)

    val mode: StateFlow<TourSetupMode> = _mode.asStateFlow()

    /**
     * Draft as last loaded or saved. reviewDirty compares against it, discardPlanEdits restores
     * it, and validateForSave receives it as the reference.
     */
    private val _reviewDraftBaseline = MutableStateFlow<TourDraft?>(null)

    /**
     * Stays false until a baseline is set. Started eagerly so the value is current even with no
     * collector.
     */
    val reviewDirty: StateFlow<Boolean> = combine(_reviewDraft, _reviewDraftBaseline) { draft, baseline ->
        reviewDirty(draft, baseline)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Whether hands-free should switch on when the interview starts or resumes.
     * configureDashboardEntry sets it, and it is always false when the entry was muted.
     */
    private var preferAutoMic = true

    /**
     * Stops startAutoRecording from launching a second mic start while the coroutine that claims
     * and starts the mic is still running. The coroutine clears it in its finally block.
     */
    private var autoMicStartInFlight = false

    /**
     * Trip the composer text belongs to. It is null until the first bind, so the first bind never
     * clears text.
     */
    private var composerDraftTripId: Long? = null

    /**
     * Non-null only in Edit mode. When set it wins over planningTripId in persistReviewDraft,
     * saveTour and ensureInterviewTripId, and it makes abandonUnansweredCreate and onCleared skip
     * cleanup.
     */
    internal var editingTripId: Long? = null

    /**
     * Makes ensureInterviewStarted start the interview only once. cancelInterview and initialize
     * reset it.
     */
    private var interviewStarted = false

    /**
     * Path of the guide audio last queued. It is reset to null on each submitted recording and
     * alongside most queue clears in this class.
     */
    internal var lastEnqueuedAudioPath: String? = null

    /**
     * True while a dashboard seed from an unmuted entry waits to be sent. Until
     * maybeSubmitPendingSeed sends it, guide audio stays muted and hands-free stays off.
     */
    private var muteUntilSeedSubmitted = false

    /**
     * Trimmed dashboard seed, or null when it was blank. It is sent once, as the first text turn.
     */
    private var pendingSeedText: String? = null

    /**
     * Placeholder or resumed trip of a new create. ensureInterviewTripId creates it on first need;
     * saveTour, abandonUnansweredCreate and onCleared clear it.
     */
    internal var planningTripId: Long? = null

    /**
     * Set when the seed is sent, so a later call to maybeSubmitPendingSeed cannot send it again.
     */
    private var seedSubmitted = false

    /**
     * Limits the switch from Full to Cues on a muted entry to once per view model.
     */
    private var typedEntryMutePersisted = false

    /**
     * Decides whether an abandoned create is kept as incomplete or deleted. The first real turn,
     * any save, or resuming or editing a trip sets it; creating a new placeholder trip resets it.
     */
    private var userAnsweredInterview = false

    /**
     * Starts true, and init replaces it with the stored hands-free default. Cancel, review,
     * confirm and mic failures switch it off.
     */
    internal val _handsFreeEnabled = MutableStateFlow(true)

    val handsFreeEnabled: StateFlow<Boolean> = _handsFreeEnabled.asStateFlow()

    /**
     * Silence timeout shown to the UI, 4000 ms until settings emit. handsFreeConfig reads the
     * stored value directly for each recording.
     */
    val handsFreeSilenceMs: StateFlow<Long> = appSettings.handsFreeSilenceMs
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            4000L,
        )

    /**
     * Full until the settings collector in init stores the saved mode. cycleGuideSoundMode also
     * sets it directly.
     */
    internal val _guideSoundMode = MutableStateFlow(GuideSoundMode.Full)

    val guideSoundMode: StateFlow<GuideSoundMode> = _guideSoundMode.asStateFlow()

    /**
     * Mute for this session, requested through setAudioMuted and kept apart from the stored sound
     * mode. applyEffectiveMute combines the two.
     */
    private val _ttsSuppressed = MutableStateFlow(false)

    /**
     * Effective mute derived by applyEffectiveMute, which also copies it into
     * interviewRepository.audioMuted.
     */
    internal val _audioMuted = MutableStateFlow(false)

    val audioMuted: StateFlow<Boolean> = _audioMuted.asStateFlow()

    /**
     * Mirrors the interview pipeline's running flag (set in init) and is also set by saves and
     * deleteTour. While it is true, those saves, deletes and startConversationFromReview return at
     * once.
     */
    private val _planBusy = MutableStateFlow(false)

    val planBusy: StateFlow<Boolean> = _planBusy.asStateFlow()

    /**
     * User turns waiting for the pipeline to free up. It also hands out the ephemeral ids used for
     * pending bubbles.
     */
    private val turnQueue = GuideTurnQueue()

    internal companion object {
        const val OWNER_ID = "create_tour"
        const val PLACE_SEARCH_BIAS_SEPARATION_M = 50_000.0

        /** Outlives the view model so abandon work can finish after it is cleared. */
        val abandonScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Plain property over _reviewDraftBaseline, so writing it also recomputes reviewDirty.
     */
    internal var reviewDraftBaseline: TourDraft?
        get() = _reviewDraftBaseline.value
        set(value) {
            _reviewDraftBaseline.value = value
        }

    /**
     * Inputs that decide hands-free media coordination and the foreground keep-alive. Data-class
     * equality lets distinctUntilChanged drop repeated snapshots.
     */
    internal data class InterviewFgsSnapshot(
        val handsFree: Boolean,
        val phase: CreateTourPhase,
        val recording: Boolean,
        val yieldedToGuide: Boolean,
    )

    /**
     * Inputs the auto-recording loop in init reacts to: pipeline state, whether the guide queue is
     * playing and its queued count, the hands-free flag and the phase.
     */
    internal data class InterviewLoopSnapshot(
        val state: InterviewPipelineState,
        val isQueuePlaying: Boolean,
        val queuedCount: Int,
        val handsFree: Boolean,
        val phase: CreateTourPhase,
    )

    // Registers the Spotify prompt presenter and starts the collectors that keep
    // the exposed state in step with settings, the interview pipeline and the recorder.
    init {
        /**
         * Registered here and removed in onCleared, so prompts stop reaching a cleared view model.
         */
        spotifyAuthPrompt.addPresenter(spotifyAuthPresenter)
        viewModelScope.launch {
            // The stored default is read once. Later changes to the setting do not override a
            // toggle made on this screen.
            _handsFreeEnabled.value = appSettings.handsFreeDefault.first()
        }
        viewModelScope.launch {
            // Stores each sound mode and recomputes the effective mute.
            appSettings.guideSoundMode.collect(GuideSoundModeCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            // planBusy follows the pipeline, so save, delete and leaving Review are refused while
            // a turn runs.
            interviewRepository.pipelineRunning.collect { running -> _planBusy.value = running }
        }
        viewModelScope.launch {
            // When a turn stops, the queued turns drain first; otherwise listening is rearmed.
            interviewRepository.pipelineRunning.collect(TurnRunningCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            interviewForegroundSession.endRequests.collect(EndSessionCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            // Hands-free media coordination and the foreground keep-alive follow the toggle, the
            // phase, the recorder and whether the interview yielded to the guide.
            combine(
                _handsFreeEnabled,
                _phase,
                recordingProgress,
                interviewForegroundSession.yieldedToGuide,
            ) { enabled, currentPhase, progress, yielded ->
                InterviewFgsSnapshotTransform()(enabled, currentPhase, progress, yielded)
            }.distinctUntilChanged().collect(InterviewFgsCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            interviewState.collect(InterviewPipelineCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            // When the guide's audio queue empties, speech is marked finished and listening may
            // start again.
            interviewAudioQueue.queueDrained.collect(SpeechFinishedCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            voiceSession.recordingEvents.collect(RecordingEventCollector(this@CreateTourViewModel))
        }
        viewModelScope.launch {
            interviewRepository.message.collect(MessageCollector(this@CreateTourViewModel))
        }
        // Tries to start the next turn's recording, or drops the active one while the guide is
        // busy. It reruns on every change to any of the four inputs.
        viewModelScope.launch {
            // combine fires only once every source has a value. All four are StateFlows, so the
            // loop is evaluated right away and again on each change.
            combine(
                interviewState,
                interviewAudioQueue.state,
                _handsFreeEnabled,
                _phase,
            ) { state, queue, handsFree, currentPhase ->
                InterviewLoopSnapshotTransform()(state, queue, handsFree, currentPhase)
            }.collect(InterviewLoopSnapshotCollector(this@CreateTourViewModel))
        }
    }

    fun setComposerDraft(text: String) {
        _composerDraft.value = text
    }

    /**
     * Clears the composer only when moving from one known trip to another. Example: bound to 5 and
     * then to 7 clears the text; null then 7, or 5 then 5, keeps it.
     */
    private fun bindComposerTrip(tripId: Long?) {
        if (composerDraftTripId != null && tripId != composerDraftTripId) {
            _composerDraft.value = ""
        }
        composerDraftTripId = tripId
    }

    /**
     * Gives the UI the API root and, below, a bearer token from the auth repository for place
     * photo requests.
     */
    fun placePhotoApiRoot(): String = authRepository.apiRoot()

    suspend fun placePhotoBearer(): String = authRepository.bearerAccessToken()

    // --- Interview interaction ---
    private fun onSpotifyApprove(text: String, audioPath: String?) {
        // The prompt text is always added to the chat; audio is queued only when the path is not
        // blank.
        interviewRepository.appendSpotifyApprove(text, audioPath)
        if (!audioPath.isNullOrBlank()) {
            interviewAudioQueue.enqueue(audioPath)
        }
    }

    /**
     * A null id means a new create, so nothing is reset and the current state stays.
     */
    fun initialize(editingTripId: Long?) {
        if (editingTripId == null) return

        // Stops any running interview before switching to Review of the edited trip.
        cancelInterview()
        // Compared before editingTripId is overwritten, so reopening the same trip is recognised.
        val sameTrip = this.editingTripId == editingTripId
        this.editingTripId = editingTripId
        bindComposerTrip(editingTripId)
        _mode.value = TourSetupMode.Edit
        _phase.value = CreateTourPhase.Review
        _handsFreeEnabled.value = false
        interviewStarted = false

        viewModelScope.launch {
            // Reopening the trip already being edited keeps the local copy without a server pull
            if (!sameTrip) {
                // A failed server pull is swallowed; the Room copy is loaded either way.
                runCatching { tripSync.pullPlanFromServer(editingTripId) }
            }
            loadReviewDraftFromRoom(editingTripId)
            // The baseline is taken right after the load, so the freshly loaded draft is not
            // dirty.
            reviewDraftBaseline = _reviewDraft.value
            _tripPhotos.value = tripRepository.getTripImagePaths(editingTripId)
            userAnsweredInterview = true
            interviewStarted = false
            log.ui("init_edit_review", "tripId=$editingTripId points=${_reviewDraft.value.stops.size}")
        }
    }

    /**
     * Continue a Create-mode trip that was left unfinished. Trips already in the
     * review stage (Room `createPhase == 1`) reopen in Review; all others reload
     * the draft from Room and resume the AI interview.
     */
    fun resumeIncompleteCreate(tripId: Long) {
        // Clearing editingTripId and setting planningTripId makes saves update this trip, and lets
        // abandon or onCleared keep it or delete it.
        cancelInterview()
        editingTripId = null
        planningTripId = tripId
        bindComposerTrip(tripId)
        _mode.value = TourSetupMode.Create
        // A resumed trip counts as answered, so leaving again keeps it as incomplete rather than
        // deleting it.
        userAnsweredInterview = true
        interviewStarted = false

        viewModelScope.launch {
            val trip = tripRepository.getTrip(tripId)
            // createPhase 1: the trip already reached the review stage
            if (trip?.createPhase != 1) {
                // This also runs when the trip is missing locally, since null is not 1. Failures
                // are ignored.
                runCatching { tripSync.pullPlanFromServer(tripId) }
            }
            loadReviewDraftFromRoom(tripId)
            reviewDraftBaseline = _reviewDraft.value
            _tripPhotos.value = tripRepository.getTripImagePaths(tripId)
            // A missing trip (null phase) falls into the else branch and resumes the interview.
            when (trip?.createPhase) {
                1 -> {
                    _phase.value = CreateTourPhase.Review
                    _handsFreeEnabled.value = false
                    interviewStarted = true
                    log.ui("resume_incomplete_review", "tripId=$tripId")
                }
                else -> {
                    _phase.value = CreateTourPhase.Interview
                    interviewStarted = true
                    maybeAcquireInterviewGps()
                    // Hands-free resumes only if the entry preferred the auto mic and the session
                    // is not muted.
                    _handsFreeEnabled.value = preferAutoMic && !_ttsSuppressed.value
                    // The interview resumes from the draft just loaded from Room, not from an
                    // empty draft.
                    interviewRepository.resumeIncompleteInterview(tripId, _reviewDraft.value)
                    log.ui("resume_incomplete_interview", "tripId=$tripId")
                }
            }
        }
    }

    /**
     * Rebuilds the draft from the trip row and its stop, candidate, lodging, transport and address
     * rows. A missing trip leaves the current draft untouched.
     */
    internal suspend fun loadReviewDraftFromRoom(tripId: Long) {
        val trip = tripRepository.getTrip(tripId) ?: return
        val stops = tripRepository.getStopPlaces(tripId)
        val candidates = tripRepository.getCandidatePlaces(tripId)
        val lodging = tripRepository.getLodgingPlaces(tripId)
        val transport = tripRepository.getTransportLegs(tripId)
        val addresses = tripRepository.getAddresses(tripId)
        _reviewDraft.value = TourDraft.fromTrip(
            trip,
            stops,
            candidates,
            lodging,
            transport,
            addresses,
        )
    }

    /**
     * Works only in Edit mode: without editingTripId the coroutine returns before busy is set. The
     * remote delete runs before the local delete, and onComplete runs only if every step before it
     * succeeded. The finally block clears busy in every case.
     */
    fun deleteTour(onComplete: (() -> Unit)? = null) {
        if (_planBusy.value) return
        viewModelScope.launch {
            val tripId = editingTripId ?: return@launch
            _planBusy.value = true
            try {
                log.ui("delete_tour", "start tripId=$tripId")
                cancelInterview()
                // serverTripId may be null for a trip that was never synced; it is passed to
                // deleteRemote as is.
                val serverId = tripRepository.getTrip(tripId)?.serverTripId
                tripSync.deleteRemote(serverId)
                tripRepository.deleteTrip(tripId)
                editingTripId = null
                _message.value = context.getString(R.string.msg_tour_deleted)
                log.ui("delete_tour", "ok")
                onComplete?.invoke()
            } finally {
                _planBusy.value = false
            }
        }
    }

    /**
     * Example: seed "Rome", autoMic true, muted false gives preferAutoMic true and
     * muteUntilSeedSubmitted true, so audio is muted and hands-free stays off until the seed is
     * sent. With muted true, audio stays muted, hands-free stays off and the stored Full mode
     * drops to Cues once. No seed and not muted gives unmuted audio with hands-free on.
     */
    fun configureDashboardEntry(seed: String?, autoMic: Boolean, muted: Boolean = false) {
        // Whitespace-only seeds become null, so nothing is submitted for them.
        val normalized = seed?.trim()?.takeIf { it.isNotEmpty() }
        pendingSeedText = normalized
        seedSubmitted = false
        preferAutoMic = autoMic && !muted
        muteUntilSeedSubmitted = pendingSeedText != null && !muted
        userAnsweredInterview = false
        setAudioMuted(muted || muteUntilSeedSubmitted)
        _handsFreeEnabled.value = !muteUntilSeedSubmitted && preferAutoMic && !muted
        // Cues is written only if the stored mode is still Full, and only once per view model.
        if (muted && !typedEntryMutePersisted) {
            typedEntryMutePersisted = true
            viewModelScope.launch {
                if (appSettings.guideSoundMode.first() == GuideSoundMode.Full) {
                    appSettings.setGuideSoundMode(GuideSoundMode.Cues)
                    log.ui("create_tour_sound", "typed_entry_persist mode=cues")
                }
            }
        }
    }

    /**
     * Stepping the mode also drops the session mute and the seed mute, so the new mode alone
     * decides whether guide audio plays. The choice is stored in the background.
     */
    fun cycleGuideSoundMode() {
        val next = guideSoundCycle.step(_guideSoundMode.value)
        _guideSoundMode.value = next
        _ttsSuppressed.value = false
        muteUntilSeedSubmitted = false
        applyEffectiveMute()
        viewModelScope.launch {
            appSettings.setGuideSoundMode(next)
        }
    }

    /**
     * Mute for this session only; the stored sound mode is not changed.
     */
    fun setAudioMuted(muted: Boolean) {
        _ttsSuppressed.value = muted
        applyEffectiveMute()
    }

    internal fun applyEffectiveMute() {
        // Guide audio only plays in full sound mode while TTS is not suppressed.
        val muted = if (_guideSoundMode.value == GuideSoundMode.Full && !_ttsSuppressed.value) {
            false
        } else {
            true
        }
        // changed is computed before the new value is written, so the steps below can tell whether
        // the mute flag actually flipped.
        val changed = _audioMuted.value != muted
        _audioMuted.value = muted
        interviewRepository.audioMuted = muted
        // Only a change into mute clears queued audio and, if the guide was speaking, reports the
        // speech as finished, so the pipeline hears that playback ended. Calling again while
        // already muted just rewrites the same flags.
        if (muted && changed) {
            interviewAudioQueue.clear()
            lastEnqueuedAudioPath = null
            if (interviewState.value is InterviewPipelineState.Speaking) {
                onGuideSpeechFinished()
            }
        }
        if (changed) {
            log.ui(
                "create_tour_sound",
                "mode=${_guideSoundMode.value.persistValue} suppressed=${_ttsSuppressed.value} muted=$muted",
            )
        }
    }

    /**
     * Sends the dashboard seed as the first text turn, at most once and only in Interview. Any
     * recording and queued guide audio are dropped first. The trip id falls back to 0 when no trip
     * exists yet.
     */
    internal fun maybeSubmitPendingSeed() {
        val q = pendingSeedText ?: return
        if (seedSubmitted || _phase.value != CreateTourPhase.Interview) return
        seedSubmitted = true
        pendingSeedText = null
        log.ui("dashboard_seed_submit", "chars=${q.length}")
        discardActiveRecording()
        interviewAudioQueue.clear()
        lastEnqueuedAudioPath = null
        markInterviewAnswered()
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                turnQueue.nextEphemeralId(),
                planningTripId ?: editingTripId ?: 0L,
                null,
                q,
            ),
        )
        // The seed mute is lifted after sending. Hands-free switches on only if the entry asked
        // for the auto mic.
        if (muteUntilSeedSubmitted) {
            muteUntilSeedSubmitted = false
            setAudioMuted(false)
            if (preferAutoMic) _handsFreeEnabled.value = true
        }
    }

    /**
     * Needs a signed-in, online session and an Idle or Error pipeline (requireIdle). The flag is
     * set before the coroutine, so repeated calls start only once. The interview starts from an
     * empty draft, and ensureInterviewTripId may create the placeholder trip.
     */
    fun ensureInterviewStarted() {
        if (interviewStarted || !canUseInterview(true)) return
        interviewStarted = true
        viewModelScope.launch {
            maybeAcquireInterviewGps()
            _handsFreeEnabled.value = !_ttsSuppressed.value && preferAutoMic
            interviewRepository.startInterview(TourDraft(), _mode.value == TourSetupMode.Edit, ensureInterviewTripId(), false)
        }
    }

    /**
     * The interview reopens only after the plan saves successfully, and it is then seeded with the
     * saved draft. The sign-in message appears only when mayStart refuses while the user is signed
     * out.
     */
    fun startConversationFromReview() {
        if (_planBusy.value) return
        val processing = interviewState.value is InterviewPipelineState.Processing
        if (!ReviewLeaveToChat.mayStart(guideApi.isSignedIn, processing)) {
            if (!guideApi.isSignedIn) {
                _message.value = context.getString(R.string.msg_sign_in_continue)
            }
            return
        }
        saveReviewPlan { openConversationAfterPlanSaved() }
    }

    /**
     * Unlike ensureInterviewStarted, this passes the review draft and true as the last argument,
     * and takes hands-free from the settings default.
     */
    private fun openConversationAfterPlanSaved() {
        cancelInterview()
        _phase.value = CreateTourPhase.Interview
        interviewStarted = true
        viewModelScope.launch {
            maybeAcquireInterviewGps() // opening location check
            _handsFreeEnabled.value = appSettings.handsFreeDefault.first()
            interviewRepository.startInterview(_reviewDraft.value, _mode.value == TourSetupMode.Edit, ensureInterviewTripId(), true)
        }
    }

    /**
     * Clamping and day numbers are applied before validation, so validation checks what would be
     * stored. On failure the errors are published, the nonce is bumped and nothing is saved. On
     * success the clamped draft replaces the edited one, and the errors are cleared before the
     * write.
     */
    fun saveReviewPlan(onSaved: (() -> Unit)? = null) {
        if (_planBusy.value) return
        val draft = _reviewDraft.value.clampedForSave().withDerivedDayNumbers()
        val validation = draft.validateForSave(reviewDraftBaseline)
        if (!validation.ok) {
            _reviewValidation.value = validation
            _validationFocusNonce.value++
            return
        }
        _reviewDraft.value = draft
        _reviewValidation.value = TourValidationResult()
        viewModelScope.launch {
            _planBusy.value = true
            try {
                persistReviewDraft(draft)
                // When a callback is given, the saved message is not shown.
                if (onSaved != null) onSaved() else _message.value = context.getString(R.string.msg_plan_saved)
            } catch (e: Exception) {
                log.warn(AppLogger.Area.NETWORK, "review_plan_save_failed", e.message ?: "error")
                _message.value = context.getString(R.string.msg_could_not_save_plan)
            } finally {
                _planBusy.value = false
            }
        }
    }

    /** Saves the place editor's draft to Room and syncs it to the server, then calls [onSaved]. */
    fun persistPlaceEditor(onSaved: () -> Unit) {
        if (_planBusy.value) return
        // Unlike saveReviewPlan and saveTour, this skips validation and saves the clamped draft as
        // it is.
        val draft = _reviewDraft.value.clampedForSave().withDerivedDayNumbers()
        _reviewDraft.value = draft
        viewModelScope.launch {
            _planBusy.value = true
            try {
                persistReviewDraft(draft)
                onSaved()
            } catch (e: Exception) {
                log.warn(AppLogger.Area.NETWORK, "place_editor_save_failed", e.message ?: "error")
                _message.value = context.getString(R.string.msg_could_not_save_plan)
            } finally {
                _planBusy.value = false
            }
        }
    }

    /**
     * Uses the edited trip, then the planning trip, then a newly created placeholder. It writes
     * Room first, marks a create as being at review stage 1, syncs, then reloads from Room and
     * resets the baseline so the draft matches what was stored. Returns the trip id.
     */
    private suspend fun persistReviewDraft(draft: TourDraft): Long {
        val tripId = editingTripId ?: planningTripId ?: ensureInterviewTripId()
            ?: error("No trip to save")
        // Saving counts as answering, so a later abandon keeps this trip.
        userAnsweredInterview = true
        tripRepository.updateTripFromDraft(tripId, draft)
        if (editingTripId == null) {
            tripRepository.markInterviewInProgress(tripId, 1)
        }
        // Server sync failures are only logged; the local save still counts.
        runCatching {
            tripSync.ensureServerTripId(tripId)
            tripSync.syncPayload(tripId, draft.toDto())
        }.onFailure { e ->
            log.warn(AppLogger.Area.NETWORK, "review_plan_sync_failed", e.message ?: "error")
        }
        loadReviewDraftFromRoom(tripId)
        reviewDraftBaseline = _reviewDraft.value
        return tripId
    }

    /**
     * The interview's draft becomes both the edited copy and the baseline, so Review opens with
     * nothing dirty. Recording, guide audio, mic and GPS are released and the repository's
     * interview is cancelled before the phase changes.
     */
    fun confirmTourFromInterview() {
        if (_phase.value != CreateTourPhase.Interview) return
        val draft = interviewRepository.draft.value
        _reviewDraft.value = draft
        reviewDraftBaseline = draft
        _handsFreeEnabled.value = false
        discardActiveRecording()
        interviewAudioQueue.clear()
        voiceSession.release("create_tour")
        locationTracker.release("interview")
        interviewRepository.cancelInterview()
        applyEffectiveMute()
        interviewStarted = true
        lastEnqueuedAudioPath = null
        _phase.value = CreateTourPhase.Review
        val tripId = planningTripId ?: editingTripId
        if (tripId != null) {
            viewModelScope.launch {
                runCatching {
                    tripRepository.updateTripFromDraft(tripId, draft)
                    if (editingTripId == null) {
                        // Stage 1 is the value resumeIncompleteCreate checks to reopen a trip in
                        // Review. Failures of this background write are ignored.
                        tripRepository.setCreatePhase(tripId, 1)
                    }
                }
            }
        }
    }

    /** Starts GPS tracking for the interview when enabled in settings and permitted. */
    private suspend fun maybeAcquireInterviewGps() {
        if (!appSettings.isGpsEnabled()) return
        if (!locationTracker.hasPermission()) return
        // Acquired under the "interview" key, which cancelInterview and confirmTourFromInterview
        // release.
        locationTracker.acquire("interview")
    }

    fun onCreateTourVisible() {
        interviewForegroundSession.allowInterview()
    }

    /**
     * Switching hands-free off also throws away any recording in progress without submitting it.
     */
    fun disableHandsFree() {
        _handsFreeEnabled.value = false
        discardActiveRecording()
    }

    /**
     * Releases the "create_tour" keep-alive, which enableHandsFree, onMicPermissionGranted and
     * ensureInterviewTripId acquire.
     */
    fun endInterviewForegroundSession() {
        disableHandsFree()
        handsFreeKeepAlive.release("create_tour")
        log.ui("interview_fgs_ended_for_guide", "")
    }

    /**
     * Returns false outside Interview, or without mic permission, in which case a message is
     * shown. Switching it on lifts a session mute, acquires the keep-alive with the current trip
     * id (null before a trip exists) and tries to open the mic straight away.
     */
    fun enableHandsFree(): Boolean {
        if (_phase.value != CreateTourPhase.Interview) return false
        if (!hasMicPermission()) {
            _message.value = context.getString(R.string.guide_mic_required_hands_free)
            return false
        }
        interviewForegroundSession.allowInterview()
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

    /**
     * Runs only when hands-free is on in Interview and the interview has not yielded to the guide.
     * It then acquires the keep-alive again and retries auto-recording.
     */
    fun onMicPermissionGranted() {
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
     * Processing and Speaking count as busy. In any other state, the repository's pipeline job
     * decides.
     */
    private fun isInterviewTurnInFlight(): Boolean =
        when (interviewState.value) {
            is InterviewPipelineState.Processing,
            is InterviewPipelineState.Speaking,
            -> true
            else -> interviewRepository.isPipelineJobActive()
        }

    /**
     * The label is the text if it is not blank, otherwise the voice-message label when audio is
     * attached, otherwise the photo label. The image path prefers the attached file over the
     * quoted path.
     */
    private fun showQueuedTurnBubble(item: GuideTurnQueueItem) {
        val label = item.text?.takeIf { it.isNotBlank() }
            ?: if (item.audioFile != null) {
                context.getString(R.string.msg_voice_message)
            } else {
                context.getString(R.string.msg_photo_label)
            }
        val imagePath = item.imageFile?.absolutePath ?: item.imagePath
        interviewRepository.showPendingUserTurn(
            ephemeralId = item.ephemeralId,
            text = label,
            imagePath = imagePath,
            audioPath = item.audioFile?.absolutePath,
        )
    }

    /**
     * Audio turns take priority over text. Any open recording is discarded first, and the result
     * is whether the repository accepted the turn.
     */
    private fun startQueuedTurn(item: GuideTurnQueueItem): Boolean {
        discardActiveRecording()
        return when {
            item.audioFile != null ->
                interviewRepository.submitAnswerAudio(
                    item.audioFile,
                    afterSilenceStop = item.afterSilenceStop,
                    handsFree = _handsFreeEnabled.value,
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

    /**
     * A turn starts at once only when nothing is in flight and nothing is queued, so it cannot
     * jump ahead of earlier turns. Otherwise, or if the repository refuses it, it is shown as a
     * pending bubble, queued, and a drain is tried straight away.
     */
    private fun submitOrEnqueueTurn(item: GuideTurnQueueItem) {
        val canStartNow = !isInterviewTurnInFlight() && turnQueue.isEmpty()
        if (canStartNow && startQueuedTurn(item)) return
        showQueuedTurnBubble(item)
        turnQueue.enqueue(item)
        log.ui("interview_turn_enqueued", "id=${item.ephemeralId} queued=${turnQueue.size()}")
        drainTurnQueue()
    }

    /** Remove a turn still waiting to send — does not stop AI playback or an in-flight reply. */
    fun cancelQueuedInterviewMessage(ephemeralId: Long) {
        // Returns quietly if the turn already left the queue, so the bubble of a turn that has
        // started is kept.
        if (!turnQueue.remove(ephemeralId)) return
        interviewRepository.clearPendingUserTurn(ephemeralId)
        log.ui("interview_turn_cancel_queued", "id=$ephemeralId remaining=${turnQueue.size()}")
    }

    /**
     * Returns false without touching the queue when it is empty, when a pipeline job is active, or
     * when the drain policy says the state is not ready. Otherwise it returns what
     * GuideTurnQueue.drain reports, and each item's start result is passed back to drain.
     */
    internal fun drainTurnQueue(): Boolean {
        if (turnQueue.isEmpty()) return false
        if (interviewRepository.isPipelineJobActive()) return false
        if (!InterviewTurnDrainPolicy.isReadyToDrain(interviewState.value)) return false
        return turnQueue.drain { next ->
            val started = startQueuedTurn(next)
            log.ui(
                if (started) "interview_turn_drain" else "interview_turn_drain_busy",
                "id=${next.ephemeralId} remaining=${turnQueue.size()}",
            )
            started
        }
    }

    /**
     * A pending photo wins over a quoted one, and the quoted server media id is sent only when no
     * local photo is pending. A quoted file is attached only if it still exists. Example: blank
     * text with a pending photo sends empty text, that photo and no media id; blank text with
     * nothing attached sends nothing.
     */
    fun sendTextAnswer(
        text: String,
        quotedImagePath: String? = null,
        quotedServerMediaId: Long? = null,
    ) {
        if (_phase.value != CreateTourPhase.Interview) return
        // Turns are allowed while a reply is processing; submitOrEnqueueTurn queues them.
        if (!canUseInterview(allowTurnInFlight = true)) return
        val trimmed = text.trim()
        val pendingImage = _pendingInterviewImagePath.value?.let { File(it) }
        val quotedImage = quotedImagePath?.let { File(it).takeIf { f -> f.exists() } }
        val imageFile = pendingImage ?: quotedImage
        val mediaId = if (pendingImage != null) null else quotedServerMediaId
        if (trimmed.isEmpty() && imageFile == null && mediaId == null) return
        // The pending photo path is cleared but the file is passed on with the turn, not deleted.
        _composerDraft.value = ""
        discardActiveRecording()
        _pendingInterviewImagePath.value = null
        markInterviewAnswered()
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                ephemeralId = turnQueue.nextEphemeralId(),
                tripId = planningTripId ?: editingTripId ?: 0L,
                stopId = null,
                audioFile = null,
                text = trimmed,
                imageFile = imageFile,
                mediaId = mediaId,
                imagePath = quotedImagePath,
            ),
        )
    }

    /**
     * ImageStorage creates the file the camera writes to; onInterviewImageCaptured receives it
     * afterwards.
     */
    fun createInterviewImageCaptureFile(): File = ImageStorage.createCaptureFile(context)

    fun onInterviewImageCaptured(captureFile: File) {
        viewModelScope.launch {
            handleInterviewImageCaptured(captureFile)
        }
    }

    /**
     * persistGalleryImage runs on the IO dispatcher and yields a Result. Success makes the copy
     * the pending photo; failure is logged and shown as a message.
     */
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

    /**
     * The path is cleared at once and the file is deleted off the main thread. A failed delete is
     * not reported.
     */
    fun discardPendingInterviewImage() {
        val path = _pendingInterviewImagePath.value ?: return
        _pendingInterviewImagePath.value = null
        viewModelScope.launch(Dispatchers.IO) {
            File(path).delete()
        }
    }

    fun toggleInterviewAudio(path: String) {
        // Snapshot before toggle.
        val before = interviewAudioQueue.state.value
        // Read before toggling: audio repair runs only when the toggle starts or switches to this
        // path, not when it pauses the path that was playing.
        val wasPlayingThis = before.isPlaying && before.currentPath == path
        interviewAudioQueue.toggle(path)
        if (!wasPlayingThis) {
            viewModelScope.launch {
                runCatching { interviewRepository.repairMessageAudioOnPlayback(path) }
                    .onFailure { e ->
                        log.ui("interview_audio_play_repair_fail", e.message.orEmpty())
                    }
            }
        }
    }

    fun seekInterviewAudio(path: String, positionMs: Long) {
        // Every seek also starts a repair, unlike a toggle, which repairs only when it starts
        // playback.
        interviewAudioQueue.seek(path, positionMs)
        // Repairs the message audio in the background; failures are only logged.
        viewModelScope.launch {
            runCatching { interviewRepository.repairMessageAudioOnPlayback(path) }
                .onFailure { log.ui("interview_audio_play_repair_fail", it.message ?: "") }
        }
    }

    fun stopInterviewAudio() {
        interviewAudioQueue.clear()
    }

    fun refreshInterviewAudioPosition() {
        interviewAudioQueue.refreshPosition()
    }

    /**
     * Stored in the background; the new speed comes back through playbackSpeed.
     */
    fun setInterviewPlaybackSpeed(speed: Float) {
        viewModelScope.launch {
            appSettings.setPlaybackSpeed(speed)
        }
    }

    /**
     * Stored in the background; guideStyle emits the saved value afterwards.
     */
    fun setGuideStyle(style: GuideStylePrefs) {
        viewModelScope.launch {
            appSettings.setGuideStyle(style)
        }
    }

    fun regenerateInterviewMessageAudio(turnId: Long) {
        viewModelScope.launch {
            runCatching { interviewRepository.regenerateMessageAudio(turnId) }
                .onFailure {
                    // The exception's own message is shown if it has one, otherwise a generic
                    // string.
                    _message.value = it.message ?: context.getString(R.string.msg_could_not_create_audio)
                }
        }
    }

    fun deleteInterviewMessageAudio(turnId: Long) {
        viewModelScope.launch {
            // Playback is stopped before the audio is deleted.
            interviewAudioQueue.clear()
            interviewRepository.deleteMessageAudio(turnId)
        }
    }

    /**
     * Runs only in Interview, when signed in, online and not processing. Recording and queued
     * guide audio are cleared before the failed answer is resent.
     */
    fun resendInterviewAfterServiceError() {
        if (_phase.value != CreateTourPhase.Interview) return
        if (!canUseInterview()) return
        discardActiveRecording()
        interviewAudioQueue.clear()
        lastEnqueuedAudioPath = null
        log.ui("interview_chat_resend", "")
        interviewRepository.resendLastFailedAnswer()
    }

    /**
     * Tap-to-speak start, ignored while hands-free owns the mic or a recording is already running.
     * The mic is claimed before starting. If start throws, the repository gets
     * onRecordingCancelled instead of onRecordingStarted.
     */
    fun onInterviewRecordStart() {
        if (_handsFreeEnabled.value) return
        if (_phase.value != CreateTourPhase.Interview) return
        if (!hasMicPermission()) {
            _message.value = context.getString(R.string.guide_mic_required_record)
            return
        }
        if (!canUseInterview()) return
        if (voiceSession.isRecording) return
        claimMic(VoiceSessionConfig.InterviewTapToSpeak)
        try {
            voiceSession.start("create_tour")
        } catch (_: Throwable) {
            interviewRepository.onRecordingCancelled()
            _message.value = context.getString(R.string.msg_could_not_start_mic)
            return
        }
        interviewRepository.onRecordingStarted()
    }

    fun onInterviewRecordStop() {
        // Only ends tap-to-speak recordings; hands-free recordings are left running.
        finishTapRecording()
    }

    /**
     * Before the first failed save no validation runs. After one, the shown errors are recomputed
     * on each edit, so they clear as fields are fixed.
     */
    fun updateReviewDraft(draft: TourDraft) {
        _reviewDraft.value = draft
        if (_reviewValidation.value.errors.isNotEmpty()) {
            _reviewValidation.value = draft.validateForSave(reviewDraftBaseline)
        }
    }

    fun discardPlanEdits() {
        // Without a baseline the draft is left as it is; the errors are cleared in every case.
        reviewDraftBaseline?.let { _reviewDraft.value = it }
        _reviewValidation.value = TourValidationResult()
    }

    fun currentDeviceLocation(): DeviceLocation? = locationTracker.location.value

    suspend fun autocompletePlaces(
        query: String,
        /** Visible map target; biases results toward what the user is looking at. */
        mapLatitude: Double? = null,
        mapLongitude: Double? = null,
        /** Place coordinates; used as a bias when far enough from the map point or when no map point is given. */
        placeLatitude: Double? = null,
        placeLongitude: Double? = null,
        sessionToken: String? = null,
    ): List<TourMapApi.PlaceHit> {
        // The tracker's current fix, or null when there is no location.
        val gps: DeviceLocation? = locationTracker.location.value
        return try {
            val results = tourMapApi.autocompletePlaces(
                query = query,
                biases = buildAutocompleteBiases(
                    mapBiasLat = mapLatitude,
                    mapBiasLng = mapLongitude,
                    placeLat = placeLatitude,
                    placeLng = placeLongitude,
                    gpsLat = gps?.latitude,
                    gpsLng = gps?.longitude,
                ),
                sessionToken = sessionToken,
            ).results
            // Cancellation is rethrown below, so a cancelled search shows no error.
            results
        } catch (e: CancellationException) {
            throw e
        } catch (e: TourMapApi.MapApiException) {
            // A Failed error shows its own detail and NotSynced asks the user to sign in; both
            // return an empty list.
            val err = e.error  // stable reference for smart cast
            _message.value = when (err) {
                is TourMapApi.MapApiError.Failed -> err.detail
                TourMapApi.MapApiError.NotSynced -> context.getString(R.string.msg_sign_in_search_places)
            }
            emptyList()
        } catch (e: Exception) {
            // Any other failure shows a generic message, is logged, and returns an empty list.
            _message.value = context.getString(R.string.msg_place_search_failed)
            log.warn(AppLogger.Area.NETWORK, "places_autocomplete_vm_fail", e.message ?: "error")
            emptyList()
        }
    }

    /** Build Autocomplete bias list from config. */
    private fun buildAutocompleteBiases(
        mapBiasLat: Double?,
        mapBiasLng: Double?,
        placeLat: Double?,
        placeLng: Double?,
        gpsLat: Double?,
        gpsLng: Double?,
    ): List<TourMapApi.PlaceBias> {
        // A point exists only when both of its coordinates are non-null.
        val mapPt = mapBiasLat?.let { mapBiasLng?.let { lng -> TourMapApi.PlaceBias(it, lng) } }
        val tourPt = placeLat?.let { placeLng?.let { lng -> TourMapApi.PlaceBias(it, lng) } }
        val gpsPt = gpsLat?.let { gpsLng?.let { lng -> TourMapApi.PlaceBias(it, lng) } }

        // Example with multi-bias on: map at A, place 30 km from A and GPS 80 km from A give [A,
        // GPS], since the place is within 50 km. Each added point must be at least 50 km from
        // every point already listed, so when the place was added, GPS is also checked against it.
        if (mapPt != null && clientConfig.isPlacesMultiBiasSearch) {
            val minDistanceMeters = 50_000.0
            val out = mutableListOf(mapPt)
            fun farEnough(lat: Double, lng: Double) =
                out.all { Geo.distanceMeters(lat, lng, it.latitude, it.longitude) >= minDistanceMeters }
            if (tourPt != null && farEnough(tourPt.latitude, tourPt.longitude)) out.add(tourPt)
            if (gpsPt != null && farEnough(gpsPt.latitude, gpsPt.longitude)) out.add(gpsPt)
            return out
        }

        // With multi-bias off or no map point, only the first of map, place and GPS that exists is
        // sent; if none exists the list is empty.
        return listOfNotNull(mapPt ?: tourPt ?: gpsPt)
    }

    /**
     * Place details after picking a prediction.
     * Pass [sessionToken] to reuse the autocomplete session.
     */
    suspend fun resolvePlaceDetails(placeId: String, sessionToken: String? = null): TourMapApi.PlaceHit? =
        try {
            // On failure other than cancellation, a message is shown, the error is logged and null
            // is returned.
            tourMapApi.placeDetails(placeId, sessionToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _message.value = context.getString(R.string.msg_could_not_load_place)
            log.warn(AppLogger.Area.NETWORK, "places_details_vm_fail", e.message ?: "error")
            null
        }

    /**
     * Saves the reviewed draft. When neither [editingTripId] nor [planningTripId] is set,
     * creates a new trip.
     */
    fun saveTour(onComplete: ((Long) -> Unit)? = null) {
        // Uses the same clamp and validation gate as saveReviewPlan. With busy set, it cancels the
        // interview, then updates the existing trip (edited or planning) or creates a new one, and
        // activates it.
        if (_planBusy.value) return
        val draft = _reviewDraft.value.clampedForSave().withDerivedDayNumbers()
        val validation = draft.validateForSave(reviewDraftBaseline)
        if (!validation.ok) {
            _reviewValidation.value = validation
            _validationFocusNonce.value = _validationFocusNonce.value + 1
            return
        }
        _reviewDraft.value = draft
        _reviewValidation.value = TourValidationResult()
        val title = draft.title.trim()
        viewModelScope.launch {
            _planBusy.value = true
            try {
                userAnsweredInterview = true
                cancelInterview()
                // Captured before planningTripId is cleared. Whether it is null alone chooses
                // between the create-style and edit-style sync below.
                val editingId = editingTripId
                val existingId = editingId ?: planningTripId
                val savedTripId =
                    if (existingId != null) {
                        log.ui("update_tour", "start tripId=$existingId title=$title")
                        tripRepository.updateTripFromDraft(existingId, draft)
                        // Lists the trip and drops its incomplete-interview marker, since it is
                        // now a saved tour.
                        tripRepository.markListedAfterFirstAnswer(existingId)
                        tripRepository.clearInterviewIncomplete(existingId)
                        loadReviewDraftFromRoom(existingId)
                        reviewDraftBaseline = _reviewDraft.value
                        // Clearing planningTripId keeps onCleared and abandonUnansweredCreate from
                        // treating the saved trip as an abandoned create.
                        planningTripId = null
                        existingId
                    } else {
                        log.ui("create_tour", "start title=$title")
                        val readableInput =
                            draft.interests.trim().ifEmpty { context.getString(R.string.interests_default_sightseeing) }
                        // STEADY is the fallback pace for a blank entry.
                        val paceOrDefault = draft.pace.trim().ifEmpty { "STEADY" }
                        val createdTripId =
                            tripRepository.createTrip(
                                title = title,
                                interests = readableInput,
                                pace = paceOrDefault,
                                rollingSummary = draft.rollingSummary.trim(),
                                tourScope = draft.tourScope,
                                startDate = draft.startDate.trim().ifEmpty { null },
                                endDate = draft.endDate.trim().ifEmpty { null },
                                notes = draft.notes.trim(),
                                startTime = draft.startTime.trim(),
                                endTime = draft.endTime.trim(),
                                datesNotes = draft.datesNotes.trim(),
                                transportNotes = draft.transportNotes.trim(),
                                transportPlanKind = draft.transportPlanKind,
                                transportMode = draft.transportMode,
                                maxHoursOnRoad = draft.maxHoursOnRoad.trim(),
                                paceNote = draft.paceNote.trim(),
                            )
                        // createTrip stores the scalar fields; updateTripFromDraft then writes the
                        // rest of the draft.
                        tripRepository.updateTripFromDraft(createdTripId, draft)
                        tripRepository.markListedAfterFirstAnswer(createdTripId)
                        tripRepository.clearInterviewIncomplete(createdTripId)
                        log.ui("create_tour", "ok")
                        createdTripId
                    }
                tripRepository.activateTrip(savedTripId)
                if (editingId == null) {
                    // A planning trip already has its server trip from the interview: the saved plan
                    // goes up on its own, as the screen closes.
                    if (existingId != null) {
                        abandonScope.launch {
                            runCatching { tripSync.syncPayload(savedTripId) }
                                .onFailure { log.warn(AppLogger.Area.UI, "save_tour_sync_failed", it.message ?: "error") }
                        }
                    }
                    // The success message and onComplete come before the server steps below, so
                    // the caller does not wait on the network.
                    _message.value = context.getString(R.string.msg_tour_created)
                    onComplete?.invoke(savedTripId)
                    // Sync failures are only logged; the local save already succeeded.
                    runCatching {
                        val serverTripId = tripSync.ensureServerTripId(savedTripId)
                        tripSync.disableStopAdvanceBarIfSingleStop(savedTripId)
                        tripSync.pushActiveTrip(savedTripId)
                        graphicsRepository.ensureForLocalTrip(savedTripId, serverTripId)
                    }.onFailure {
                        log.warn(AppLogger.Area.UI, "save_tour_sync_failed", it.message ?: "error")
                    }
                } else {
                    // Steps after a failing one are skipped. The logged pushOk records whether all
                    // four ran.
                    val pushResult =
                        runCatching {
                            tripSync.ensureServerTripId(savedTripId)
                            tripSync.syncPayload(savedTripId)
                            tripSync.notifyPlanEdited(savedTripId)
                            tripSync.pushActiveTrip(savedTripId)
                            Unit
                        }
                    pushResult.onFailure {
                        log.warn(AppLogger.Area.UI, "save_tour_sync_failed", it.message ?: "error")
                    }
                    log.ui("update_tour", "ok tripId=$savedTripId pushOk=${pushResult.isSuccess}")
                    tripSync.disableStopAdvanceBarIfSingleStop(savedTripId)
                    onComplete?.invoke(savedTripId)
                    // This is a child of this coroutine, so the finally block runs without waiting
                    // for it. _planBusy clears while saveTourGraphic may still be running.
                    launch { saveTourGraphic(savedTripId) }
                }
            } finally {
                _planBusy.value = false
            }
        }
    }

    fun createTour(onComplete: ((Long) -> Unit)? = null) {
        // Same save path as saveTour, whether the trip is new or already exists.
        saveTour(onComplete)
    }

    /** Cancels the interview and releases the voice, location and audio resources it used. */
    fun cancelInterview() {
        _handsFreeEnabled.value = false
        _ttsSuppressed.value = false
        // Mute is applied both before and after interviewRepository.cancelInterview(), so the
        // repository ends up with the current flag either way. Queued turns are dropped and the
        // mic and GPS are released.
        applyEffectiveMute()
        turnQueue.clear()
        discardActiveRecording()
        voiceSession.release("create_tour")
        locationTracker.release("interview")
        interviewAudioQueue.clear()
        interviewRepository.cancelInterview()
        applyEffectiveMute()
        interviewStarted = false
        lastEnqueuedAudioPath = null
    }

    /**
     * Abandons a new (non-editing) create. If the user answered the interview or the trip
     * is already marked as an incomplete interview, the draft is kept as an incomplete trip;
     * otherwise the placeholder trip is deleted remotely and locally.
     */
    fun abandonUnansweredCreate() {
        // Only for a new create that has a planning trip. planningTripId is cleared synchronously,
        // so a later onCleared does not repeat the cleanup. The rest runs in abandonScope, so it
        // outlives the view model.
        if (editingTripId != null) return
        val id = planningTripId ?: return
        // Capture everything needed synchronously before mutating state.
        val phaseValue = _phase.value
        // The draft comes from the interview repository during Interview, otherwise from the
        // review draft.
        val draftSnapshot =
            if (phaseValue == CreateTourPhase.Interview) interviewRepository.draft.value
            else _reviewDraft.value
        val finishedInterview = userAnsweredInterview
        planningTripId = null
        abandonScope.launch {
            val trip =
                tripRepository.getTrip(id) ?: return@launch
            // A trip already marked as an incomplete interview is kept even if nothing was
            // answered in this session.
            val answeredOrUsedResume =
                finishedInterview || trip.interviewIncomplete
            if (answeredOrUsedResume) {
                // The user talked to the tour planner. Do not delete the incomplete trip.
                runCatching { persistIncompleteCreate(id, draftSnapshot, phaseValue) }
                log.ui("keep_incomplete_interview", "tripId=$id")
            } else {
                val serverId = trip.serverTripId
                // Any failure counts as not deleted remotely, and only a confirmed remote delete
                // clears local links to the server trip.
                val remoteDeleted =
                    runCatching { tripSync.deleteRemote(serverId) }
                        .getOrDefault(false)
                runCatching { tripRepository.deleteTrip(id) }
                if (remoteDeleted) {
                    runCatching { tripSync.deleteLocalLinksTo(serverId, id) }
                }
                log.ui("abandon_unanswered_create", "tripId=$id")
            }
        }
    }

    /**
     * Writes the draft, keeps the trip listed as an in-progress interview (stage 1 in Review), and
     * in Review also pushes it to the server, logging a failed push.
     */
    private suspend fun persistIncompleteCreate(tripId: Long, draft: TourDraft, phase: CreateTourPhase) {
        tripRepository.updateTripFromDraft(tripId, draft)
        val isReviewPhase = phase == CreateTourPhase.Review
        // The trip stays listed as an in-progress interview; the Review phase also records the
        // review stage.
        if (isReviewPhase) tripRepository.markInterviewInProgress(tripId, 1) else tripRepository.markInterviewInProgress(tripId)

        if (isReviewPhase) {
            try {
                tripSync.ensureServerTripId(tripId)
                tripSync.syncPayload(tripId)
            } catch (t: Throwable) {
                log.warn(AppLogger.Area.NETWORK, "incomplete_review_push_failed", t.message ?: "error")
            }
        }
    }

    /**
     * Only the first answer in a session marks the planning trip as an in-progress interview. With
     * no planning trip, just the flag is set.
     */
    private fun markInterviewAnswered() {
        if (userAnsweredInterview) return
        userAnsweredInterview = true
        val tripId = planningTripId ?: return
        viewModelScope.launch {
            try {
                tripRepository.markInterviewInProgress(tripId)
            } catch (_: Throwable) {
                // Failures are ignored; the log line below is written either way
            }
            log.ui("create_tour_answered", "tripId=$tripId listed_incomplete=1")
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun showMessage(text: String) {
        _message.value = text
    }

    fun loadOlderInterviewMessages() {
        interviewRepository.loadOlderMessages()
    }

    /**
     * viewModelScope is cancelled when the view model is cleared, so the keep-or-delete cleanup
     * runs in abandonScope. It follows the same rules as abandonUnansweredCreate.
     */
    override fun onCleared() {
        spotifyAuthPrompt.removePresenter(spotifyAuthPresenter)
        handsFreeKeepAlive.release("create_tour")
        voiceSession.release("create_tour")
        
        // Edit mode never cleans up; the trip id, answered flag, phase and draft are all captured
        // before cancelInterview runs.
        val cleanupTripId = if (editingTripId == null) planningTripId else null
        val keepIncomplete = userAnsweredInterview
        val phase = _phase.value
        val draftSnapshot = if (phase == CreateTourPhase.Interview) {
            interviewRepository.draft.value
        } else {
            _reviewDraft.value
        }
        planningTripId = null
        
        cancelInterview()

        if (cleanupTripId != null) {
            // Keep an answered or already incomplete trip; otherwise delete it remotely and locally.
            abandonScope.launch {
                val trip = tripRepository.getTrip(cleanupTripId) ?: return@launch
                if (keepIncomplete || trip.interviewIncomplete) {
                    runCatching { 
                        persistIncompleteCreate(cleanupTripId, draftSnapshot, phase) 
                    }
                    log.ui("keep_incomplete_interview", "tripId=$cleanupTripId onCleared")
                    return@launch
                }
                val serverId = trip.serverTripId
                val remoteDeleted = runCatching { tripSync.deleteRemote(serverId) }.getOrDefault(false)
                runCatching { tripRepository.deleteTrip(cleanupTripId) }
                if (remoteDeleted) {
                    runCatching { tripSync.deleteLocalLinksTo(serverId, cleanupTripId) }
                }
                log.ui("abandon_unanswered_create", "tripId=$cleanupTripId onCleared")
            }
        }
        super.onCleared()
    }

    /**
     * Runtime check of RECORD_AUDIO. Hands-free, tap-to-speak and the keep-alive paths require it.
     */
    fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    internal fun onGuideSpeechFinished() {
        // Tells the pipeline the guide's question finished playing; applyEffectiveMute calls this
        // when muting interrupts speech.
        interviewRepository.onQuestionPlaybackComplete()
    }

    private fun claimMic(config: VoiceSessionConfig) {
        voiceSession.claim("create_tour", config)
    }

    private suspend fun handsFreeConfig(base: VoiceSessionConfig): VoiceSessionConfig {
        // Only hands-free configs get the stored silence timeout; other configs are returned
        // unchanged.
        if (base.mode != VoiceInputMode.HandsFree) return base
        return base.copy(silenceMs = appSettings.getHandsFreeSilenceMs())
    }

    /** Hands-free: open mic only after guide playback and all queued replies finish. */
    internal fun maybeStartAutoRecording() {
        // The checks return quietly in this order: toggle, phase and permission; an idle, empty
        // audio queue; a Listening pipeline; no recording or start in flight; the drain policy.
        // canUseInterview comes last because it may post a sign-in or offline message.
        if (!_handsFreeEnabled.value || _phase.value != CreateTourPhase.Interview || !hasMicPermission()) return
        val queue = interviewAudioQueue.state.value
        if (queue.isPlaying || queue.queuedCount > 0) return
        if (interviewState.value !is InterviewPipelineState.Listening) return
        if (voiceSession.isRecording || autoMicStartInFlight) return
        if (!InterviewTurnDrainPolicy.shouldStartAutoMic(
                interviewRepository.isPipelineJobActive(),
                turnQueue.isEmpty(),
            )
        ) {
            log.ui(
                "hands_free_defer_pipeline",
                "pipeline=${interviewRepository.isPipelineJobActive()} queued=${turnQueue.size()}",
            )
            return
        }
        if (!canUseInterview()) return
        startAutoRecording()
    }

    private fun startAutoRecording() {
        if (!_handsFreeEnabled.value) return
        if (voiceSession.isRecording || autoMicStartInFlight) return
        // Set before launch. Inside the coroutine, hands-free and recording are checked again,
        // because either may change before it runs.
        autoMicStartInFlight = true
        viewModelScope.launch {
            try {
                if (!_handsFreeEnabled.value || voiceSession.isRecording) return@launch
                val config = handsFreeConfig(VoiceSessionConfig.InterviewHandsFree)
                claimMic(config)
                val started = runCatching { voiceSession.start("create_tour") }.isSuccess
                if (!started) {
                    interviewRepository.onRecordingCancelled()
                    // A failed start switches hands-free off, so maybeStartAutoRecording stops
                    // retrying until the user enables it again.
                    disableHandsFree()
                    _message.value = context.getString(R.string.msg_could_not_start_mic)
                } else {
                    interviewRepository.onRecordingStarted()
                }
            } finally {
                autoMicStartInFlight = false
            }
        }
    }

    internal fun finishHandsFreeRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
    ) {
        // Acts only on a hands-free recording; finishTapRecording below is the tap-to-speak
        // counterpart.
        if (!voiceSession.isRecording) return
        if (voiceSession.activeMode() != VoiceInputMode.HandsFree) return
        submitRecording(autoMessage, quiet, afterSilenceStop)
    }

    internal fun finishTapRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
    ) {
        if (!voiceSession.isRecording) return
        if (voiceSession.activeMode() != VoiceInputMode.TapToSpeak) return
        submitRecording(autoMessage, quiet, afterSilenceStop)
    }

    private fun submitRecording(
        autoMessage: String? = null,
        quiet: Boolean = false,
        afterSilenceStop: Boolean = false,
    ) {
        // Only the "create_tour" holder may submit. The mode is read before stop, while the
        // session is still active.
        if (!voiceSession.isHeldBy("create_tour")) return
        val wasHandsFree = voiceSession.activeMode() == VoiceInputMode.HandsFree
        val file = voiceSession.stop("create_tour")
        // A null file means no audio. The repository is told the recording was cancelled, and for
        // tap recordings that are not quiet a message is shown (autoMessage or the no-speech
        // text). Hands-free recordings never show these messages.
        if (file == null) {
            interviewRepository.onRecordingCancelled()
            if (!quiet && !wasHandsFree) {
                _message.value =
                    autoMessage ?: context.getString(R.string.msg_no_speech_try_again)
            }
            return
        }
        if (autoMessage != null && !wasHandsFree) {
            _message.value = autoMessage
        }
        lastEnqueuedAudioPath = null
        markInterviewAnswered()
        // Here the planning trip comes before the edited trip, unlike persistReviewDraft, and 0 is
        // used when there is neither.
        val tripId = planningTripId ?: editingTripId ?: 0L
        submitOrEnqueueTurn(
            GuideTurnQueueItem(
                turnQueue.nextEphemeralId(),
                tripId,
                null,
                audioFile = file,
                afterSilenceStop = afterSilenceStop,
            ),
        )
    }

    /**
     * Does nothing when not recording; otherwise the audio is thrown away and the repository is
     * told the recording was cancelled.
     */
    fun discardActiveRecording() {
        if (!voiceSession.isRecording) return
        voiceSession.discard("create_tour")
        interviewRepository.onRecordingCancelled()
    }

    /**
     * Returns the edited or planning trip if there is one. Otherwise it creates an unanswered
     * placeholder with the default title and interests and binds the composer to it. If hands-free
     * is active in Interview with mic permission, it acquires the keep-alive for the new trip. A
     * new placeholder always starts unanswered.
     */
    private suspend fun ensureInterviewTripId(): Long {
        editingTripId?.let { return it }
        planningTripId?.let { return it }
        val id = tripRepository.createTrip(
            title = context.getString(R.string.msg_default_tour_title),
            interests = context.getString(R.string.interests_default_sightseeing),
            isUnansweredDraft = true,
        )
        planningTripId = id
        bindComposerTrip(id)
        if (_handsFreeEnabled.value &&
            _phase.value == CreateTourPhase.Interview &&
            !interviewForegroundSession.yieldedToGuide.value &&
            hasMicPermission()
        ) {
            handsFreeKeepAlive.acquire(
                "create_tour",
                context.getString(R.string.notify_hands_free_interview),
                tripId = id,
            )
        }
        userAnsweredInterview = false
        return id
    }

    /**
     * Sign-in and offline failures post a message; the Processing and requireIdle checks fail
     * silently. Example: Processing with allowTurnInFlight true and requireIdle false gives true;
     * Listening with requireIdle true gives false.
     */
    private fun canUseInterview(
        requireIdle: Boolean = false,
        allowTurnInFlight: Boolean = false,
    ): Boolean {
        if (!guideApi.isSignedIn) {
            _message.value = context.getString(R.string.msg_sign_in_continue)
            return false
        }
        if (!networkMonitor.isOnline.value) {
            _message.value = GuideServiceUnavailable.interviewOffline(context)
            return false
        }
        val state = interviewState.value
        if (!allowTurnInFlight && state is InterviewPipelineState.Processing) {
            return false
        }
        if (requireIdle) {
            return state is InterviewPipelineState.Idle ||
                state is InterviewPipelineState.Error
        }
        return true
    }
}
