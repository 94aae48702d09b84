package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.network.ConnectivityMonitor
import com.lanvotia.anyaudioguide.data.prefs.AppPreferences
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.InterviewRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourDraftValidator
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CreateTourViewModel(
    private val interviewRepository: InterviewRepository,
    private val tripRepository: TripRepository,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val tripSync: TripSync,
    private val authRepository: AuthRepository,
    private val log: AppLogger,
    connectivityMonitor: ConnectivityMonitor,
    appPreferences: AppPreferences,
) : ViewModel() {

    private var editingTripId: Long? = null
    private var composerDraftTripId: Long? = null

    val interviewState: StateFlow<InterviewPipelineState> = interviewRepository.state
    val interviewMessages: StateFlow<List<ChatMessageItem>> = interviewRepository.messages
    val pendingInterviewAudioTurnIds: StateFlow<Set<Long>> = interviewRepository.pendingInterviewAudioTurnIds
    val interviewMessagesLoaded: StateFlow<Boolean> = interviewRepository.interviewMessagesLoaded
    val canLoadOlderInterviewMessages: StateFlow<Boolean> = interviewRepository.canLoadOlderInterviewMessages
    val pendingInterviewImagePath: StateFlow<String?> = interviewRepository.pendingInterviewImagePath
    private val _composerDraft = MutableStateFlow("")
    val composerDraft: StateFlow<String> = _composerDraft
    fun setComposerDraft(text: String) {
        _composerDraft.value = text
    }

    private fun bindComposerTrip(tripId: Long?) {
        // A draft typed before any trip was bound is kept. Switching from one bound trip to
        // another, or to null, clears it.
        if (composerDraftTripId != null && tripId != composerDraftTripId) {
            _composerDraft.value = ""
        }
        composerDraftTripId = tripId
    }
    val audioQueueState: StateFlow<InterviewQueueState> = interviewAudioQueue.state
    val recordingProgress: StateFlow<RecordingProgress> = interviewAudioQueue.recordingProgress
    val isOnline: StateFlow<Boolean> = connectivityMonitor.isOnline
    /**
     * Stays false until a user id emits, so debug info is hidden by default.
     */
    val canSeeMessageDebugInfo: StateFlow<Boolean> = authRepository.currentUserId
        .map { userId -> userId == BuildConfig.SUPER_ADMIN_USER_ID }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    /**
     * WhileSubscribed(5_000) keeps the upstream alive for 5 s after the last collector leaves, so
     * a brief resubscribe does not restart it. Until the preference emits, the speed reads as 1f.
     */
    val playbackSpeed: StateFlow<Float> = appPreferences.playbackSpeed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1f)
    val guideStyle: StateFlow<GuideStylePrefs> = appPreferences.guideStyle
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GuideStylePrefs())
    fun placePhotoApiRoot(): String = authRepository.apiRoot()
    suspend fun placePhotoBearer(): String = authRepository.bearerAccessToken()
    val interviewMessage: StateFlow<String> = interviewRepository.message

    // --- Interview interaction ---

    private fun onSpotifyApprove(text: String, audioPath: String?) {
        interviewRepository.appendSpotifyApprove(text, audioPath)
        // The text is always appended. Audio is queued only for a non-blank path.
        if (!audioPath.isNullOrBlank()) {
            interviewAudioQueue.enqueue(audioPath)
        }
    }

    private val _phase = MutableStateFlow<CreateTourPhase>(CreateTourPhase.Interview)
    val phase: StateFlow<CreateTourPhase> = _phase
    val message: StateFlow<String> = interviewRepository.message

    private val _reviewDraft = MutableStateFlow(TourDraft())
    val reviewDraft: StateFlow<TourDraft> = _reviewDraft
    /**
     * The draft is always validated as unpublished. Before the first emission, the empty
     * TourValidationResult is shown.
     */
    val reviewValidation: StateFlow<TourValidationResult> = _reviewDraft
        .map { TourDraftValidator.validate(it, draftIsPublished = false) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TourValidationResult())

    val validationFocusNonce: StateFlow<Int> = MutableStateFlow(0)

    private val _tripPhotos = MutableStateFlow<List<String>>(emptyList())
    val tripPhotos: StateFlow<List<String>> = _tripPhotos

    private val _mode = MutableStateFlow<TourSetupMode>(TourSetupMode.Create)
    val mode: StateFlow<TourSetupMode> = _mode

    private val _reviewDraftBaseline = MutableStateFlow(TourDraft())
    private var reviewDraftBaseline: TourDraft
        get() = _reviewDraftBaseline.value
        set(value) {
            _reviewDraftBaseline.value = value
        }

    /**
     * Only Edit mode can be dirty. In Create mode this stays false however much the draft changes.
     */
    val reviewDirty: StateFlow<Boolean> = combine(
        _mode,
        _reviewDraft,
        _reviewDraftBaseline,
    ) { mode, draft, baseline ->
        mode == TourSetupMode.Edit && draft != baseline
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private var userAnsweredInterview = false
    private var interviewStarted = false
    private var preferAutoMic = false
    private var planningTripId: Long? = null

    private val _handsFreeEnabled = MutableStateFlow(false)
    val handsFreeEnabled: StateFlow<Boolean> = _handsFreeEnabled
    val handsFreeSilenceMs: StateFlow<Long> = appPreferences.handsFreeSilenceMs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1_000L)
    val guideSoundMode: StateFlow<GuideSoundMode> = appPreferences.guideSoundMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GuideSoundMode.AutoNarrate)

    private val _ttsSuppressed = MutableStateFlow(false)
    /**
     * Muted when TTS is suppressed or the sound mode is anything other than AutoNarrate. It starts
     * true, so nothing narrates before both inputs emit.
     */
    val audioMuted: StateFlow<Boolean> = combine(
        _ttsSuppressed,
        guideSoundMode,
    ) { suppressed, mode -> suppressed || mode != GuideSoundMode.AutoNarrate }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * Busy during the Generating phase even when the interview pipeline itself reports no plan
     * work.
     */
    val planBusy: StateFlow<Boolean> = combine(
        interviewState,
        phase,
    ) { interviewState, phase ->
        interviewState.isPlanBusy || phase == CreateTourPhase.Generating
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun initialize(editingTripId: Long?) {
        // A null id leaves all state untouched, so the current Create session continues.
        if (editingTripId == null) return

        cancelInterview()
        // Read before editingTripId is overwritten on the next line, so reopening the same trip
        // can skip the server pull below.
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
                // A failed pull (for example offline) is swallowed so the local Room copy still
                // loads and Review still opens.
                runCatching { tripSync.pullPlanFromServer(editingTripId, applyModerationLocks = false) }
            }
            loadReviewDraftFromRoom(editingTripId)
            // The baseline must be taken after the Room load finishes, so reviewDirty starts false
            // for the freshly loaded draft.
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
        cancelInterview()
        // Clearing editingTripId means a later initialize() for any trip is not treated as the
        // same trip, so it pulls from the server again.
        editingTripId = null
        planningTripId = tripId
        bindComposerTrip(tripId)
        _mode.value = TourSetupMode.Create
        userAnsweredInterview = true
        interviewStarted = false

        viewModelScope.launch {
            val trip = tripRepository.getTrip(tripId)
            // createPhase 1: the trip already reached the review stage
            if (trip?.createPhase != 1) {
                // Failures are swallowed so resuming still works from the local copy. A trip
                // missing from Room has a null createPhase, so it is pulled here and resumes in
                // Interview.
                runCatching { tripSync.pullPlanFromServer(tripId) }
            }
            loadReviewDraftFromRoom(tripId)
            reviewDraftBaseline = _reviewDraft.value
            _tripPhotos.value = tripRepository.getTripImagePaths(tripId)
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
                    // Hands-free starts only when auto mic is preferred and TTS is not suppressed.
                    _handsFreeEnabled.value = preferAutoMic && !_ttsSuppressed.value
                    interviewRepository.resumeIncompleteInterview(tripId, _reviewDraft.value)
                    log.ui("resume_incomplete_interview", "tripId=$tripId")
                }
            }
        }
    }

    private companion object
}
