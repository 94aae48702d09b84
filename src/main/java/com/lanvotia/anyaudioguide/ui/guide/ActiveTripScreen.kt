package com.lanvotia.anyaudioguide.ui.guide

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.pipeline.ActiveTripChatHistoryPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.ui.common.GuideStyleSheet
import com.lanvotia.anyaudioguide.ui.common.PlaybackSpeedSheet
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.BroadcastTourSheet
import com.lanvotia.anyaudioguide.ui.components.CoachEntryPoint
import com.lanvotia.anyaudioguide.ui.components.SectionTipsSheet
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.rememberCyclingEllipsis
import com.lanvotia.anyaudioguide.ui.components.screenIsInteractive
import com.lanvotia.anyaudioguide.ui.components.seenKey
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This is the screen for an open trip. It collects view-model state, owns dialog, sheet and
 * permission state, and returns to setup when the trip ends or never loads.
 */
@Composable
fun ActiveTripScreen(
    onBackToSetup: () -> Unit,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSubscription: () -> Unit = {},
    onReportUser: (label: String, userId: Long, tripId: Long) -> Unit = { _, _, _ -> },
    onReportMessage: (ChatMessageItem) -> Unit = {},
    viewModel: GuideViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val pipelineState by viewModel.pipelineState.collectAsStateWithLifecycle()
    val isOnline by viewModel.isOnline.collectAsStateWithLifecycle()
    val queueStrip by viewModel.queueStrip.collectAsStateWithLifecycle()
    val hasQueuedOfflineMessage by viewModel.hasQueuedOfflineMessage.collectAsStateWithLifecycle()
    val activeTrip by viewModel.activeTrip.collectAsStateWithLifecycle()
    val stops by viewModel.stops.collectAsStateWithLifecycle()
    val chatMessages by viewModel.chatMessages.collectAsStateWithLifecycle()
    val canSeeMessageDebugInfo by viewModel.canSeeMessageDebugInfo.collectAsStateWithLifecycle()
    var placePhotoBearer by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Any failure is swallowed and leaves the bearer null. It is fetched once per entry into
        // composition.
        placePhotoBearer = runCatching { viewModel.placePhotoBearer() }.getOrNull()
    }
    // This re-runs when the trip id changes or connectivity flips. Offline it does nothing, and
    // coming back online triggers the history load again.
    LaunchedEffect(activeTrip?.id, isOnline) {
        if (activeTrip != null && isOnline) viewModel.ensureActiveTripChatHistory()
    }
    val canLoadOlderChat by viewModel.canLoadOlderChat.collectAsStateWithLifecycle()
    val regeneratingAudioTurnIds by viewModel.regeneratingAudioTurnIds.collectAsStateWithLifecycle()
    val suggestedQuickReplyIds by viewModel.suggestedQuickReplyIds.collectAsStateWithLifecycle()
    val showDeleteAudioButton by viewModel.showDeleteAudioButton.collectAsStateWithLifecycle()
    val inlinePlayback by viewModel.inlinePlayback.collectAsStateWithLifecycle()
    val recordingProgress by viewModel.recordingProgress.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val pendingImagePath by viewModel.pendingImagePath.collectAsStateWithLifecycle()
    val handsFreeEnabled by viewModel.handsFreeEnabled.collectAsStateWithLifecycle()
    val handsFreeForceLive by viewModel.handsFreeForceLive.collectAsStateWithLifecycle()
    val cannedIntroBusy by viewModel.cannedIntroBusy.collectAsStateWithLifecycle()
    val handsFreeSilenceMs by viewModel.handsFreeSilenceMs.collectAsStateWithLifecycle()
    val guideSoundMode by viewModel.guideSoundMode.collectAsStateWithLifecycle()
    val guideStyle by viewModel.guideStyle.collectAsStateWithLifecycle()
    val playbackSpeed by viewModel.playbackSpeed.collectAsStateWithLifecycle()
    val gpsEnabled by viewModel.gpsEnabled.collectAsStateWithLifecycle()
    val hostControlsLocked by viewModel.hostControlsLocked.collectAsStateWithLifecycle()
    val showFreeTourCapDialog by viewModel.showFreeTourCapDialog.collectAsStateWithLifecycle()
    // In Sync: whether broadcast is on (owner) and which host we follow (guest).
    val insyncEnabled by viewModel.insyncEnabled.collectAsStateWithLifecycle()
    viewModel.presenceCount.collectAsStateWithLifecycle()
    val presenceChips by viewModel.presenceChips.collectAsStateWithLifecycle()
    val hostDisplayName by viewModel.hostDisplayName.collectAsStateWithLifecycle()
    val insyncLeaderLabel by viewModel.insyncLeaderLabel.collectAsStateWithLifecycle()
    val insyncCatchingUp by viewModel.insyncCatchingUp.collectAsStateWithLifecycle()
    val stopBarHiddenThisSession by viewModel.stopBarHiddenThisSession.collectAsStateWithLifecycle()
    val tripOpenProgress by viewModel.tripOpenProgress.collectAsStateWithLifecycle()
    val chatHistoryRetryPending by viewModel.chatHistoryRetryPending.collectAsStateWithLifecycle()

    val snackbarHostState = remember { SnackbarHostState() }
    val shareInvite = remember { mutableStateOf<ShareInviteContent?>(null) }
    val shareSheetOpen = remember { mutableStateOf(false) }
    val textInput by viewModel.composerDraft.collectAsStateWithLifecycle()
    var quotedMessage by remember { mutableStateOf<ChatMessageItem?>(null) }
    /** Audio message selected for the media controls; resets per trip. */
    var selectedGuideAudioPath by remember(activeTrip?.id) { mutableStateOf<String?>(null) }
    var revealGuideMessageId by remember { mutableStateOf<String?>(null) }
    // Bumping the nonce makes a repeated reveal of the same message id still count as a state
    // change.
    var revealGuideNonce by remember { mutableStateOf(0) }
    // This is recomputed on every recomposition from the manual selection and the path playing
    // inline.
    val selectedGuideMediaMessage = ChatAudioActions.selectedGuideMediaMessage(
        chatMessages = chatMessages,
        selectedAudioPath = selectedGuideAudioPath,
        inlineAudioPath = inlinePlayback.audioPath,
    )

    // Follow the message that is playing inline.
    LaunchedEffect(
        inlinePlayback.audioPath,
        chatMessages,
    ) {
        val liveGuideMessage = ChatAudioActions.selectedGuideMediaMessage(
            chatMessages = chatMessages,
            selectedAudioPath = null,
            inlineAudioPath = inlinePlayback.audioPath,
        )
        // This only overwrites the selection when a playing message is found. When inline playback
        // stops, the last selected message stays selected.
        if (liveGuideMessage != null) selectedGuideAudioPath = liveGuideMessage.audioPath
    }

    /** Permission intents stashed so they can resume after the runtime grant round-trip. */
    var pendingRecordStart by remember { mutableStateOf(false) }
    var pendingHandsFreeEnable by remember { mutableStateOf(false) }

    /** Camera-from-chat: launcher result handler reads these vars; set before launching. */
    var pendingCameraCapture by remember { mutableStateOf(false) }
    var captureOutputFile by remember { mutableStateOf<String?>(null) }

    // -- Media / speed sheets --
    var showStyleDialog by remember { mutableStateOf(false) }
    var showMediaSpeedDialog by remember { mutableStateOf(false) }
    val showGuideOverflow = remember { mutableStateOf(false) }

    // -- Leave tour confirmation --
    var showLeaveConfirm by remember { mutableStateOf(false) }

    // -- Coach mark --
    // Show the section tips once, when a trip is open, hands-free is off and
    // the screen is interactive.
    var showTips by remember { mutableStateOf(false) }
    val coachScope = rememberCoroutineScope()
    val coach = remember(context) {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            CoachEntryPoint::class.java,
        ).appSettingsRepository()
    }
    // This is keyed on hands-free, so turning hands-free off can bring up the tips. The seen flag
    // is written only when the sheet is dismissed, so leaving before dismissing shows the tips
    // again next time.
    LaunchedEffect(activeTrip?.id, handsFreeEnabled) {
        if (activeTrip == null) return@LaunchedEffect
        if (handsFreeEnabled) return@LaunchedEffect
        if (!screenIsInteractive(context)) return@LaunchedEffect
        val seen = coach.isCoachFlag(seenKey(TipsPlace.Guide))
        if (!seen) showTips = true
    }

    // While the leave dialog or tips sheet is open, back goes to them instead. Without a trip,
    // back is not intercepted.
    BackHandler(enabled = activeTrip != null && !showLeaveConfirm && !showTips) {
        showLeaveConfirm = true
    }

    var fullScreenImagePath by remember { mutableStateOf<String?>(null) }

    // -- Tour safety: user action sheet and confirmations --
    /** Presence chip whose safety actions sheet is open. */
    var safetyMenuChip by remember {
        mutableStateOf<PresenceLabels.Chip?>(null)
    }
    /** When set, the block / ban confirmation dialog is shown. */
    var blockTarget by remember {
        mutableStateOf<PresenceLabels.Chip?>(null)
    }
    var banTarget by remember {
        mutableStateOf<PresenceLabels.Chip?>(null)
    }
    val selfUserId by viewModel.selfServerUserId.collectAsStateWithLifecycle()
    // A null role compares as not equal to "owner", so no trip means not an owner.
    val isOwnerEarly = activeTrip?.membershipRole.equals("owner", ignoreCase = true)
    // distinct keeps the first occurrence. The pending image comes last unless a chat message
    // already uses the same path.
    val tripImagePaths = remember(chatMessages, pendingImagePath) {
        buildList {
            chatMessages.forEach { item -> item.imagePath?.let(::add) }
            pendingImagePath?.let(::add)
        }.distinct()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is re-registered when the lifecycle owner or view model changes, and removed on
    // dispose. This keeps events from reaching a stale view model.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event -> viewModel.onLifecycleEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Microphone for recording; POST_NOTIFICATIONS on Android 13+.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun hasMicPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // Either fine or coarse location counts as granted.
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // This tells a trip that never loaded apart from one that ended. Only the second case goes
    // back to setup at once.
    var hadActiveTrip by remember { mutableStateOf(false) }

    val pendingEngage by viewModel.pendingEngage.collectAsStateWithLifecycle()

    // When the trip goes from present to null, the tour has ended, so the screen returns to setup
    // without waiting.
    LaunchedEffect(activeTrip) {
        if (activeTrip != null) {
            hadActiveTrip = true
        } else if (hadActiveTrip) {
            onBackToSetup()
        }
    }
    // The trip may not be loaded yet on a cold start; wait before going back.
    LaunchedEffect(activeTrip, hadActiveTrip) {
        if (activeTrip == null && !hadActiveTrip) {
            delay(5_000L)
            if (activeTrip == null && !hadActiveTrip) onBackToSetup()
        }
    }
    // The pending engage is sent only once a trip is present. The effect re-runs when the trip id
    // changes.
    LaunchedEffect(pendingEngage, activeTrip?.id) {
        if (activeTrip == null || pendingEngage == null) return@LaunchedEffect
        viewModel.consumeEngageAndSend()
    }

    // captureOutputFile is read when the result arrives, not when the launcher was created.
    val photoChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        viewModel.onPhotoResult(context, captureOutputFile, result)
    }

    var pendingRecordAboutImage by remember { mutableStateOf(false) }

    // Each pending flag is cleared before it is acted on, so a later permission result cannot
    // replay an old intent. Recording starts only if the microphone was granted, and the
    // about-image flag is reset either way.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val micGranted = result[Manifest.permission.RECORD_AUDIO] == true
        // Recording requested through the composer or a headset resumes here after the permission
        // round-trip.
        if (pendingRecordStart) {
            pendingRecordStart = false
            if (micGranted) viewModel.startRecording(aboutImage = pendingRecordAboutImage)
            pendingRecordAboutImage = false
        }
        if (pendingHandsFreeEnable) {
            pendingHandsFreeEnable = false
            // A denied microphone turns hands-free back off rather than leaving it on without a
            // microphone.
            if (!micGranted) viewModel.setHandsFreeEnabled(false)
        }
        // The camera step runs whatever the microphone result was. If no capture intent can be
        // built, nothing launches.
        if (pendingCameraCapture) {
            pendingCameraCapture = false
            viewModel.createCaptureIntent(context)?.let { (intent, outputFile) ->
                captureOutputFile = outputFile
                photoChooserLauncher.launch(intent)
            }
        }
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        viewModel.onLocationPermissionResult(result)
    }

    val retryActionLabel = stringResource(R.string.guide_retry)

    // Show each message once; failed chat-history loads get a retry action.
    LaunchedEffect(message) {
        message?.let {
            val showRetry = ActiveTripChatHistoryPolicy.shouldOfferSnackbarRetry(
                message = it,
                retryPending = chatHistoryRetryPending,
            )
            // Multi-line messages stay up longer.
            val duration = if (it.contains('\n')) SnackbarDuration.Long else SnackbarDuration.Short
            val retryAction = retryActionLabel.takeIf { showRetry }
            val result = snackbarHostState.showSnackbar(
                message = it,
                actionLabel = retryAction,
                duration = duration,
            )
            // A retry happens only when the action was offered and then tapped. Any other outcome
            // just clears the message.
            val tapRetry = result == SnackbarResult.ActionPerformed
            if (
                ActiveTripChatHistoryPolicy.shouldRetryAfterSnackbar(
                    actionPerformed = tapRetry,
                    retryOffered = showRetry,
                )
            ) {
                // The message is cleared before the reload. If the reload fails again with the
                // same text, the key still changes from null to that text, so the snackbar shows
                // again.
                viewModel.clearMessage()
                viewModel.ensureActiveTripChatHistory()
            } else {
                viewModel.clearMessage()
            }
        }
    }

    // The view model asks for the microphone grant when a headset needs it.
    LaunchedEffect(Unit) {
        // This collects for as long as the screen is composed. Each request marks a record start
        // as pending, so a grant starts recording right away.
        viewModel.headsetPermissionNeeded.collect {
            pendingRecordStart = true
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }

    // Hands-free needs the microphone; ask for it when it is missing.
    LaunchedEffect(handsFreeEnabled, activeTrip) {
        if (!handsFreeEnabled || activeTrip == null) return@LaunchedEffect
        if (!hasMicPermission(context)) {
            pendingHandsFreeEnable = true
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }

    // Ask for location once per screen entry while GPS is on.
    val askedLocationThisEntry = remember { mutableStateOf(false) }
    LaunchedEffect(gpsEnabled, activeTrip) {
        if (gpsEnabled && activeTrip != null && !hasLocationPermission(context) && !askedLocationThisEntry.value) {
            askedLocationThisEntry.value = true
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // -- Free runtime cap notice --
    if (showFreeTourCapDialog) {
        AaDialog(
            stringResource(R.string.guide_free_tour_cap_title),
            stringResource(R.string.guide_free_tour_cap_body),
            { viewModel.onFreeTourCapDismissed() },
        ) {
            TextButton(onClick = { viewModel.onFreeTourCapDismissed() }) {
                Text(stringResource(android.R.string.cancel))
            }
            TextButton(
                onClick = {
                    viewModel.onFreeTourCapDismissed()
                    onOpenSubscription()
                },
            ) {
                Text(stringResource(R.string.guide_free_tour_cap_upgrade))
            }
        }
    }

    // -- Leave tour confirmation --
    if (showLeaveConfirm) {
        AaDialog(
            stringResource(R.string.leave_tour_title),
            stringResource(R.string.leave_tour_body),
            { showLeaveConfirm = false },
            false,
        ) {
            TextButton(onClick = { showLeaveConfirm = false }) {
                Text(stringResource(android.R.string.cancel))
            }
            TextButton(
                onClick = {
                    showLeaveConfirm = false
                    onBackToSetup()
                },
            ) {
                Text(stringResource(R.string.leave_tour_confirm))
            }
        }
    }

    if (showTips) {
        SectionTipsSheet(
            place = TipsPlace.Guide,
            onDismiss = {
                showTips = false
                coachScope.launch { coach.setCoachFlag(seenKey(TipsPlace.Guide), true) }
            },
        )
    }

    // -- Sheets / dialogs --

    if (showStyleDialog) {
        GuideStyleSheet(
            prefs = guideStyle,
            onPrefsChange = { viewModel.setGuideStyle(it) },
            onDismiss = { showStyleDialog = false },
        )
    }

    if (showMediaSpeedDialog) {
        PlaybackSpeedSheet(
            speed = playbackSpeed,
            enabled = !hostControlsLocked,
            onSpeedChange = { viewModel.setPlaybackSpeed(it) },
            onDismiss = { showMediaSpeedDialog = false },
        )
    }

    // -- Tour safety action sheet --
    // Shown while a presence chip is selected; block and ban open a confirmation dialog.
    safetyMenuChip?.let { chip ->
        val title = activeTrip?.title?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.guide_screen_title_fallback)
        // A null join time selects the status string without a time.
        val since = chip.joinedAtMs
            ?.let { GuestActionsCopy.formatSinceTime(it) }
        val statusText = if (since != null) {
            stringResource(R.string.user_safety_sheet_status, title, since)
        } else {
            stringResource(R.string.user_safety_sheet_status_no_time, title)
        }
        // The user's own chip gets the fixed self colour, and others get a colour derived from
        // their id.
        val dotColor = if (chip.userId == selfUserId) {
            ChatParticipantColors.selfDot
        } else {
            ChatParticipantColors.dotForUserId(chip.userId)
        }
        GuestActionsSheet(
            fullName = chip.fullName,
            statusText = statusText,
            dotColor = dotColor,
            isOwner = isOwnerEarly,
            onDismiss = { safetyMenuChip = null },
            onBan = {
                banTarget = chip
                safetyMenuChip = null
            },
            onReport = {
                val userId = chip.userId
                val reportTripId = activeTrip?.id
                if (userId != null && reportTripId != null) {
                    onReportUser(chip.fullName, userId, reportTripId)
                }
                safetyMenuChip = null
            },
            onBlock = {
                blockTarget = chip
                safetyMenuChip = null
            },
        )
    }

    // Block confirmation
    val blockChip = blockTarget
    if (blockChip != null) {
        val userId = blockChip.userId
        // The confirmation needs a server user id, and a chip without one shows no dialog.
        if (userId != null) {
            AaDialog(
                stringResource(R.string.user_safety_block_title, blockChip.fullName),
                stringResource(R.string.user_safety_block_body),
                { blockTarget = null },
                false,
            ) {
                TextButton(onClick = { blockTarget = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
                TextButton(
                    onClick = {
                        viewModel.blockUser(userId)
                        blockTarget = null
                    },
                ) {
                    Text(stringResource(R.string.user_safety_block_confirm))
                }
            }
        }
    }

    // Ban confirmation
    val banChip = banTarget
    if (banChip != null) {
        val userId = banChip.userId
        // A ban confirmation likewise needs a server user id.
        if (userId != null) {
            AaDialog(
                stringResource(R.string.user_safety_ban_title, banChip.fullName),
                stringResource(R.string.user_safety_ban_body),
                { banTarget = null },
                false,
            ) {
                TextButton(onClick = { banTarget = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
                TextButton(
                    onClick = {
                        viewModel.banUser(userId)
                        banTarget = null
                    },
                ) {
                    Text(stringResource(R.string.user_safety_ban_confirm))
                }
            }
        }
    }

    // -- Derived UI state for top bar / header / input bar --
    val trip = activeTrip
    // This uses the same owner rule as isOwnerEarly, for the chrome below.
    val isOwner = trip?.membershipRole.equals("owner", ignoreCase = true)
    val itineraryEmpty = stops.isEmpty()
    // Owners get the pipeline status copy; guests a sync-based status line.
    val status = trip?.let {
        if (isOwner) {
            guideStatusCopy(
                context = context,
                state = pipelineState,
                online = isOnline,
                itineraryEmpty = itineraryEmpty,
                hasQueuedOfflineMessage = hasQueuedOfflineMessage,
                handsFreeEnabled = handsFreeEnabled,
                handsFreeSilenceSec = (handsFreeSilenceMs / 1000L).toInt(),
            )
        } else {
            guestGuideStatusCopy(
                context = context,
                online = isOnline,
                catchingUp = insyncCatchingUp,
                playing = inlinePlayback.isPlaying,
                sync = insyncLeaderLabel,
                hostName = hostDisplayName,
            )
        }
    }

    /** Short broadcast-state label for the top bar. */
    val broadcastChip = when {
        insyncCatchingUp -> stringResource(R.string.guide_broadcast_catching_up)
        isOwner && insyncEnabled ->
            stringResource(R.string.guide_broadcast_on_leading)
        !isOwner && insyncEnabled ->
            stringResource(R.string.guide_broadcast_on_following)
        else -> stringResource(R.string.guide_broadcast_off)
    }

    // The top-bar subtitle mirrors the status title: hidden while the owner's
    // guide plays, with animated dots while generating, and with the detail
    // appended while recording.
    val generatingDots = rememberCyclingEllipsis(
        isOwner && pipelineState is GuidePipelineState.Generating,
    )
    // The subtitle is null while the owner's guide plays, or when the result is blank. While
    // generating, any trailing ellipsis is stripped from the title before the cycling dots are
    // appended.
    val guideChromeSubtitle = status?.let { copy ->
        if (isOwner && pipelineState is GuidePipelineState.Playing) {
            null
        } else {
            val title = if (isOwner && pipelineState is GuidePipelineState.Generating) {
                ChatAudioActions.stripTrailingEllipsis(copy.title) + generatingDots
            } else {
                copy.title
            }
            // The detail is appended only while recording and only if it is not blank, joined by
            // one space.
            val detail = if (pipelineState is GuidePipelineState.Recording && copy.detail.isNotBlank()) {
                " " + copy.detail
            } else {
                ""
            }
            (title + detail).trim().takeIf { it.isNotBlank() }
        }
    }

    // Owners see the share bar only for shared tours; guests always.
    val showShareBar = trip != null && (!isOwner || trip.isShared)
    // The stop bar needs the trip flag and must not have been hidden this session.
    val showStopBar = trip != null && trip.showStopAdvanceBar && !stopBarHiddenThisSession
    // -- Fullscreen image viewer --
    fullScreenImagePath?.let { path ->
        val startIndex = tripImagePaths.indexOf(path).coerceAtLeast(0)
        val imagePaths = if (tripImagePaths.isEmpty()) listOf(path) else tripImagePaths
        FullScreenImageViewer(
            imagePaths = imagePaths,
            initialIndex = startIndex,
            onDismiss = { fullScreenImagePath = null },
        )
    }
    // -- Broadcast share sheet --
    if (shareSheetOpen.value) {
        val inviteContent = shareInvite.value
        // The invite content may still be null when the sheet opens.
        BroadcastTourSheet(
            content = inviteContent,
            onDismiss = {
                shareSheetOpen.value = false
                shareInvite.value = null
            },
            onSend = { viewModel.sendShareInvite() },
        )
    }

    val cream = BrandColors.cream
    // With zero content insets, the Scaffold padding covers only the top bar.
    val insets = WindowInsets(0, 0, 0, 0)

    Scaffold(
        topBar = {
            ActiveTripTopBar(
                trip = trip,
                subtitle = guideChromeSubtitle,
                showStopBar = showStopBar,
                showShareBar = showShareBar,
                isOwner = isOwner,
                isOnline = isOnline,
                guideSoundMode = guideSoundMode,
                showGuideOverflow = showGuideOverflow,
                tripOpenProgress = tripOpenProgress,
                hostControlsLocked = hostControlsLocked,
                playbackSpeed = playbackSpeed,
                insyncEnabled = insyncEnabled,
                insyncCatchingUp = insyncCatchingUp,
                broadcastChip = broadcastChip,
                presenceChips = presenceChips,
                selfUserId = selfUserId,
                viewModel = viewModel,
                onEditTour = onEditTour,
                onOpenTourSettings = onOpenTourSettings,
                onOpenSettings = onOpenSettings,
                onLeave = { showLeaveConfirm = true },
                onShowTips = { showTips = true },
                onShare = { content ->
                    shareInvite.value = content
                    shareSheetOpen.value = true
                },
                onOpenStyle = { showStyleDialog = true },
                onOpenMediaSpeed = { showMediaSpeedDialog = true },
                onChipClick = { chip -> safetyMenuChip = chip },
            )
        },
        snackbarHost = {},
        containerColor = cream,
        contentWindowInsets = insets,
    ) { padding ->
        ActiveTripContent(
            padding = padding,
            trip = trip,
            status = status,
            context = context,
            tripOpenProgress = tripOpenProgress,
            pipelineState = pipelineState,
            recordingProgress = recordingProgress,
            handsFreeEnabled = handsFreeEnabled,
            handsFreeForceLive = handsFreeForceLive,
            pendingImagePath = pendingImagePath,
            cannedIntroBusy = cannedIntroBusy,
            inlinePlayback = inlinePlayback,
            chatMessages = chatMessages,
            snackbarHostState = snackbarHostState,
            selectedGuideMediaMessage = selectedGuideMediaMessage,
            viewModel = viewModel,
            showStopBar = showStopBar,
            showShareBar = showShareBar,
            onSelectGuideAudioPath = { selectedGuideAudioPath = it },
            onReportMessage = onReportMessage,
            isOnline = isOnline,
            stops = stops,
            hasQueuedOfflineMessage = hasQueuedOfflineMessage,
            suggestedQuickReplyIds = suggestedQuickReplyIds,
            canLoadOlderChat = canLoadOlderChat,
            showDeleteAudioButton = showDeleteAudioButton,
            canSeeMessageDebugInfo = canSeeMessageDebugInfo,
            regeneratingAudioTurnIds = regeneratingAudioTurnIds,
            placePhotoBearer = placePhotoBearer,
            revealGuideMessageId = revealGuideMessageId,
            revealGuideNonce = revealGuideNonce,
            onRevealGuideMessage = { id ->
                revealGuideMessageId = id
                revealGuideNonce++
            },
            onOpenImage = { fullScreenImagePath = it },
            quotedMessage = quotedMessage,
            onQuotedMessageChange = { quotedMessage = it },
            playbackSpeed = playbackSpeed,
            hostControlsLocked = hostControlsLocked,
            onOpenMediaSpeed = { showMediaSpeedDialog = true },
            isOwner = isOwner,
            textInput = textInput,
            permissionLauncher = permissionLauncher,
            requiredPermissions = requiredPermissions,
            guideSoundMode = guideSoundMode,
            photoChooserLauncher = photoChooserLauncher,
            queueStrip = queueStrip,
            onPendingRecordAboutImageChange = { pendingRecordAboutImage = it },
            onPendingRecordStartChange = { pendingRecordStart = it },
            onPendingHandsFreeEnableChange = { pendingHandsFreeEnable = it },
            onPendingCameraCaptureChange = { pendingCameraCapture = it },
            onCaptureOutputFileChange = { captureOutputFile = it },
            onOpenStyle = { showStyleDialog = true },
        )
    }
}
