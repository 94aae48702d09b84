/*
 * Hosts the screen for creating and editing a tour. It collects the CreateTourViewModel's state
 * flows, runs the one-time entry setup, auto-starts the interview and posts queued messages, then
 * hands everything to a top-bar composable and to CreateTourScreenContent, mostly wrapped as State
 * objects. All microphone-dependent actions share one permission launcher: a caller acts at once
 * when the mic is granted, or raises a pending flag and launches the request, and the launcher
 * callback then runs the flagged actions and clears the flags. Photo capture also works in two
 * steps: a prepared camera file is stored in shared state before the chooser opens, so the result
 * handler can use it or delete it. Tips sheets open on their own once per place, tracked by coach
 * flags in AppSettingsRepository, and can also be opened from the top bar.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.rememberUpdatedState
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.CoachEntryPoint
import com.lanvotia.anyaudioguide.ui.components.SectionTipsSheet
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.screenIsInteractive
import com.lanvotia.anyaudioguide.ui.components.seenKey
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.FullScreenImageViewer
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.CreateTourPhase
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel
import com.lanvotia.anyaudioguide.viewmodel.TourSetupMode
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import java.io.File
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.lanvotia.anyaudioguide.ui.components.AppChromeSubTop
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.ui.unit.IntSize
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository

/**
 * Entry arguments pick the flow. editingTripId loads a trip for editing, and resumeTripId resumes
 * an incomplete create. With neither set, the Create interview may start on its own. A non-blank
 * initialEditPlaceType or initialEditPlaceName marks the single-place editor flow.
 */
@Composable
fun CreateTourScreen(
    onBack: () -> Unit,
    onTourCreated: (Long) -> Unit,
    editingTripId: Long? = null,
    resumeTripId: Long? = null,
    onTourDeleted: (() -> Unit)? = null,
    onOpenProfile: (() -> Unit)? = null,
    onOpenSettings: () -> Unit,
    onReportMessage: (ChatMessageItem) -> Unit = {},
    dashboardSeed: String? = null,
    autoMic: Boolean = true,
    startMuted: Boolean = false,
    initialEditPlaceId: Long = 0L,
    initialEditPlaceType: String = "",
    initialEditPlaceName: String = "",
    viewModel: CreateTourViewModel = hiltViewModel(),
) {
    // Every view-model flow is collected with the lifecycle, so collection pauses while the screen
    // is below STARTED and the last value stays in place.
    val phase by viewModel.phase.collectAsStateWithLifecycle()
    val mode by viewModel.mode.collectAsStateWithLifecycle()
    val interviewState by viewModel.interviewState.collectAsStateWithLifecycle()
    val interviewMessages by viewModel.interviewMessages.collectAsStateWithLifecycle()
    val pendingInterviewAudioTurnIds by viewModel.pendingInterviewAudioTurnIds.collectAsStateWithLifecycle()
    val canSeeMessageDebugInfo by viewModel.canSeeMessageDebugInfo.collectAsStateWithLifecycle()
    val canLoadOlderInterviewMessages by viewModel.canLoadOlderInterviewMessages.collectAsStateWithLifecycle()
    // Kept as a MutableState object and not only as a delegate, because the same object is passed
    // to CreateTourScreenContent, which may read or replace it.
    val placePhotoBearerState = remember { mutableStateOf<String?>(null) }
    var placePhotoBearer by placePhotoBearerState
    LaunchedEffect(Unit) {
        // Fetched once when the screen enters composition; any exception from placePhotoBearer
        // becomes null instead of failing the effect.
        placePhotoBearer = runCatching { viewModel.placePhotoBearer() }.getOrNull()
    }
    val recordingProgress by viewModel.recordingProgress.collectAsStateWithLifecycle()
    val isOnline by viewModel.isOnline.collectAsStateWithLifecycle()
    val handsFreeEnabled by viewModel.handsFreeEnabled.collectAsStateWithLifecycle()
    val handsFreeSilenceMs by viewModel.handsFreeSilenceMs.collectAsStateWithLifecycle()
    val audioMuted by viewModel.audioMuted.collectAsStateWithLifecycle()
    val guideSoundMode by viewModel.guideSoundMode.collectAsStateWithLifecycle()
    val queueState by viewModel.audioQueueState.collectAsStateWithLifecycle()
    val playbackSpeed by viewModel.playbackSpeed.collectAsStateWithLifecycle()
    val guideStyle by viewModel.guideStyle.collectAsStateWithLifecycle()
    val pendingInterviewImagePath by viewModel.pendingInterviewImagePath.collectAsStateWithLifecycle()
    val reviewDraft by viewModel.reviewDraft.collectAsStateWithLifecycle()
    val validation by viewModel.reviewValidation.collectAsStateWithLifecycle()
    val reviewDirty by viewModel.reviewDirty.collectAsStateWithLifecycle()
    val validationFocusNonce by viewModel.validationFocusNonce.collectAsStateWithLifecycle()
    val tripPhotos by viewModel.tripPhotos.collectAsStateWithLifecycle()
    val planBusy by viewModel.planBusy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // Remembered so the host state survives recomposition; the message effect below posts into it,
    // and CreateTourScreenContent receives the same instance.
    val snackbarHostState = remember { SnackbarHostState() }
    val input by viewModel.composerDraft.collectAsStateWithLifecycle()
    // Only the permission callback and the auto-start effect in this function touch this flag, so
    // it stays a plain delegate and is not passed to child composables.
    var pendingInterviewStart by remember { mutableStateOf(false) }
    // Set while a conversation start waits for the mic permission.
    val pendingConversationStartState = remember { mutableStateOf(false) }
    var pendingConversationStart by pendingConversationStartState
    val fullScreenImagePathState = remember { mutableStateOf<String?>(null) }
    var fullScreenImagePath by fullScreenImagePathState
    val context = LocalContext.current
    // Holds the file a camera app should write to; launchPhotoChooser sets it before the chooser
    // opens, and onCaptureResult reads and clears it.
    val captureOutputFileState = remember { mutableStateOf<File?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the owner and the view model, so a change to either removes the old observer
    // and registers a fresh one.
    DisposableEffect(lifecycleOwner, viewModel) {
        observeCreateTourLifecycle(lifecycleOwner, viewModel)
    }
    val photoChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        onCaptureResult(viewModel, captureOutputFileState, it)
    }
    // Remembered once. POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
    // older devices are asked for RECORD_AUDIO alone.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // These pending flags are State objects so that CreateTourScreenContent can raise them through
    // onRecordPressStart, onHandsFreePress and requestConversationStart before the request is
    // launched.
    val pendingRecordStartState = remember { mutableStateOf(false) }
    var pendingRecordStart by pendingRecordStartState
    val pendingHandsFreeEnableState = remember { mutableStateOf(false) }
    var pendingHandsFreeEnable by pendingHandsFreeEnableState
    // The mic counts as granted when the result map says true or when a live check passes, so a
    // grant the map does not report as true still lets the pending actions run. Each raised flag
    // is handled on its own, so one grant can start the interview, begin a recording, enable
    // hands-free and start a conversation in the same pass. On denial the three flags are cleared,
    // and pendingInterviewStart is cleared in both outcomes after it has been read.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val micGranted = grants[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (micGranted) {
            viewModel.onMicPermissionGranted()
            // pendingInterviewStart is not reset here; the shared reset after the if-else clears
            // it.
            if (pendingInterviewStart) viewModel.ensureInterviewStarted()
            if (pendingRecordStart) {
                pendingRecordStart = false
                viewModel.onInterviewRecordStart()
            }
            if (pendingHandsFreeEnable) {
                pendingHandsFreeEnable = false
                viewModel.enableHandsFree()
            }
            if (pendingConversationStart) {
                pendingConversationStart = false
                viewModel.startConversationFromReview()
            }
        } else {
            pendingRecordStart = false
            pendingHandsFreeEnable = false
            pendingConversationStart = false
        }
        pendingInterviewStart = false
        Unit
    }
    // Reruns whenever an entry argument changes. Dashboard settings are applied before initialize
    // or resumeIncompleteCreate, and editingTripId wins when both ids are given.
    LaunchedEffect(editingTripId, resumeTripId, dashboardSeed, autoMic, startMuted) {
        viewModel.configureDashboardEntry(dashboardSeed, autoMic, startMuted)
        if (editingTripId != null) {
            viewModel.initialize(editingTripId)
        } else if (resumeTripId != null) {
            viewModel.resumeIncompleteCreate(resumeTripId)
        }
    }
    // showSnackbar suspends until the host is done with the snackbar, so clearMessage runs only
    // after that. A new message value cancels this run and starts over with the new text.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }
    // Keyed on phase and mode as well, so the effect reruns when either changes, and
    // ensureInterviewStarted can be called more than once during a Create entry.
    LaunchedEffect(phase, mode, editingTripId, resumeTripId, autoMic, startMuted) {
        // Auto-start the interview only on a fresh Create entry.
        if (editingTripId == null && resumeTripId == null && phase == CreateTourPhase.Interview && mode == TourSetupMode.Create) {
            // Example: autoMic true and startMuted false gives true, so a missing permission
            // triggers the prompt. With startMuted true, the interview starts without asking, and
            // the prompt is left to onRecordPressStart or onHandsFreePress.
            val needsMicUpFront = autoMic && !startMuted
            if (needsMicUpFront && !viewModel.hasMicPermission()) {
                // The interview should record right away, so ask for the
                // permissions first instead of starting it now.
                pendingInterviewStart = true
                permissionLauncher.launch(requiredPermissions.toTypedArray())
            } else {
                viewModel.ensureInterviewStarted()
            }
        }
    }
    // Example: tripPhotos [a, b] with activePath c gives indexOf -1, which is coerced to 0, so the
    // viewer opens at a. With no trip photos the list is just [c]. Closing the viewer sets the
    // path to null, which removes the viewer from composition.
    fullScreenImagePath?.let { activePath ->
        val paths = tripPhotos.ifEmpty { listOf(activePath) }
        val startIndex = paths.indexOf(activePath).coerceAtLeast(0)
        FullScreenImageViewer(paths, startIndex) { fullScreenImagePath = null }
    }
    // The Interview checks come first, so mode alone decides the title only outside the Interview
    // phase: Edit gives the plan title and Create gives the confirm title.
    val topTitle = when {
        phase == CreateTourPhase.Interview && mode == TourSetupMode.Edit -> stringResource(R.string.create_tour_title_update)
        phase == CreateTourPhase.Interview -> stringResource(R.string.create_tour_title_create)
        mode == TourSetupMode.Edit -> stringResource(R.string.create_tour_title_plan)
        else -> stringResource(R.string.create_tour_title_confirm)
    }
    // Edit review is the one state where the top bar shows a subtitle and the sub-header row is
    // hidden.
    val isEditReview = phase == CreateTourPhase.Review && mode == TourSetupMode.Edit
    // Review is checked before mode, so Edit review and Create review share the confirm texts
    // here.
    val (subHighlight, subSubtitle) = when {
        phase == CreateTourPhase.Review -> stringResource(R.string.create_tour_sub_confirm) to
            stringResource(R.string.create_tour_sub_create_review)
        mode == TourSetupMode.Edit -> stringResource(R.string.create_tour_sub_edit_interview) to
            stringResource(R.string.create_tour_sub_edit_interview_after)
        else -> stringResource(R.string.create_tour_sub_create_interview) to
            stringResource(R.string.create_tour_sub_create_interview_after)
    }
    val entryEditorOpenState = remember { mutableStateOf(false) }
    var entryEditorOpen by entryEditorOpenState
    val showTipsState = remember { mutableStateOf(false) }
    var showTips by showTipsState
    val tipsPlaceState = remember { mutableStateOf(TipsPlace.Interview) }
    var tipsPlace by tipsPlaceState
    val coachScope = rememberCoroutineScope()
    // The repository is reached through a Hilt entry point on the application context, because
    // this composable gets no injection of its own. It is looked up again only if the context
    // changes.
    val coach = remember(context) {
        EntryPointAccessors
            .fromApplication(context.applicationContext, CoachEntryPoint::class.java)
            .appSettingsRepository()
    }
    // Matches the condition that shows the help button in TopBarActions. Null means the current
    // state gets no automatic tips.
    val tipsTarget: TipsPlace? = when {
        phase == CreateTourPhase.Interview -> TipsPlace.Interview
        isEditReview && !entryEditorOpen -> TipsPlace.EditTour
        else -> null
    }
    // Opens the tips sheet for the current place until its seen flag is set,
    // only while the screen is interactive and, for the interview, while
    // hands-free is off.
    LaunchedEffect(tipsTarget, handsFreeEnabled) {
        // Reruns when the target or hands-free changes, so turning hands-free off during the
        // interview can bring up tips that were not yet seen.
        val place = tipsTarget ?: return@LaunchedEffect
        if (!context.screenIsInteractive()) {
            return@LaunchedEffect
        }
        if (place == TipsPlace.Interview && handsFreeEnabled) return@LaunchedEffect
        val closed = place.seenKey()
        // The seen flag is written only in the sheet's dismiss callback below, so until then every
        // rerun of this effect can open the sheet again.
        if (!coach.isCoachFlag(closed)) {
            tipsPlace = place
            showTips = true
        }
    }

    // Leaving Review closes the entry editor, except in the single-place editor flow.
    val placeEditorOnly = initialEditPlaceType.isNotBlank() || initialEditPlaceName.isNotBlank()
    // Outside placeEditorOnly, the editor flag is forced closed on any phase other than Review, so
    // a return to Review starts with the editor closed.
    LaunchedEffect(phase) {
        if (placeEditorOnly) return@LaunchedEffect
        if (phase != CreateTourPhase.Review) {
            entryEditorOpen = false
        }
    }
    // The top-bar slot holds the whole top chrome, which hides itself while the entry editor is
    // open. The snackbar slot is empty; the host state goes to the content instead.
    Scaffold(
        modifier = Modifier.testTag("create_tour_root"),
        topBar = {
            // The top chrome opens the tips for the editor, the interview or the tour itself.
            CreateTourScreenBody(
                entryEditorOpen = entryEditorOpenState,
                topTitle = topTitle,
                isEditReview = isEditReview,
                subHighlight = subHighlight,
                subSubtitle = subSubtitle,
                viewModel = viewModel,
                onBack = onBack,
                onOpenSettings = onOpenSettings,
                phase = rememberUpdatedState(phase),
                guideSoundMode = rememberUpdatedState(guideSoundMode),
                tipsPlace = tipsPlaceState,
                showTips = showTipsState,
            )
        },
        snackbarHost = {},
        containerColor = BrandColors.cream,
        // Scaffold adds no window insets of its own.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        CreateTourScreenContent(
            viewModel = viewModel,
            context = context,
            guideSoundModeDelegate = rememberUpdatedState(guideSoundMode),
            permissionLauncher = permissionLauncher,
            requiredPermissions = requiredPermissions,
            photoChooserLauncher = photoChooserLauncher,
            onReportMessage = onReportMessage,
            onTourDeleted = onTourDeleted,
            onTourCreated = onTourCreated,
            onBack = onBack,
            placeEditorOnly = placeEditorOnly,
            initialEditPlaceName = initialEditPlaceName,
            snackbarHostState = snackbarHostState,
            phaseDelegate = rememberUpdatedState(phase),
            interviewStateDelegate = rememberUpdatedState(interviewState),
            interviewMessagesDelegate = rememberUpdatedState(interviewMessages),
            pendingInterviewAudioTurnIdsDelegate = rememberUpdatedState(pendingInterviewAudioTurnIds),
            recordingProgressDelegate = rememberUpdatedState(recordingProgress),
            isOnlineDelegate = rememberUpdatedState(isOnline),
            handsFreeEnabledDelegate = rememberUpdatedState(handsFreeEnabled),
            queueStateDelegate = rememberUpdatedState(queueState),
            textInputDelegate = rememberUpdatedState(input),
            canLoadOlderInterviewMessagesDelegate = rememberUpdatedState(canLoadOlderInterviewMessages),
            canSeeMessageDebugInfoDelegate = rememberUpdatedState(canSeeMessageDebugInfo),
            pendingInterviewImagePathDelegate = rememberUpdatedState(pendingInterviewImagePath),
            playbackSpeedDelegate = rememberUpdatedState(playbackSpeed),
            guideStyleDelegate = rememberUpdatedState(guideStyle),
            placePhotoBearerDelegate = placePhotoBearerState,
            handsFreeSilenceMsDelegate = rememberUpdatedState(handsFreeSilenceMs),
            pendingHandsFreeEnableDelegate = pendingHandsFreeEnableState,
            pendingRecordStartDelegate = pendingRecordStartState,
            captureOutputFileDelegate = captureOutputFileState,
            fullScreenImagePathDelegate = fullScreenImagePathState,
            reviewDraftDelegate = rememberUpdatedState(reviewDraft),
            modeDelegate = rememberUpdatedState(mode),
            planBusyDelegate = rememberUpdatedState(planBusy),
            tripPhotosDelegate = rememberUpdatedState(tripPhotos),
            reviewValidationDelegate = rememberUpdatedState(validation),
            reviewDirtyDelegate = rememberUpdatedState(reviewDirty),
            pendingConversationStartDelegate = pendingConversationStartState,
            entryEditorOpenDelegate = entryEditorOpenState,
            padding = inner,
        )
    }
    // Tips sheet for the place that opened it.
    if (showTips) {
        // Dismissal hides the sheet at once and records the seen flag in a coroutine from
        // coachScope, which is tied to this composable's lifetime. The key comes from tipsPlace as
        // it stands at dismissal.
        SectionTipsSheet(tipsPlace) {
            showTips = false
            coachScope.launch { coach.setCoachFlag(tipsPlace.seenKey()) }
        }
    }
}
/**
 * Discards its argument and returns Unit, so it fits any ChatMessageItem callback that should do
 * nothing.
 */
private fun ignoreChatMessage(@Suppress("UNUSED_PARAMETER") item: ChatMessageItem) = Unit

/**
 * Thin accessors over State.value, one per state type. Each reads or writes only the receiver's
 * value; a read inside a composable still subscribes that composable to changes.
 */
private fun State<CreateTourPhase>.readPhase(): CreateTourPhase = this.value

private fun State<TourSetupMode>.readMode(): TourSetupMode = this.value

private fun State<InterviewPipelineState>.readInterviewState(): InterviewPipelineState = this.value

private fun State<List<ChatMessageItem>>.readInterviewMessages(): List<ChatMessageItem> = this.value

private fun State<Set<Long>>.readPendingInterviewAudioTurnIds(): Set<Long> = this.value

private fun State<Boolean>.readCanSeeMessageDebugInfo(): Boolean = this.value

private fun State<Boolean>.readCanLoadOlderInterviewMessages(): Boolean = this.value

private fun MutableState<String?>.readPlacePhotoBearer(): String? = this.value

private fun MutableState<String?>.writePlacePhotoBearer(value: String?) {
    this.value = value
}

private fun State<RecordingProgress>.readRecordingProgress(): RecordingProgress = this.value

private fun State<Boolean>.readIsOnline(): Boolean = this.value

private fun State<Boolean>.readHandsFreeEnabled(): Boolean = this.value

private fun State<Long>.readHandsFreeSilenceMs(): Long = this.value

private fun State<Boolean>.readAudioMuted(): Boolean = this.value

private fun State<GuideSoundMode>.readGuideSoundMode(): GuideSoundMode = this.value

private fun State<InterviewQueueState>.readQueueState(): InterviewQueueState = this.value

private fun State<Float>.readPlaybackSpeed(): Float = this.value

private fun State<GuideStylePrefs>.readGuideStyle(): GuideStylePrefs = this.value

private fun State<String?>.readPendingInterviewImagePath(): String? = this.value

private fun State<TourDraft>.readReviewDraft(): TourDraft = this.value

private fun State<TourValidationResult>.readReviewValidation(): TourValidationResult = this.value

private fun State<Boolean>.readReviewDirty(): Boolean = this.value

private fun State<Int>.readValidationFocusNonce(): Int = this.value

private fun State<List<String>>.readTripPhotos(): List<String> = this.value

private fun State<Boolean>.readPlanBusy(): Boolean = this.value

private fun State<String?>.readMessage(): String? = this.value

private fun State<String>.readTextInput(): String = this.value

/**
 * The pending-flag accessors let helper functions that run outside composition raise or clear a
 * flag owned by CreateTourScreen.
 */
private fun MutableState<Boolean>.readPendingInterviewStart(): Boolean = this.value

private fun MutableState<Boolean>.writePendingInterviewStart(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readPendingConversationStart(): Boolean = this.value

private fun MutableState<Boolean>.writePendingConversationStart(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.readFullScreenImagePath(): String? = this.value

private fun MutableState<String?>.writeFullScreenImagePath(value: String?) {
    this.value = value
}

/**
 * Shared by launchPhotoChooser, which writes the prepared file, and by onCaptureResult, which
 * reads the file and then clears it.
 */
private fun MutableState<File?>.readCaptureOutputFile(): File? = this.value

private fun MutableState<File?>.writeCaptureOutputFile(value: File?) {
    this.value = value
}

/**
 * Registers a LifecycleEventObserver and returns a result whose dispose removes it, so the
 * observer lives exactly as long as the effect's keys stay the same. A newly added observer is
 * brought up to the owner's current state, so an owner that is already started delivers ON_START
 * at once.
 */
private fun DisposableEffectScope.observeCreateTourLifecycle(
    lifecycleOwner: LifecycleOwner,
    viewModel: CreateTourViewModel,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(viewModel, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDisposeLifecycleObserver(lifecycleOwner, observer)
}

/**
 * Only ON_START is acted on, so onCreateTourVisible runs each time the owner becomes started,
 * including on a return from the background.
 */
private fun onLifecycleEvent(
    viewModel: CreateTourViewModel,
    @Suppress("UNUSED_PARAMETER") owner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    if (event == Lifecycle.Event.ON_START) {
        viewModel.onCreateTourVisible()
    }
}

// A gallery pick returns a content URI; a camera capture writes into the prepared file.
private fun onCaptureResult(
    viewModel: CreateTourViewModel,
    captureOutputFile: MutableState<File?>,
    result: ActivityResult,
) {
    // The file is read and the state cleared before any branch runs, so a stale file is never
    // matched to a later result.
    val captureFile = captureOutputFile.readCaptureOutputFile()
    val pickedUri = result.data?.data
    captureOutputFile.writeCaptureOutputFile(null)
    // A cancelled or failed result deletes any prepared camera file. When no file was prepared,
    // the safe call skips the delete.
    if (result.resultCode != Activity.RESULT_OK) {
        captureFile?.delete()
        return
    }
    when {
        // A returned URI takes precedence, so a gallery pick wins even though a capture file was
        // prepared.
        pickedUri != null -> viewModel.onInterviewGalleryImagePicked(pickedUri)
        // A camera capture counts only if the file exists and is not empty; for example, a 0-byte
        // file falls to the last branch and is deleted.
        captureFile != null && captureFile.exists() && captureFile.length() > 0L ->
            viewModel.onInterviewImageCaptured(captureFile)
        else -> captureFile?.delete()
    }
}

/**
 * Prepares the capture file and stores it in shared state before launching, because the result
 * arrives in a separate callback that can find the file only through that state.
 */
internal fun launchPhotoChooser(
    viewModel: CreateTourViewModel,
    context: Context,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutputFile: MutableState<File?>,
) {
    val captureFile = viewModel.createInterviewImageCaptureFile()
    captureOutputFile.writeCaptureOutputFile(captureFile)
    // getUriForFile needs a FileProvider registered under the package name plus .fileprovider, and
    // it throws IllegalArgumentException if the file lies outside that provider's configured
    // paths.
    val captureUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        captureFile,
    )
    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        // The grant flags let the camera app write the full-size image to the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
    val pickIntent = Intent(
        Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    ).apply {
        type = "image/*"
    }
    // The gallery pick is the chooser's main intent; the camera capture is offered beside it
    // through EXTRA_INITIAL_INTENTS.
    val chooser = Intent.createChooser(
        pickIntent,
        context.getString(R.string.guide_add_photo_chooser),
    ).apply {
        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
    }
    photoChooserLauncher.launch(chooser)
}

private fun MutableState<Boolean>.readPendingRecordStart(): Boolean = this.value

private fun MutableState<Boolean>.writePendingRecordStart(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readPendingHandsFreeEnable(): Boolean = this.value

private fun MutableState<Boolean>.writePendingHandsFreeEnable(value: Boolean) {
    this.value = value
}

/**
 * Handles at most one pending action per grant, in the order interview start, conversation start,
 * record start, hands-free; lower flags stay raised when a higher one is taken. Unlike the
 * launcher callback in CreateTourScreen, it trusts only the result map for RECORD_AUDIO, and on
 * denial it also clears the view model's current message.
 */
private fun onPermissionsResult(
    viewModel: CreateTourViewModel,
    context: Context,
    pendingInterviewStart: MutableState<Boolean>,
    pendingConversationStart: MutableState<Boolean>,
    pendingRecordStart: MutableState<Boolean>,
    pendingHandsFreeEnable: MutableState<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    results: Map<String, Boolean>,
) {
    val granted = results[Manifest.permission.RECORD_AUDIO] == true
    if (granted) {
        viewModel.onMicPermissionGranted()
        if (pendingInterviewStart.readPendingInterviewStart()) {
            pendingInterviewStart.writePendingInterviewStart(false)
            viewModel.ensureInterviewStarted()
        } else if (pendingConversationStart.readPendingConversationStart()) {
            pendingConversationStart.writePendingConversationStart(false)
            viewModel.startConversationFromReview()
        } else if (pendingRecordStart.readPendingRecordStart()) {
            pendingRecordStart.writePendingRecordStart(false)
            viewModel.onInterviewRecordStart()
        } else if (pendingHandsFreeEnable.readPendingHandsFreeEnable()) {
            pendingHandsFreeEnable.writePendingHandsFreeEnable(false)
            // The unmute hint appears only when enableHandsFree reports success and
            // unmuteHintForHandsFree returns non-null text for the current sound mode.
            if (viewModel.enableHandsFree()) {
                unmuteHintForHandsFree(context, guideSoundMode.readGuideSoundMode())?.let {
                    viewModel.showMessage(it)
                }
            }
        }
    } else {
        pendingInterviewStart.writePendingInterviewStart(false)
        pendingConversationStart.writePendingConversationStart(false)
        pendingRecordStart.writePendingRecordStart(false)
        pendingHandsFreeEnable.writePendingHandsFreeEnable(false)
        viewModel.clearMessage()
    }
}

/**
 * Starts the review conversation at once when the mic is already granted. Otherwise it raises the
 * flag and asks, leaving the start to the permission callback.
 */
internal fun requestConversationStart(
    viewModel: CreateTourViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    pendingConversationStart: MutableState<Boolean>,
) {
    if (viewModel.hasMicPermission()) {
        viewModel.startConversationFromReview()
    } else {
        pendingConversationStart.writePendingConversationStart(true)
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}

/**
 * Same permission pattern for push-to-record: the flag is raised before launching, so the callback
 * that runs later knows to begin recording.
 */
internal fun onRecordPressStart(
    viewModel: CreateTourViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    pendingRecordStart: MutableState<Boolean>,
) {
    if (viewModel.hasMicPermission()) {
        viewModel.onInterviewRecordStart()
    } else {
        pendingRecordStart.writePendingRecordStart(true)
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}

/**
 * With the mic already granted, a successful enableHandsFree may post an unmute hint. After a
 * permission prompt, the callback in CreateTourScreen calls enableHandsFree directly and posts no
 * hint.
 */
internal fun onHandsFreePress(
    viewModel: CreateTourViewModel,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    guideSoundMode: State<GuideSoundMode>,
    pendingHandsFreeEnable: MutableState<Boolean>,
) {
    if (viewModel.hasMicPermission()) {
        if (viewModel.enableHandsFree()) {
            unmuteHintForHandsFree(context, guideSoundMode.readGuideSoundMode())?.let {
                viewModel.showMessage(it)
            }
        }
    } else {
        pendingHandsFreeEnable.writePendingHandsFreeEnable(true)
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}

/**
 * Setting the path to null is what closes the full-screen viewer in CreateTourScreen.
 */
private fun MutableState<String?>.clearFullScreenImagePath() {
    writeFullScreenImagePath(null)
}

private fun MutableState<Boolean>.readEntryEditorOpen(): Boolean = this.value

private fun MutableState<Boolean>.writeEntryEditorOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readShowTips(): Boolean = this.value

private fun MutableState<Boolean>.writeShowTips(value: Boolean) {
    this.value = value
}

private fun MutableState<TipsPlace>.readTipsPlace(): TipsPlace = this.value

/**
 * Builds the DisposableEffectResult by hand; its dispose removes the same observer instance that
 * was added.
 */
private fun onDisposeLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
private fun setTipsPlace(tipsPlace: MutableState<TipsPlace>, place: TipsPlace) {
    tipsPlace.value = place
}

/**
 * Draws the top chrome only while the entry editor is closed, so the editor has the area to
 * itself. Edit review shows the fixed edit-review subtitle in the top bar and skips the
 * sub-header; all other states show the sub-header with subHighlight and subSubtitle.
 */
@Composable
fun CreateTourScreenBody(
    entryEditorOpen: MutableState<Boolean>,
    topTitle: String,
    isEditReview: Boolean,
    subHighlight: String,
    subSubtitle: String,
    viewModel: CreateTourViewModel,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    phase: State<CreateTourPhase>,
    guideSoundMode: State<GuideSoundMode>,
    tipsPlace: MutableState<TipsPlace>,
    showTips: MutableState<Boolean>,
) {
      // ── Top chrome ──
    if (!entryEditorOpen.readEntryEditorOpen()) Column {
        AppChromeTopBar(
            title = topTitle,
            subtitle = if (isEditReview) {
                stringResource(R.string.create_tour_sub_edit_review)
            } else {
                null
            },
            navigationIcon = { BackButton(viewModel, onBack) },
            actions = {
                TopBarActions(
                    onOpenSettings = onOpenSettings,
                    phase = phase,
                    guideSoundMode = guideSoundMode,
                    entryEditorOpen = entryEditorOpen,
                    tipsPlace = tipsPlace,
                    showTips = showTips,
                    isEditReview = isEditReview,
                    viewModel = viewModel,
                )
            },
        )
        if (!isEditReview) {
            AppChromeSubTop(
                highlight = subHighlight,
                rest = "",
                subtitle = subSubtitle,
            )
        }
    }
  }

@Composable
private fun BackButton(viewModel: CreateTourViewModel, onBack: () -> Unit) {
    // Keyed on the view model and onBack, so the click lambda is rebuilt only when one of them
    // changes.
    val onClick = remember(viewModel, onBack) { { abandonAndBack(viewModel, onBack) } }
    IconButton(onClick = onClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.create_tour_back_cd))
    }
}

/**
 * Both view-model cleanups run before onBack, so the unanswered create is abandoned and the
 * interview cancelled before control passes to the caller.
 */
private fun abandonAndBack(viewModel: CreateTourViewModel, onBack: () -> Unit) {
    viewModel.abandonUnansweredCreate()
    viewModel.cancelInterview()
    onBack()
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.TopBarActions(
    onOpenSettings: () -> Unit,
    phase: State<CreateTourPhase>,
    guideSoundMode: State<GuideSoundMode>,
    entryEditorOpen: MutableState<Boolean>,
    tipsPlace: MutableState<TipsPlace>,
    showTips: MutableState<Boolean>,
    isEditReview: Boolean,
    viewModel: CreateTourViewModel,
) {
    // The help button uses the same condition as tipsTarget in CreateTourScreen. Opening tips here
    // ignores the seen flag, so the sheet always appears.
    if (phase.readPhase() == CreateTourPhase.Interview ||
        (isEditReview && !entryEditorOpen.readEntryEditorOpen())
    ) {
        // Keyed only on isEditReview, because tipsPlace and showTips are the remembered state
        // objects from CreateTourScreen and keep their identity.
        val onClick = remember(isEditReview) { { showTipsForTour(isEditReview, tipsPlace, showTips) } }
        IconButton(onClick = onClick) {
            Icon(Icons.AutoMirrored.Filled.Help, stringResource(R.string.tips_open))
        }
    }
    // The sound and settings buttons appear only during the interview.
    if (phase.readPhase() == CreateTourPhase.Interview) {
        val onMute = remember(viewModel) { { cycleSound(viewModel) } }
        IconButton(onClick = onMute, modifier = Modifier.testTag("create_tour_mute")) {
            SoundIcon(guideSoundMode)
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Filled.Settings, stringResource(R.string.tours_settings_cd))
        }
    }
}

private fun showTipsForTour(isEditReview: Boolean, tipsPlace: MutableState<TipsPlace>, showTips: MutableState<Boolean>) {
    // EditTour in edit review and Interview otherwise; because of the caller's condition,
    // "otherwise" can only mean the Interview phase.
    setTipsPlace(tipsPlace, if (isEditReview) TipsPlace.EditTour else TipsPlace.Interview)
    showTips.writeShowTips(true)
}

/**
 * Each press moves the view model to its next GuideSoundMode, and SoundIcon shows the result
 * through the guideSoundMode state.
 */
private fun cycleSound(viewModel: CreateTourViewModel) {
    viewModel.cycleGuideSoundMode()
}

@Composable
private fun SoundIcon(guideSoundMode: State<GuideSoundMode>) {
    // Both when expressions name every GuideSoundMode without an else, so a new mode won't compile
    // until it gets an icon and a description.
    val mode = guideSoundMode.readGuideSoundMode()
    val icon =
        when (mode) {
            GuideSoundMode.Silent -> Icons.AutoMirrored.Filled.VolumeMute
            GuideSoundMode.Cues -> Icons.AutoMirrored.Filled.VolumeDown
            GuideSoundMode.Full -> Icons.AutoMirrored.Filled.VolumeUp
        }
    val desc = when (mode) {
        GuideSoundMode.Silent -> stringResource(R.string.guide_cd_sound_silent)
        GuideSoundMode.Cues -> stringResource(R.string.guide_cd_sound_cues)
        GuideSoundMode.Full -> stringResource(R.string.guide_cd_sound_full)
    }
    Icon(icon, desc, tint = BrandColors.gold)
}
/**
 * Returns a remembered state that holds current. A new state is created whenever current differs
 * from the last key; otherwise the same state is returned.
 */
@Composable
fun sizeState(current: IntSize): State<IntSize> {
    val state = remember(current) { mutableStateOf(current) }
    return state
}

/**
 * A composable getter, because BottomSheetDefaults.ExpandedShape reads the Material theme and is
 * available only during composition.
 */
internal val TourSheetShape: androidx.compose.ui.graphics.Shape
    @Composable get() = BottomSheetDefaults.ExpandedShape
