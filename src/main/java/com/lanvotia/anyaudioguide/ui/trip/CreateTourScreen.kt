package com.lanvotia.anyaudioguide.ui.trip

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
    val phase by viewModel.phase.collectAsStateWithLifecycle()
    val mode by viewModel.mode.collectAsStateWithLifecycle()
    val interviewState by viewModel.interviewState.collectAsStateWithLifecycle()
    val interviewMessages by viewModel.interviewMessages.collectAsStateWithLifecycle()
    val pendingInterviewAudioTurnIds by viewModel.pendingInterviewAudioTurnIds.collectAsStateWithLifecycle()
    val canSeeMessageDebugInfo by viewModel.canSeeMessageDebugInfo.collectAsStateWithLifecycle()
    val canLoadOlderInterviewMessages by viewModel.canLoadOlderInterviewMessages.collectAsStateWithLifecycle()
    // Stays null until the token loads. Any failure also leaves it null instead of throwing out of
    // the effect.
    var placePhotoBearer by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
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
    val snackbarHostState = remember { SnackbarHostState() }
    val input by viewModel.composerDraft.collectAsStateWithLifecycle()
    var pendingInterviewStart by remember { mutableStateOf(false) }
    // Set while a conversation start waits for the mic permission.
    var pendingConversationStart by remember { mutableStateOf(false) }
    var fullScreenImagePath by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    var captureOutputFile by remember { mutableStateOf<String?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, _ -> }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Any result, including a cancelled chooser, clears the pending capture path.
    val photoChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        captureOutputFile = null
    }
    // Built once per composition. POST_NOTIFICATIONS is a runtime permission only from API 33, so
    // older devices ask for the mic alone.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    var pendingRecordStart by remember { mutableStateOf(false) }
    var pendingHandsFreeEnable by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val micGranted = grants[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // The result map alone can read as denied even when the mic is already granted, so the
        // live permission state is checked as well; a denied notification permission never blocks
        // a mic-dependent start.
        if (micGranted) {
            if (pendingRecordStart) {
                pendingRecordStart = false
            }
            if (pendingHandsFreeEnable) {
                pendingHandsFreeEnable = false
                viewModel.enableHandsFreeLiveMic()
            }
            if (pendingConversationStart) {
                pendingConversationStart = false
                viewModel.beginConversation()
            }
        } else {
            // On denial every pending start is dropped, so a later grant made elsewhere cannot
            // fire a start the user asked for earlier.
            pendingRecordStart = false
            pendingHandsFreeEnable = false
            pendingConversationStart = false
        }
        // Cleared on every result, granted or not, so the auto-start effect can ask again the next
        // time its keys change.
        pendingInterviewStart = false
        Unit
    }
    // Entry options are applied before loading a trip. When both ids are set, editingTripId wins
    // and resumeTripId is ignored. The effect runs again whenever any key changes.
    LaunchedEffect(editingTripId, resumeTripId, dashboardSeed, autoMic, startMuted) {
        viewModel.configureDashboardEntry(dashboardSeed, autoMic, startMuted)
        if (editingTripId != null) {
            viewModel.initialize(editingTripId)
        } else if (resumeTripId != null) {
            viewModel.resumeIncompleteCreate(resumeTripId)
        }
    }
    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards. If a new message arrives first, this effect restarts and the older clear never
    // runs.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }
    // Runs again on every change of phase, mode, ids or mic flags, so ensureInterviewStarted can
    // be called more than once per screen.
    LaunchedEffect(phase, mode, editingTripId, resumeTripId, autoMic, startMuted) {
        // Auto-start the interview only on a fresh Create entry.
        if (editingTripId == null && resumeTripId == null && phase == CreateTourPhase.Interview && mode == TourSetupMode.Create) {
            // The mic is needed up front only when it should open unmuted. For example, autoMic =
            // true with startMuted = true starts the interview without asking for permission.
            val needsMicUpFront = autoMic && !startMuted
            if (needsMicUpFront && !viewModel.hasMicPermission()) {
                // The interview should record right away, so ask for the
                // permissions first instead of starting it now.
                pendingInterviewStart = true
                // The interview is not started here; pendingInterviewStart only records that a
                // permission request is in flight.
                permissionLauncher.launch(requiredPermissions.toTypedArray())
            } else {
                viewModel.ensureInterviewStarted()
            }
        }
    }
    // With no trip photos the viewer shows only the tapped image. A path missing from the list
    // gives indexOf -1, which is raised to 0, so the first photo opens. For example, a path not in
    // [a, b] opens at a.
    fullScreenImagePath?.let { activePath ->
        val paths = tripPhotos.ifEmpty { listOf(activePath) }
        val startIndex = paths.indexOf(activePath).coerceAtLeast(0)
        FullScreenImageViewer(paths, startIndex) { fullScreenImagePath = null }
    }
    // Interview in Edit mode must be checked before plain Interview, or edits would show the
    // create title.
    val topTitle = when {
        phase == CreateTourPhase.Interview && mode == TourSetupMode.Edit -> stringResource(R.string.create_tour_title_update)
        phase == CreateTourPhase.Interview -> stringResource(R.string.create_tour_title_create)
        mode == TourSetupMode.Edit -> stringResource(R.string.create_tour_title_plan)
        else -> stringResource(R.string.create_tour_title_confirm)
    }
    val isEditReview = phase == CreateTourPhase.Review && mode == TourSetupMode.Edit
    // Review is matched first, so the review subtitle is the same in Create and Edit modes.
    val (subHighlight, subSubtitle) = when {
        phase == CreateTourPhase.Review -> stringResource(R.string.create_tour_sub_confirm) to
            stringResource(R.string.create_tour_sub_create_review)
        mode == TourSetupMode.Edit -> stringResource(R.string.create_tour_sub_edit_interview) to
            stringResource(R.string.create_tour_sub_edit_interview_after)
        else -> stringResource(R.string.create_tour_sub_create_interview) to
            stringResource(R.string.create_tour_sub_create_interview_after)
    }
    var entryEditorOpen by remember { mutableStateOf(false) }
    var showTips by remember { mutableStateOf(false) }
    var tipsPlace by remember { mutableStateOf(TipsPlace.Interview) }
    val coachScope = rememberCoroutineScope()
    // Looked up once per context, not on every recomposition.
    val coach = remember(context) {
        EntryPointAccessors
            .fromApplication(context.applicationContext, CoachEntryPoint::class.java)
            .appSettingsRepository()
    }
    // Null outside the interview and the edit review, or while the entry editor is open, so no
    // tips open on their own there.
    val tipsTarget: TipsPlace? = when {
        phase == CreateTourPhase.Interview -> TipsPlace.Interview
        isEditReview && !entryEditorOpen -> TipsPlace.EditTour
        else -> null
    }
    // Opens the tips sheet for the current place until its seen flag is set,
    // only while the screen is interactive and, for the interview, while
    // hands-free is off.
    LaunchedEffect(tipsTarget, handsFreeEnabled) {
        val place = tipsTarget ?: return@LaunchedEffect
        if (!screenIsInteractive(context)) {
            return@LaunchedEffect
        }
        // The interview sheet waits while hands-free is on. Because handsFreeEnabled is a key,
        // turning hands-free off runs this check again.
        if (place == TipsPlace.Interview && handsFreeEnabled) return@LaunchedEffect
        // The seen flag is written only when the sheet is closed, so leaving without closing shows
        // it again on the next entry.
        val closed = seenKey(place)
        if (!coach.isCoachFlag(closed)) {
            tipsPlace = place
            showTips = true
        }
    }

    // Leaving Review closes the entry editor, except in the single-place editor flow.
    val placeEditorOnly = initialEditPlaceType.isNotBlank() || initialEditPlaceName.isNotBlank()
    LaunchedEffect(phase) {
        // In the single-place editor flow the editor's open state is left untouched across phase
        // changes.
        if (placeEditorOnly) return@LaunchedEffect
        if (phase != CreateTourPhase.Review) {
            entryEditorOpen = false
        }
    }
    Scaffold(
        modifier = Modifier.testTag("create_tour_root"),
        topBar = {
            CreateTourTopBar(
                title = topTitle,
                isEditReview = isEditReview,
                subHighlight = subHighlight,
                subSubtitle = subSubtitle,
                phase = phase,
                viewModel = viewModel,
                onBack = onBack,
                onOpenSettings = onOpenSettings,
                guideSoundMode = guideSoundMode,
                entryEditorOpen = entryEditorOpen,
                onToggleEntryEditor = { entryEditorOpen = it },
                // The editor-open state decides which place the tips icon opens.
                tipsPlace = if (entryEditorOpen) TipsPlace.Preferences else TipsPlace.EditTour,
                onOpenTips = {
                    tipsPlace = if (entryEditorOpen) TipsPlace.Preferences else TipsPlace.EditTour
                    showTips = true
                },
                onOpenInterviewTips = {
                    tipsPlace = TipsPlace.Interview
                    showTips = true
                },
            )
        },
        snackbarHost = {},
        containerColor = BrandColors.cream,
        // Scaffold adds no window insets of its own.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        CreateTourContent(
            viewModel = viewModel,
            context = context,
            guideSoundMode = guideSoundMode,
            permissionLauncher = permissionLauncher,
            requiredPermissions = requiredPermissions,
            photoChooserLauncher = photoChooserLauncher,
            onReportMessage = onReportMessage,
            onTourDeleted = onTourDeleted,
            onTourCreated = onTourCreated,
            onBack = onBack,
            onOpenProfile = onOpenProfile,
            placeEditorOnly = placeEditorOnly,
            initialEditPlaceId = initialEditPlaceId,
            initialEditPlaceType = initialEditPlaceType,
            initialEditPlaceName = initialEditPlaceName,
            snackbarHostState = snackbarHostState,
            phase = phase,
            interviewState = interviewState,
            interviewMessages = interviewMessages,
            pendingInterviewAudioTurnIds = pendingInterviewAudioTurnIds,
            recordingProgress = recordingProgress,
            isOnline = isOnline,
            handsFreeEnabled = handsFreeEnabled,
            queueState = queueState,
            input = input,
            canLoadOlderInterviewMessages = canLoadOlderInterviewMessages,
            canSeeMessageDebugInfo = canSeeMessageDebugInfo,
            pendingInterviewImagePath = pendingInterviewImagePath,
            playbackSpeed = playbackSpeed,
            guideStyle = guideStyle,
            placePhotoBearer = placePhotoBearer,
            handsFreeSilenceMs = handsFreeSilenceMs,
            pendingHandsFreeEnable = pendingHandsFreeEnable,
            pendingRecordStart = pendingRecordStart,
            captureOutputFile = captureOutputFile,
            onFullScreenImage = { fullScreenImagePath = it },
            reviewDraft = reviewDraft,
            mode = mode,
            planBusy = planBusy,
            tripPhotos = tripPhotos,
            validation = validation,
            validationFocusNonce = validationFocusNonce,
            reviewDirty = reviewDirty,
            pendingConversationStart = pendingConversationStart,
            entryEditorOpen = entryEditorOpen,
            innerPadding = inner,
        )
    }
    // Tips sheet for the place that opened it.
    if (showTips) {
        // The flag is stored for tipsPlace as it is when the sheet closes, which is the place the
        // sheet showed.
        SectionTipsSheet(tipsPlace) {
            showTips = false
            // coachScope is tied to this composable, so the write is cancelled if the screen
            // leaves composition before it finishes.
            coachScope.launch { coach.setCoachFlag(seenKey(tipsPlace)) }
        }
    }
}
