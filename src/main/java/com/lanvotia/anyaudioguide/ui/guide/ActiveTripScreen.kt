/*
 * Runs the guide chat screen for an open trip. The main composable collects the view model's flows
 * into state and keeps screen-local holders for dialogs, sheets, the camera file and pending
 * permission intents. It passes values and holders to the top bar and body composables.
 * Microphone, camera, location and photo requests go out through activity-result launchers. Their
 * callbacks read flags set just before the launch, clear them and then call the view model.
 * Top-level helpers read and write the same MutableState holders so callbacks outside the
 * composable can change what the screen shows.
 */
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
import androidx.compose.runtime.rememberUpdatedState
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
import com.lanvotia.anyaudioguide.viewmodel.TripOpenProgress
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Intent
import androidx.compose.runtime.collectAsState
import java.io.File
import android.app.Activity
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import com.lanvotia.anyaudioguide.domain.model.StorytellingMode

/**
 * Screen root and owner of every screen-local state holder. Children get either the holder itself,
 * so they can write it, or a lambda or State that reads the collected value when called, so they
 * see the latest value. Leaving goes through onBackToSetup, which is called from the leave dialog
 * and from the two trip-presence effects further down.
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
    // collectAsStateWithLifecycle collects only while the screen's lifecycle is at least STARTED.
    // Each value below can lag behind its flow while the screen is in the background and catches
    // up on return.
    val pipelineState by viewModel.pipelineState.collectAsStateWithLifecycle()
    val isOnline by viewModel.isOnline.collectAsStateWithLifecycle()
    val queueStrip by viewModel.queueStrip.collectAsStateWithLifecycle()
    val hasQueuedOfflineMessage by viewModel.hasQueuedOfflineMessage.collectAsStateWithLifecycle()
    val activeTrip by viewModel.activeTrip.collectAsStateWithLifecycle()
    val stops by viewModel.stops.collectAsStateWithLifecycle()
    val chatMessages by viewModel.chatMessages.collectAsStateWithLifecycle()
    val canSeeMessageDebugInfo by viewModel.canSeeMessageDebugInfo.collectAsStateWithLifecycle()
    // Starts as null and is filled in once by the effect below. The holder, not its value, goes to
    // the body so image views can pick up the value whenever it arrives.
    val placePhotoBearerState = remember { mutableStateOf<String?>(null) }
    var placePhotoBearer by placePhotoBearerState
    LaunchedEffect(Unit) {
        // runCatching turns any exception from the view model call into null. The screen then
        // renders without the value instead of failing.
        placePhotoBearer = runCatching { viewModel.placePhotoBearer() }.getOrNull()
    }
    // Keyed on both the trip id and connectivity. Each change while a trip is open and the device
    // is online asks again, so going offline and back online repeats the request.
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
    // The returned State is dropped. Only the lifecycle-bound collection of the flow is kept.
    viewModel.presenceCount.collectAsStateWithLifecycle()
    val presenceChips by viewModel.presenceChips.collectAsStateWithLifecycle()
    val hostDisplayName by viewModel.hostDisplayName.collectAsStateWithLifecycle()
    val insyncLeaderLabel by viewModel.insyncLeaderLabel.collectAsStateWithLifecycle()
    val insyncCatchingUp by viewModel.insyncCatchingUp.collectAsStateWithLifecycle()
    val stopBarHiddenThisSession by viewModel.stopBarHiddenThisSession.collectAsStateWithLifecycle()
    val tripOpenProgress by viewModel.tripOpenProgress.collectAsStateWithLifecycle()
    val chatHistoryRetryPending by viewModel.chatHistoryRetryPending.collectAsStateWithLifecycle()

    // Created here but shown by the body. The message effect below posts into it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept apart from shareSheetOpen because shareInviteAction clears this to null and opens the
    // sheet before the view model's callback delivers the invite. The sheet can therefore be open
    // with null content while the invite loads.
    val shareInvite = remember { mutableStateOf<ShareInviteContent?>(null) }
    val shareSheetOpen = remember { mutableStateOf(false) }
    // The draft is owned by the view model and only read here, so it survives this composable
    // leaving composition.
    val textInput by viewModel.composerDraft.collectAsStateWithLifecycle()
    // The message being replied to. sendComposedMessage copies its author label, text, image path
    // and media id into the next text message and then resets this to null.
    val quotedMessageState = remember { mutableStateOf<ChatMessageItem?>(null) }
    /** Audio message selected for the media controls; resets per trip. */
    val selectedGuideAudioPathState = remember(activeTrip?.id) { mutableStateOf<String?>(null) }
    var selectedGuideAudioPath by selectedGuideAudioPathState
    // The id and the nonce work as a pair. revealGuideMessage sets the id and bumps the nonce, so
    // a second request for the same id still changes state.
    val revealGuideMessageIdState = remember { mutableStateOf<Long?>(null) }
    val revealGuideNonceState = remember { mutableStateOf(0) }
    // Recomputed on every recomposition from the messages, the user's chosen path and the inline
    // playback path. How these inputs are weighed is decided inside ChatAudioActions.
    val selectedGuideMediaMessage = ChatAudioActions.selectedGuideMediaMessage(
        messages = chatMessages,
        selectedAudioPath = selectedGuideAudioPath,
        playbackAudioPath = inlinePlayback.audioPath,
    )

    // Follow the message that is playing inline.
    LaunchedEffect(
        inlinePlayback.audioPath,
        chatMessages,
    ) {
        // Passing null as the selection asks only for the message that matches the inline playback
        // path. A match moves the selection to the playing message. No match leaves the earlier
        // selection in place instead of clearing it.
        val liveGuideMessage = ChatAudioActions.selectedGuideMediaMessage(
            messages = chatMessages,
            selectedAudioPath = null,
            playbackAudioPath = inlinePlayback.audioPath,
        )
        if (liveGuideMessage != null) selectedGuideAudioPath = liveGuideMessage.audioPath
    }

    /** Permission intents stashed so they can resume after the runtime grant round-trip. */
    val pendingRecordStart = remember { mutableStateOf(false) }
    // Set just before permissionLauncher is launched for hands-free. permissionResultHandler
    // clears it and turns hands-free on or off depending on the microphone grant.
    val pendingHandsFreeEnable = remember { mutableStateOf(false) }

    /** Camera-from-chat: launcher result handler reads these vars; set before launching. */
    val pendingCameraCapture = remember { mutableStateOf(false) }
    // The file the camera writes into. It is set by launchPhotoChooser and taken back by
    // photoChooserResult, which resets it to null before acting, so each file is handled by one
    // result at most.
    val captureOutputFile = remember { mutableStateOf<File?>(null) }

    // -- Media / speed sheets --
    val showStyleDialogState = remember { mutableStateOf(false) }
    var showStyleDialog by showStyleDialogState
    val showMediaSpeedDialogState = remember { mutableStateOf(false) }
    var showMediaSpeedDialog by showMediaSpeedDialogState
    // Opened by the overflow icon in the top bar. Each menu entry closes it before doing its own
    // action.
    val showGuideOverflow = remember { mutableStateOf(false) }

    // -- Leave tour confirmation --
    val showLeaveConfirmState = remember { mutableStateOf(false) }
    var showLeaveConfirm by showLeaveConfirmState

    // -- Coach mark --
    // Show the section tips once, when a trip is open, hands-free is off and
    // the screen is interactive.
    val showTipsState = remember { mutableStateOf(false) }
    var showTips by showTipsState
    val coachScope = rememberCoroutineScope()
    // The settings repository comes from a Hilt entry point on the application context rather than
    // from the view model. It is looked up again only if the context changes.
    val coach = remember(context) {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            CoachEntryPoint::class.java,
        ).appSettingsRepository()
    }
    // Runs again whenever the trip id or hands-free changes, and returns early for a missing trip,
    // hands-free on or a non-interactive screen. So switching hands-free off can bring up tips
    // that were never dismissed.
    LaunchedEffect(activeTrip?.id, handsFreeEnabled) {
        if (activeTrip == null) return@LaunchedEffect
        if (handsFreeEnabled) return@LaunchedEffect
        if (!context.screenIsInteractive()) return@LaunchedEffect
        // The seen flag is written when the tips sheet is dismissed. Until that happens, each
        // re-run of this effect can show the sheet again.
        val seen = coach.isCoachFlag(TipsPlace.Guide.seenKey())
        if (!seen) showTips = true
    }

    // Back is intercepted only while a trip is open and neither the leave dialog nor the tips
    // sheet is up. In the other cases the press falls through to the next handler.
    BackHandler(enabled = activeTrip != null && !showLeaveConfirm && !showTips) {
        showLeaveConfirm = true
    }

    val fullScreenImagePathState = remember { mutableStateOf<String?>(null) }
    var fullScreenImagePath by fullScreenImagePathState

    // -- Tour safety: user action sheet and confirmations --
    /** Presence chip whose safety actions sheet is open. */
    val safetyMenuChipState = remember {
        mutableStateOf<PresenceLabels.Chip?>(null)
    }
    var safetyMenuChip by safetyMenuChipState
    /** When set, the block / ban confirmation dialog is shown. */
    var blockTarget by remember {
        mutableStateOf<PresenceLabels.Chip?>(null)
    }
    // Works like blockTarget. Its confirmation dialog calls banUser instead of blockUser.
    var banTarget by remember {
        mutableStateOf<PresenceLabels.Chip?>(null)
    }
    val selfUserId by viewModel.selfServerUserId.collectAsStateWithLifecycle()
    // Needed before the safety sheet to tell it whether the viewer hosts the tour. The same test
    // is repeated further down as isOwner. With no trip or no role the call compares null with
    // "owner" and gives false.
    val isOwnerEarly = activeTrip?.membershipRole.equals("owner", ignoreCase = true)
    // Lists chat images in message order with the pending image last. distinct keeps the first
    // occurrence, so the viewer pages each image once. Example: messages with a, b, a and pending
    // c give [a, b, c].
    val tripImagePaths = remember(chatMessages, pendingImagePath) {
        buildList {
            chatMessages.forEach { item -> item.imagePath?.let(::add) }
            pendingImagePath?.let(::add)
        }.distinct()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and the view model, so the observer is taken down and
    // registered again if either one changes.
    DisposableEffect(lifecycleOwner, viewModel) {
        mlLifecycleDisposableEffect(lifecycleOwner, viewModel, this)
    }

    // Microphone for recording; POST_NOTIFICATIONS on Android 13+.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // A local function with the same name as the top-level one. Calls inside ActiveTripScreen
    // resolve to this one.
    fun hasMicPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Records that a trip has been seen while this screen is composed. This lets the two effects
    // below tell a trip that ended apart from one that has not loaded yet.
    var hadActiveTrip by remember { mutableStateOf(false) }

    val pendingEngage by viewModel.pendingEngage.collectAsStateWithLifecycle()

    // Once a trip has been seen, a later null means it was closed or removed, and the screen goes
    // back to setup at once.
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
    // A pending engage request is sent only once a trip is open. Keying on both values lets a
    // request that arrives before the trip wait for it.
    LaunchedEffect(pendingEngage, activeTrip?.id) {
        if (activeTrip == null || pendingEngage == null) return@LaunchedEffect
        viewModel.consumeEngageAndSend()
    }

    // Shared by the gallery and the camera. launchPhotoChooser prepares the capture file and
    // launches a chooser, and the result comes back here whichever option the user picks.
    val photoChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        photoChooserResult(viewModel, context, captureOutputFile, result)
    }

    // Set when recording about the pending image is waiting for the microphone grant.
    // permissionResultHandler clears it and records only if the microphone was granted.
    val pendingRecordAboutImage = remember { mutableStateOf(false) }

    // Each pending flag is cleared before it is acted on, so a later permission result cannot
    // replay an old intent. Recording starts only if the microphone was granted.
    val guideSoundModeState = rememberUpdatedState(guideSoundMode)
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        permissionResultHandler(
            viewModel,
            context,
            pendingRecordStart,
            pendingRecordAboutImage,
            pendingHandsFreeEnable,
            guideSoundModeState,
            pendingCameraCapture,
            photoChooserLauncher,
            captureOutputFile,
            result,
        )
    }
    // A separate launcher so location results go only to locationPermissionResult and never touch
    // the microphone or camera pending flags.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        locationPermissionResult(viewModel, result)
    }

    // Resolved during composition because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutine below.
    val retryActionLabel = stringResource(R.string.guide_retry)

    // Show each message once; failed chat-history loads get a retry action.
    LaunchedEffect(message) {
        message?.let {
            // Reads chatHistoryRetryPending as it was at the last recomposition. That value
            // decides whether this message gets a retry action.
            val showRetry = ActiveTripChatHistoryPolicy.shouldOfferSnackbarRetry(
                message = it,
                retryPending = chatHistoryRetryPending,
            )
            // Multi-line messages stay up longer.
            val duration = if (it.contains('\n')) SnackbarDuration.Long else SnackbarDuration.Short
            // A null action label shows the snackbar without a button.
            val retryAction = retryActionLabel.takeIf { showRetry }
            val result = snackbarHostState.showSnackbar(
                message = it,
                actionLabel = retryAction,
                duration = duration,
            )
            val tapRetry = result == SnackbarResult.ActionPerformed
            // Both branches clear the message first, so the next message can be posted and shown.
            // Only the retry branch then asks for the chat history again.
            if (
                ActiveTripChatHistoryPolicy.shouldRetryAfterSnackbar(
                    actionPerformed = tapRetry,
                    retryWasOffered = showRetry,
                )
            ) {
                viewModel.clearMessage()
                viewModel.ensureActiveTripChatHistory()
            } else {
                viewModel.clearMessage()
            }
        }
    }

    // The view model asks for the microphone grant when a headset needs it.
    LaunchedEffect(Unit) {
        // Collects for as long as the screen is composed. Each emission marks a recording start as
        // pending and asks for the whole permission list, so recording begins in
        // permissionResultHandler once the microphone is granted.
        viewModel.headsetPermissionNeeded.collect {
            pendingRecordStart.value = true
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }

    // Hands-free needs the microphone; ask for it when it is missing.
    LaunchedEffect(handsFreeEnabled, activeTrip) {
        // Covers hands-free being on while the microphone grant is missing. The pending flag lets
        // permissionResultHandler keep hands-free on if the grant comes, or turn it off with a
        // message if it is refused.
        if (!handsFreeEnabled || activeTrip == null) return@LaunchedEffect
        if (!hasMicPermission(context)) {
            pendingHandsFreeEnable.value = true
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        }
    }

    // Ask for location once per screen entry while GPS is on.
    val askedLocationThisEntry = remember { mutableStateOf(false) }
    LaunchedEffect(gpsEnabled, activeTrip) {
        // Example: GPS on, a trip open, no location grant and not yet asked sets the flag and
        // launches the request. After a refusal, locationPermissionResult turns GPS off, so this
        // stays false afterwards.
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
        // Both buttons dismiss through the view model. The upgrade button then navigates to the
        // subscription screen, after the dismiss call.
        AaDialog(
            stringResource(R.string.guide_free_tour_cap_title),
            stringResource(R.string.guide_free_tour_cap_body),
            { viewModel.dismissFreeTourCapDialog() },
        ) {
            TextButton(onClick = { viewModel.dismissFreeTourCapDialog() }) {
                Text(stringResource(android.R.string.cancel))
            }
            TextButton(
                onClick = {
                    viewModel.dismissFreeTourCapDialog()
                    onOpenSubscription()
                },
            ) {
                Text(stringResource(R.string.guide_free_tour_cap_upgrade))
            }
        }
    }

    // -- Leave tour confirmation --
    if (showLeaveConfirm) {
        // Cancel and the dismiss lambda only hide the dialog. onBackToSetup is called from this
        // dialog only through the Leave button, after the dialog is hidden.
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
                Text(stringResource(R.string.leave_tour_leave))
            }
        }
    }

    if (showTips) {
        // Dismissing hides the sheet at once and saves the seen flag in a coroutine on coachScope,
        // which is tied to this screen's composition.
        SectionTipsSheet(
            place = TipsPlace.Guide,
            onDismiss = {
                showTips = false
                coachScope.launch { coach.setCoachFlag(TipsPlace.Guide.seenKey()) }
            },
        )
    }

    // -- Sheets / dialogs --

    if (showStyleDialog) {
        GuideStyleSheet(
            style = guideStyle,
            onStyleChange = { viewModel.setGuideStyle(it) },
            onDismiss = { showStyleDialog = false },
        )
    }

    if (showMediaSpeedDialog) {
        // Speed changes are turned off while host controls are locked. The sheet can still open
        // from elsewhere and show the current speed.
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
        val since = chip.joinedAtMs
            ?.let { GuestActionsCopy.formatSinceTime(it) }
        val statusText = if (since != null) {
            stringResource(R.string.user_safety_sheet_status, title, since)
        } else {
            stringResource(R.string.user_safety_sheet_status_no_time, title)
        }
        // The viewer's own chip gets the fixed self colour. Other chips get a colour chosen by
        // their user id, which can be null.
        val dotColor = if (chip.userId == selfUserId) {
            ChatParticipantColors.selfDot
        } else {
            ChatParticipantColors.dotForUserId(chip.userId)
        }
        GuestActionsSheet(
            name = chip.fullName,
            status = statusText,
            accent = dotColor,
            isHost = isOwnerEarly,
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
                        viewModel.blockUser(userId, blockChip.fullName)
                        blockTarget = null
                    },
                ) {
                    Text(stringResource(R.string.user_safety_block))
                }
            }
        }
    }

    // Ban confirmation
    val banChip = banTarget
    if (banChip != null) {
        val userId = banChip.userId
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
                        viewModel.banUser(userId, banChip.fullName)
                        banTarget = null
                    },
                ) {
                    Text(stringResource(R.string.user_safety_ban))
                }
            }
        }
    }

    // -- Derived UI state for top bar / header / input bar --
    val trip = activeTrip
    val isOwner = trip?.membershipRole.equals("owner", ignoreCase = true)
    // True when the trip has no stops loaded. It goes into the owner status copy through
    // itineraryEmpty.
    val itineraryEmpty = stops.isEmpty()
    // Owners get the pipeline status copy; guests a sync-based status line.
    val status = trip?.let {
        if (isOwner) {
            guideStatusCopy(
                context = context,
                state = pipelineState,
                isOnline = isOnline,
                itineraryEmpty = itineraryEmpty,
                hasQueuedOfflineMessage = hasQueuedOfflineMessage,
                handsFree = handsFreeEnabled,
                handsFreeSilenceSec = (handsFreeSilenceMs / 1000L).toInt(),
            )
        } else {
            guestGuideStatusCopy(
                context = context,
                isOnline = isOnline,
                catchingUp = insyncCatchingUp,
                isPlaying = inlinePlayback.isPlaying,
                leaderLabel = insyncLeaderLabel,
                hostDisplayName = hostDisplayName,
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
    // Example: an owner generating with the title "Preparing…" shows "Preparing" followed by the
    // animated dots. A recording state with the detail "Listening" appends " Listening" for either
    // role. A blank result becomes null, and an owner's Playing state gives null.
    val guideChromeSubtitle = status?.let { copy ->
        if (isOwner && pipelineState is GuidePipelineState.Playing) {
            null
        } else {
            val title = if (isOwner && pipelineState is GuidePipelineState.Generating) {
                ChatAudioActions.stripTrailingEllipsis(copy.title) + generatingDots
            } else {
                copy.title
            }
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
    // Needs the trip's own setting and no hide for this session. Either one turning off removes
    // the stop bar.
    val showStopBar = trip != null && trip.showStopAdvanceBar && !stopBarHiddenThisSession
    // -- Fullscreen image viewer --
    fullScreenImagePath?.let { path ->
        val startIndex = tripImagePaths.indexOf(path).coerceAtLeast(0)
        // With no trip images, the tapped path alone is shown.
        val imagePaths = if (tripImagePaths.isEmpty()) listOf(path) else tripImagePaths
        FullScreenImageViewer(
            imagePaths = imagePaths,
            initialIndex = startIndex,
            onDismiss = { fullScreenImagePath = null },
        )
    }
    // -- Broadcast share sheet --
    if (shareSheetOpen.value) {
        // Closing the sheet also clears the invite, so the next open starts without stale content.
        // Refresh replaces the invite when the view model calls back.
        val inviteContent = shareInvite.value
        BroadcastTourSheet(
            content = inviteContent,
            onDismiss = {
                shareSheetOpen.value = false
                shareInvite.value = null
            },
            onRefresh = { viewModel.shareInvite { shareInvite.value = it } },
        )
    }

    val cream = BrandColors.cream
    // Zero insets stop Scaffold from padding the body for system bars. The padding passed to the
    // body then comes from the top bar alone.
    val insets = WindowInsets(0, 0, 0, 0)

    // rememberUpdatedState wraps plain collected values as State objects that keep their identity
    // across recompositions while their value follows the latest one.
    Scaffold(
        topBar = {
            ActiveTripScreenContent(
                trip = trip,
                guideChromeSubtitle = guideChromeSubtitle,
                showStopBar = showStopBar,
                showShareBar = showShareBar,
                showLeaveConfirm = showLeaveConfirmState,
                viewModel = viewModel,
                isOnline = rememberUpdatedState(isOnline),
                guideSoundMode = guideSoundModeState,
                showGuideOverflow = showGuideOverflow,
                isOwner = isOwner,
                onEditTour = onEditTour,
                onOpenTourSettings = onOpenTourSettings,
                onOpenSettings = onOpenSettings,
                showTips = showTipsState,
                tripOpenProgress = rememberUpdatedState(tripOpenProgress),
                shareInvite = shareInvite,
                shareSheetOpen = shareSheetOpen,
                showStyleDialog = showStyleDialogState,
                hostControlsLocked = rememberUpdatedState(hostControlsLocked),
                showMediaSpeedDialog = showMediaSpeedDialogState,
                playbackSpeed = rememberUpdatedState(playbackSpeed),
                insyncEnabled = rememberUpdatedState(insyncEnabled),
                insyncCatchingUp = rememberUpdatedState(insyncCatchingUp),
                broadcastChip = broadcastChip,
                presenceChips = rememberUpdatedState(presenceChips),
                selfUserId = rememberUpdatedState(selfUserId),
                safetyMenuChip = safetyMenuChipState,
            )
        },
        snackbarHost = {},
        containerColor = cream,
        contentWindowInsets = insets,
    ) { padding ->
        activeTripContent(
            trip = trip,
            status = status,
            context = context,
            tripOpenProgress = { tripOpenProgress },
            pipelineState = { pipelineState },
            recordingProgress = { recordingProgress },
            handsFreeEnabled = { handsFreeEnabled },
            handsFreeForceLive = { handsFreeForceLive },
            pendingImagePath = { pendingImagePath },
            cannedIntroBusy = { cannedIntroBusy },
            inlinePlayback = { inlinePlayback },
            chatMessages = { chatMessages },
            snackbarHostState = snackbarHostState,
            selectedGuideMediaMessage = selectedGuideMediaMessage,
            viewModel = viewModel,
            showStopBar = showStopBar,
            showShareBar = showShareBar,
            selectedGuideAudioPath = selectedGuideAudioPathState,
            onReportMessage = onReportMessage,
            isOnline = { isOnline },
            stops = { stops },
            hasQueuedOfflineMessage = { hasQueuedOfflineMessage },
            suggestedQuickReplyIds = { suggestedQuickReplyIds },
            canLoadOlderChat = { canLoadOlderChat },
            showDeleteAudioButton = { showDeleteAudioButton },
            canSeeMessageDebugInfo = { canSeeMessageDebugInfo },
            regeneratingAudioTurnIds = { regeneratingAudioTurnIds },
            placePhotoBearer = placePhotoBearerState,
            revealGuideMessageId = revealGuideMessageIdState,
            revealGuideNonce = revealGuideNonceState,
            fullScreenImagePath = fullScreenImagePathState,
            quotedMessage = quotedMessageState,
            playbackSpeed = { playbackSpeed },
            hostControlsLocked = { hostControlsLocked },
            showMediaSpeedDialog = showMediaSpeedDialogState,
            isOwner = isOwner,
            textInput = { textInput },
            permissionLauncher = permissionLauncher,
            requiredPermissions = requiredPermissions,
            guideSoundMode = { guideSoundMode },
            photoChooserLauncher = photoChooserLauncher,
            queueStrip = { queueStrip },
            pendingRecordAboutImage = pendingRecordAboutImage,
            pendingRecordStart = pendingRecordStart,
            pendingHandsFreeEnable = pendingHandsFreeEnable,
            pendingCameraCapture = pendingCameraCapture,
            captureOutputFile = captureOutputFile,
            showStyleDialog = showStyleDialogState,
            padding = padding,
        )
    }
}
/**
 * Registers an ON_START observer and returns a dispose result that removes it. ON_START fires on
 * every return to the foreground, and also right after registration when the lifecycle is already
 * started. So both view model calls also run on first display.
 */
@Suppress("unused")
private val mlLifecycleDisposableEffect: (
    LifecycleOwner,
    GuideViewModel,
    DisposableEffectScope,
) -> DisposableEffectResult =
    { lifecycleOwner, viewModel, effectScope ->
        // Re-sync location state when the screen returns to the foreground, e.g. from Settings.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    viewModel.syncLocationTrackingOnForeground()
                    viewModel.refreshActiveTripAfterSettings()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        effectScope.onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

/**
 * Plain accessor over a state holder. It only reads or writes .value.
 */
private fun isHadActiveTrip(state: MutableState<Boolean>): Boolean = state.value

private fun setHadActiveTrip(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Returns the current engage request from the given State, or null when none is pending.
 */
private fun pendingEngageRequest(state: State<EngageRequest?>): EngageRequest? = state.value

/**
 * Only RECORD_AUDIO is checked here. POST_NOTIFICATIONS in requiredPermissions does not affect
 * whether recording may start.
 */
private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

private fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Either a fine or a coarse grant counts as having location.
 */
private fun hasLocationPermission(context: Context): Boolean {
    val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    return fine || coarse
}

/**
 * Playback resumes on every outcome, balancing holdPlaybackForCamera in launchPhotoChooser. The
 * capture file is taken and cleared before any branch, so a later result cannot reuse it.
 */
private fun photoChooserResult(
    viewModel: GuideViewModel,
    context: Context,
    captureOutput: MutableState<File?>,
    result: ActivityResult,
) {
    viewModel.resumePlaybackAfterCamera()
    val captured = captureOutputFile(captureOutput)
    setCaptureOutputFile(captureOutput, null)
    // A cancelled or failed result deletes the prepared file, whether or not the camera wrote into
    // it.
    if (result.resultCode != Activity.RESULT_OK) {
        captured?.delete()
        return
    }
    // A gallery pick returns a URI; a camera capture writes into the prepared file instead.
    val pickedUri = result.data?.data
    if (pickedUri != null) {
        viewModel.onGalleryImagePicked(pickedUri)
    } else if (captured != null && captured.exists() && captured.length() > 0L) {
        viewModel.onImageCaptured(captured)
    } else {
        captured?.delete()
        viewModel.showMessage(context.getString(R.string.guide_photo_cancelled))
    }
}

/**
 * Prepares a camera output file, exposes it through FileProvider and launches a chooser that
 * offers the gallery plus the camera. Playback is held during the launch and resumed in
 * photoChooserResult or on launch failure.
 */
private fun launchPhotoChooser(
    viewModel: GuideViewModel,
    context: Context,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutput: MutableState<File?>,
) {
    // The file is stored in captureOutput before the launch so photoChooserResult can find it.
    // FileProvider.getUriForFile needs a provider whose authority is the package name plus
    // ".fileprovider".
    val captureFile = viewModel.createImageCaptureFile()
    setCaptureOutputFile(captureOutput, captureFile)
    val captureUri =
        FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            captureFile,
        )
    val cameraIntent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            // Read and write flags on the intent cover the app that receives this exact intent.
            // The loop below grants them explicitly to each matching camera app.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    // Every camera app that may handle the intent needs access to the output URI.
    context.packageManager.queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY).forEach { resolveInfo ->
        context.grantUriPermission(
            resolveInfo.activityInfo.packageName,
            captureUri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }
    val galleryIntent =
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
    // The chooser offers the gallery and adds the camera as an extra option.
    val chooser =
        Intent.createChooser(
            galleryIntent,
            context.getString(R.string.guide_add_photo_chooser),
        ).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        }
    // ActivityNotFoundException is a RuntimeException, so a chooser that cannot launch resumes
    // playback and shows the cancelled message. The capture file stays in captureOutput until the
    // next launch or result.
    viewModel.holdPlaybackForCamera()
    try {
        photoChooserLauncher.launch(chooser)
    } catch (_: RuntimeException) {
        viewModel.resumePlaybackAfterCamera()
        viewModel.showMessage(context.getString(R.string.guide_photo_cancelled))
    }
}

private fun isPendingRecordAboutImage(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingRecordAboutImage(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// Readers and writers of the screen's state holders, shared with ActiveTripScreenKt.kt.
private fun isPendingRecordStart(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingRecordStart(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPendingHandsFreeEnable(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingHandsFreeEnable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPendingCameraCapture(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingCameraCapture(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHandsFreeEnabled(state: State<Boolean>): Boolean = state.value

private fun currentGuideSoundMode(state: State<GuideSoundMode>): GuideSoundMode = state.value

private fun captureOutputFile(state: MutableState<File?>): File? = state.value

private fun setCaptureOutputFile(state: MutableState<File?>, file: File?) {
    state.value = file
}

/**
 * Writers used by the top bar and overflow menu. Each one just stores the given value in the
 * holder.
 */
internal fun setShowGuideOverflow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setShowTips(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowStyleDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowMediaSpeedDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShareInvite(state: MutableState<ShareInviteContent?>, content: ShareInviteContent?) {
    state.value = content
}

private fun setShareSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setSafetyMenuChip(state: MutableState<PresenceLabels.Chip?>, chip: PresenceLabels.Chip?) {
    state.value = chip
}

internal fun readPlaybackSpeed(state: State<Float>): Float = state.value

internal fun readInsyncEnabled(state: State<Boolean>): Boolean = state.value

/**
 * Results are read by permission name. A permission that was not part of this request is missing
 * from the map and counts as not granted, so a CAMERA-only request gives micGranted false. Each
 * pending flag is checked on its own, in order, so several pending intents can all be settled by
 * one result.
 */
private fun permissionResultHandler(
    viewModel: GuideViewModel,
    context: Context,
    pendingRecordStart: MutableState<Boolean>,
    pendingRecordAboutImage: MutableState<Boolean>,
    pendingHandsFreeEnable: MutableState<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    pendingCameraCapture: MutableState<Boolean>,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutput: MutableState<File?>,
    results: Map<String, Boolean>,
) {
    val micGranted = results[Manifest.permission.RECORD_AUDIO] == true
    val cameraGranted = results[Manifest.permission.CAMERA] == true
    viewModel.logPermissionResult(results)
    if (micGranted) {
        // Runs whenever the microphone is granted, whatever was pending.
        viewModel.onMicPermissionGranted()
    }
    if (isPendingRecordStart(pendingRecordStart)) {
        setPendingRecordStart(pendingRecordStart, false)
        if (micGranted) {
            viewModel.onRecordStart()
        } else {
            viewModel.showMessage(context.getString(R.string.guide_mic_required_record))
        }
    }
    if (isPendingRecordAboutImage(pendingRecordAboutImage)) {
        setPendingRecordAboutImage(pendingRecordAboutImage, false)
        if (micGranted) {
            viewModel.onRecordAboutPendingImage()
        } else {
            viewModel.showMessage(context.getString(R.string.guide_mic_required_record))
        }
    }
    if (isPendingHandsFreeEnable(pendingHandsFreeEnable)) {
        setPendingHandsFreeEnable(pendingHandsFreeEnable, false)
        if (micGranted) {
            viewModel.setHandsFreeEnabled(true)
            // The hint depends on the sound mode at the moment the result arrives. A null hint
            // shows nothing.
            unmuteHintForHandsFree(context, currentGuideSoundMode(guideSoundMode))?.let { hint ->
                viewModel.showMessage(hint)
            }
        } else {
            // A refusal turns hands-free off explicitly, undoing a toggle that may already have
            // been stored as on.
            viewModel.setHandsFreeEnabled(false)
            viewModel.showMessage(context.getString(R.string.guide_mic_required_hands_free))
        }
    }
    if (isPendingCameraCapture(pendingCameraCapture)) {
        setPendingCameraCapture(pendingCameraCapture, false)
        if (cameraGranted) {
            launchPhotoChooser(viewModel, context, photoChooserLauncher, captureOutput)
        } else {
            viewModel.showMessage(context.getString(R.string.guide_camera_required))
        }
    }
}

/**
 * Either fine or coarse counts as granted. On refusal GPS is turned off, so the ask effect's
 * condition becomes false and it does not ask again.
 */
private fun locationPermissionResult(
    viewModel: GuideViewModel,
    results: Map<String, Boolean>,
) {
    viewModel.logPermissionResult(results)
    val granted =
        results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (granted) {
        viewModel.syncLocationTrackingOnForeground()
    } else {
        viewModel.setGpsEnabled(false)
    }
}

/**
 * Only CAMERA is checked and requested. The gallery is offered inside the same chooser, so a
 * refused camera means no chooser opens at all.
 */
internal fun onPhotoPress(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingCameraCapture: MutableState<Boolean>,
    viewModel: GuideViewModel,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutput: MutableState<File?>,
) {
    if (!hasCameraPermission(context)) {
        // Defer the launch until the CAMERA permission is granted.
        setPendingCameraCapture(pendingCameraCapture, true)
        permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
    } else {
        launchPhotoChooser(viewModel, context, photoChooserLauncher, captureOutput)
    }
}

// Hands-free toggle with microphone permission handling.
@Suppress("unused")
internal val mlOnHandsFreePress:
    (
        GuideViewModel,
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        List<String>,
        Context,
        State<Boolean>,
        MutableState<Boolean>,
        State<GuideSoundMode>,
    ) -> Unit =
    { viewModel, permissionLauncher, requiredPermissions, context, handsFreeEnabled, pendingHandsFreeEnable, guideSoundMode ->
        if (isHandsFreeEnabled(handsFreeEnabled)) {
            viewModel.setHandsFreeEnabled(false)
        } else if (!hasMicPermission(context)) {
            setPendingHandsFreeEnable(pendingHandsFreeEnable, true)
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            viewModel.setHandsFreeEnabled(true)
            unmuteHintForHandsFree(context, currentGuideSoundMode(guideSoundMode))?.let { hint ->
                viewModel.showMessage(hint)
            }
        }
    }

/**
 * Accessors for the once-per-entry location flag held by ActiveTripScreen.
 */
@Suppress("unused")
private val mlIsAskedLocationThisEntry: (MutableState<Boolean>) -> Boolean =
    { state -> state.value }

@Suppress("unused")
private val mlSetAskedLocationThisEntry: (MutableState<Boolean>, Boolean) -> Unit =
    { state, newValue ->
        state.value = newValue
    }

/**
 * Starts recording at once when the microphone is granted. Otherwise it marks the start as pending
 * and asks, and permissionResultHandler starts it later.
 */
@Suppress("unused")
private val mlOnRecordPressStart:
    (
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        List<String>,
        GuideViewModel,
        Context,
        MutableState<Boolean>,
    ) -> Unit =
    { permissionLauncher, requiredPermissions, viewModel, context, pendingRecordStart ->
        if (!hasMicPermission(context)) {
            setPendingRecordStart(pendingRecordStart, true)
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            viewModel.onRecordStart()
        }
    }

/**
 * Same flow as the record-start press but with its own pending flag, so the result handler records
 * about the pending image, not a plain recording.
 */
@Suppress("unused")
private val mlOnRecordAboutImagePress:
    (
        ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        List<String>,
        GuideViewModel,
        Context,
        MutableState<Boolean>,
    ) -> Unit =
    { permissionLauncher, requiredPermissions, viewModel, context, pendingRecordAboutImage ->
        if (!hasMicPermission(context)) {
            setPendingRecordAboutImage(pendingRecordAboutImage, true)
            permissionLauncher.launch(requiredPermissions.toTypedArray())
        } else {
            viewModel.onRecordAboutPendingImage()
        }
    }

@Suppress("unused")
private val mlOnDismissFreeTourCap: (GuideViewModel) -> Unit =
    { viewModel -> viewModel.dismissFreeTourCapDialog() }

/**
 * Dialog buttons for the free-tour cap: a secondary dismiss and a primary upgrade that dismisses
 * and then opens the subscription flow.
 */
@Suppress("unused")
private val mlFreeTourCapDialogContent: @Composable RowScope.(
    GuideViewModel,
    () -> Unit,
) -> Unit =
    { viewModel, onOpenSubscription ->
        // Secondary action closes the free-tour-cap dialog.
        AaDialogSecondary(
            stringResource(R.string.guide_free_tour_cap_dismiss),
            { dismissFreeTourCap(viewModel) },
        )
        // Primary action opens the subscription flow from the cap dialog.
        AaDialogPrimary(
            stringResource(R.string.guide_free_tour_cap_upgrade),
            {
                dismissFreeTourCapAndOpenSubscription(viewModel, onOpenSubscription)
            },
        )
    }
fun dismissFreeTourCap(viewModel: GuideViewModel) = viewModel.dismissFreeTourCapDialog()
/**
 * Dismisses first, so the cap dialog is hidden before navigation leaves the screen.
 */
fun dismissFreeTourCapAndOpenSubscription(viewModel: GuideViewModel, onOpenSubscription: () -> Unit) {
    viewModel.dismissFreeTourCapDialog()
    onOpenSubscription()
}
fun hideLeaveConfirm(showLeaveConfirm: MutableState<Boolean>) {
    showLeaveConfirm.value = false
}
/**
 * Leave-tour buttons in a row: stay only hides the dialog, leave hides it and then calls
 * onBackToSetup.
 */
@Composable
fun leaveTourDialog(
    onBackToSetup: () -> Unit,
    showLeaveConfirm: MutableState<Boolean>,
    scope: RowScope,
) {
    scope.AaDialogSecondary(
        label = stringResource(R.string.leave_tour_stay),
        onClick = { showLeaveConfirm.value = false },
    )
    scope.AaDialogPrimary(
        label = stringResource(R.string.leave_tour_leave),
        onClick = {
            showLeaveConfirm.value = false
            onBackToSetup()
        },
    )
}
/**
 * Hides the tips at once and saves the seen flag in a coroutine on the given scope. The flag keeps
 * the tips effect from showing the sheet again.
 */
fun dismissTipsAndCoach(
    coachScope: CoroutineScope,
    showTipsDelegate: MutableState<Boolean>,
    coach: AppSettingsRepository,
) {
    showTipsDelegate.value = false
    coachScope.launch { coach.setCoachFlag(TipsPlace.Guide.seenKey()) }
}
fun hideStyleDialog(showStyleDialogDelegate: MutableState<Boolean>) {
    showStyleDialogDelegate.value = false
}
fun hideMediaSpeedDialog(showMediaSpeedDialogDelegate: MutableState<Boolean>) {
    showMediaSpeedDialogDelegate.value = false
}
fun clearSafetyMenuChip(safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>) {
    safetyMenuChipDelegate.value = null
}
/**
 * Sets the ban target before closing the menu, so the confirmation dialog takes the sheet's place
 * in the same frame.
 */
fun banChipFromMenu(
    chip: PresenceLabels.Chip,
    banTargetDelegate: MutableState<PresenceLabels.Chip?>,
    safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>,
) {
    banTargetDelegate.value = chip
    safetyMenuChipDelegate.value = null
}
// Only chips with a known user id can be reported; the menu closes either way.
fun reportChipFromMenu(
    chip: PresenceLabels.Chip,
    onReportUser: (String?, Long, Long?) -> Unit,
    activeTripDelegate: State<TripEntity?>,
    safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>,
) {
    // A chip without a user id sends no report. The trip argument is the trip's serverTripId, or
    // null when there is no trip.
    chip.userId?.let { onReportUser(chip.fullName, it, activeTripDelegate.value?.serverTripId) }
    safetyMenuChipDelegate.value = null
}
/**
 * Same hand-off as banChipFromMenu, but into the block confirmation.
 */
fun blockChipFromMenu(
    chip: PresenceLabels.Chip,
    blockTargetDelegate: MutableState<PresenceLabels.Chip?>,
    safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>,
) {
    blockTargetDelegate.value = chip
    safetyMenuChipDelegate.value = null
}
fun clearBlockTarget(blockTargetDelegate: MutableState<PresenceLabels.Chip?>) {
    blockTargetDelegate.value = null
}
/**
 * Cancel clears the target only. The destructive primary button blocks the user and then clears
 * the target, which closes the dialog.
 */
@Composable
fun blockUserDialog(
    viewModel: GuideViewModel,
    uid: Long,
    chip: PresenceLabels.Chip,
    blockTargetDelegate: MutableState<PresenceLabels.Chip?>,
    scope: RowScope,
) {
    scope.AaDialogSecondary(
        label = stringResource(R.string.user_safety_cancel),
        onClick = { blockTargetDelegate.value = null },
    )
    scope.AaDialogPrimary(
        label = stringResource(R.string.user_safety_block),
        destructive = true,
        onClick = {
            viewModel.blockUser(uid, chip.fullName)
            blockTargetDelegate.value = null
        },
    )
}
fun clearBanTarget(banTargetDelegate: MutableState<PresenceLabels.Chip?>) {
    banTargetDelegate.value = null
}
/**
 * Mirrors blockUserDialog, calling banUser on confirm.
 */
@Composable
fun banUserDialog(
    viewModel: GuideViewModel,
    uid: Long,
    chip: PresenceLabels.Chip,
    banTargetDelegate: MutableState<PresenceLabels.Chip?>,
    scope: RowScope,
) {
    scope.AaDialogSecondary(
        label = stringResource(R.string.user_safety_cancel),
        onClick = { banTargetDelegate.value = null },
    )
    scope.AaDialogPrimary(
        label = stringResource(R.string.user_safety_ban),
        destructive = true,
        onClick = {
            viewModel.banUser(uid, chip.fullName)
            banTargetDelegate.value = null
        },
    )
}
fun clearFullScreenImage(fullScreenImagePathDelegate: MutableState<String?>) {
    fullScreenImagePathDelegate.value = null
}
/**
 * Clears the invite together with closing the sheet, so the next open starts empty until the view
 * model delivers again.
 */
fun closeShareSheet(
    shareSheetOpenDelegate: MutableState<Boolean>,
    shareInviteDelegate: MutableState<ShareInviteContent?>,
) {
    shareSheetOpenDelegate.value = false
    shareInviteDelegate.value = null
}
/**
 * The view model delivers the invite through the callback, which may run after this function
 * returns.
 */
fun requestShareInvite(viewModel: GuideViewModel, shareInviteDelegate: MutableState<ShareInviteContent?>) {
    viewModel.shareInvite { shareInviteDelegate.value = it }
}
/**
 * Does not leave directly. It only opens the leave confirmation, the same as the system back
 * handler.
 */
@Composable
fun ActiveTripBackButton(showLeaveConfirm: MutableState<Boolean>) {
    IconButton(
        onClick = { showLeaveConfirm.value = true },
        modifier = Modifier.testTag("active_trip_back"),
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.map_cd_back))
    }
}

/**
 * Draws, from left to right, an offline icon when disconnected, a sound mode button only when a
 * trip is open, and the overflow menu anchored in a Box.
 */
@Composable
fun RowScope.ActiveTripTopBarContent(
    trip: TripEntity?,
    viewModel: GuideViewModel,
    isOnline: State<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    showGuideOverflow: MutableState<Boolean>,
    isOwner: Boolean,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    showTips: MutableState<Boolean>,
    tripOpenProgress: State<TripOpenProgress>,
    shareInvite: MutableState<ShareInviteContent?>,
    shareSheetOpen: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
    hostControlsLocked: State<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
    playbackSpeed: State<Float>,
) {
    // Offline indicator
    if (!isOnline.value) {
        Box(
            Modifier.size(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.CloudOff,
                contentDescription = stringResource(R.string.guide_offline_cd),
                modifier = Modifier.size(24.dp),
                tint = BrandColors.gold
            )
        }
    }
    trip?.let {
        // Each tap moves the view model to the next sound mode, and the icon follows the collected
        // mode on the next recomposition.
        IconButton(onClick = viewModel::cycleGuideSoundMode) {
            val icon = when (guideSoundMode.value) {
                GuideSoundMode.Silent -> Icons.AutoMirrored.Filled.VolumeOff
                GuideSoundMode.Cues -> Icons.AutoMirrored.Filled.VolumeDown
                GuideSoundMode.Full -> Icons.AutoMirrored.Filled.VolumeUp
            }
            Icon(icon, contentDescription = stringResource(R.string.guide_cd_sound_button))
        }
    }
    Box {
        val menuShape = RoundedCornerShape(14.dp)
        IconButton(
            onClick = { showGuideOverflow.value = true },
            modifier = Modifier.testTag("active_trip_overflow"),
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.map_cd_more_actions))
        }
        // Expanded state lives in showGuideOverflow, so the menu entries can close it by writing
        // the same holder.
        DropdownMenu(
            expanded = showGuideOverflow.value,
            onDismissRequest = { showGuideOverflow.value = false },
            modifier = Modifier
                .width(232.dp)
                .border(BorderStroke(1.dp, BrandColors.navy.copy(alpha = 0.12f)), menuShape),
            shape = menuShape,
            containerColor = BrandColors.surface,
            shadowElevation = 22.dp,
        ) { GuideOverflowMenuItems(trip, isOwner, viewModel, onEditTour, onOpenTourSettings, onOpenSettings, showGuideOverflow, showTips, tripOpenProgress, shareInvite, shareSheetOpen, showStyleDialog, hostControlsLocked, showMediaSpeedDialog, playbackSpeed) }
    }
}
/**
 * Icon showing the current guide sound mode, with a matching content description.
 */
@Composable
private fun SoundModeIcon(guideSoundMode: State<GuideSoundMode>) {
    // Both when expressions cover all three sound modes. Adding a mode requires a branch in each.
    val icon = when (guideSoundMode.value) {
        GuideSoundMode.Silent -> Icons.AutoMirrored.Filled.VolumeMute
        GuideSoundMode.Cues -> Icons.AutoMirrored.Filled.VolumeDown
        GuideSoundMode.Full -> Icons.AutoMirrored.Filled.VolumeUp
    }
    val description = when (guideSoundMode.value) {
        GuideSoundMode.Silent -> stringResource(R.string.guide_cd_sound_silent)
        GuideSoundMode.Cues -> stringResource(R.string.guide_cd_sound_cues)
        GuideSoundMode.Full -> stringResource(R.string.guide_cd_sound_full)
    }
    Icon(icon, contentDescription = description, tint = BrandColors.gold)
}

private fun openGuideOverflow(showGuideOverflow: MutableState<Boolean>) {
    setShowGuideOverflow(showGuideOverflow, true)
}

private fun closeGuideOverflow(showGuideOverflow: MutableState<Boolean>) {
    setShowGuideOverflow(showGuideOverflow, false)
}

/**
 * Entries of the guide overflow menu on the active trip screen.
 */
@Composable
private fun ColumnScope.GuideOverflowMenuItems(
    trip: TripEntity?,
    isOwner: Boolean,
    viewModel: GuideViewModel,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
    showTips: MutableState<Boolean>,
    tripOpenProgress: State<TripOpenProgress>,
    shareInvite: MutableState<ShareInviteContent?>,
    shareSheetOpen: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
    hostControlsLocked: State<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
    playbackSpeed: State<Float>,
) {
    val menuItemPadding = PaddingValues(horizontal = 16.dp)
    // remember with no key keeps the lambda from the first composition, so it keeps acting on the
    // holders that were passed then.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.tips_title)) },
        onClick = remember {
            {
                hideOverflowAndShowTips(showGuideOverflow, showTips)
            }
        },
        leadingIcon = {
            Icon(
                Icons.AutoMirrored.Filled.Help,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        contentPadding = menuItemPadding,
    )
    // Sharing is offered only to owners with a trip, and is hidden while the trip is still
    // opening.
    if (trip != null && isOwner && !tripOpenProgress.value.active) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.guide_cd_share_invite)) },
            onClick = remember(viewModel) {
                {
                    shareInviteAction(viewModel, showGuideOverflow, shareInvite, shareSheetOpen)
                }
            },
            leadingIcon = {
                Icon(
                    Icons.Filled.Share,
                    contentDescription = null,
                    tint = BrandColors.gold,
                    modifier = Modifier.size(18.dp),
                )
            },
            contentPadding = menuItemPadding,
        )
    }
    // Editing is hidden, not disabled, while there is no trip or the trip is still opening.
    if (trip != null && !tripOpenProgress.value.active) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.guide_cd_edit_tour)) },
            onClick = remember(onEditTour) {
                {
                    editTourFromOverflow(onEditTour, showGuideOverflow)
                }
            },
            leadingIcon = {
                Icon(
                    Icons.Filled.Edit,
                    contentDescription = null,
                    tint = BrandColors.gold,
                    modifier = Modifier.size(18.dp),
                )
            },
            contentPadding = menuItemPadding,
        )
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.guide_cd_guide_style)) },
        onClick = remember {
            {
                openStyleFromOverflow(showGuideOverflow, showStyleDialog)
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.AutoAwesome,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        contentPadding = menuItemPadding,
    )
    // Unlike editing, this entry stays visible and is disabled in the same cases.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_tour_title)) },
        onClick = remember(onOpenTourSettings) {
            {
                openTourSettingsFromOverflow(onOpenTourSettings, showGuideOverflow)
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.Tune,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        enabled = trip != null && !tripOpenProgress.value.active,
        contentPadding = menuItemPadding,
    )
    // The leading slot shows the current speed label instead of an icon. The entry is disabled
    // while host controls are locked.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_playback_speed)) },
        onClick = remember {
            {
                openMediaSpeedFromOverflow(showGuideOverflow, showMediaSpeedDialog)
            }
        },
        leadingIcon = { playbackSpeedLabel(playbackSpeed = playbackSpeed) },
        enabled = !hostControlsLocked.value,
        contentPadding = menuItemPadding,
    )
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = BrandColors.hairline)
    DropdownMenuItem(
        modifier = Modifier.testTag("active_trip_settings"),
        text = { Text(stringResource(R.string.guide_cd_settings)) },
        onClick = remember(onOpenSettings) {
            {
                openSettingsFromOverflow(onOpenSettings, showGuideOverflow)
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.Settings,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        contentPadding = menuItemPadding,
    )
}

private fun hideOverflowAndShowTips(
    showGuideOverflow: MutableState<Boolean>,
    showTips: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    setShowTips(showTips, true)
}

/**
 * Closes the menu, clears the old invite and opens the sheet before asking for a new invite. The
 * sheet therefore shows its empty state until the callback fills it.
 */
private fun shareInviteAction(
    viewModel: GuideViewModel,
    showGuideOverflow: MutableState<Boolean>,
    shareInvite: MutableState<ShareInviteContent?>,
    shareSheetOpen: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    setShareInvite(shareInvite, null)
    setShareSheetOpen(shareSheetOpen, true)
    viewModel.shareInvite {
        shareInviteSelected(shareInvite, it)
    }
}
// Callbacks for the guide chat controls: sending prompts and messages, chat audio playback,
// quoting, reveal, dialogs and recording.
internal fun sendGuidePrompt(
    viewModel: GuideViewModel,
    context: Context,
    mode: StorytellingMode,
) {
    // The prompt text comes from the storytelling mode, localized with the given context, and is
    // sent like typed text.
    viewModel.sendTextMessage(mode.localizedPrompt(context))
}

/**
 * The selection moves to this path only when it belongs to a guide media message. Toggling
 * playback happens in either case.
 */
private fun toggleGuideAudio(
    viewModel: GuideViewModel,
    chatMessages: State<List<ChatMessageItem>>,
    selectedGuideAudioPath: MutableState<String?>,
    audioPath: String,
) {
    if (ChatAudioActions.selectedGuideMediaMessage(chatMessages.value, audioPath, null) != null) {
        selectedGuideAudioPath.value = audioPath
    }
    viewModel.toggleChatAudio(audioPath)
}

/**
 * Same selection rule as toggleGuideAudio, followed by a seek to the given position in
 * milliseconds.
 */
private fun seekGuideAudio(
    viewModel: GuideViewModel,
    chatMessages: State<List<ChatMessageItem>>,
    selectedGuideAudioPath: MutableState<String?>,
    audioPath: String,
    positionMs: Long,
) {
    if (ChatAudioActions.selectedGuideMediaMessage(chatMessages.value, audioPath, null) != null) {
        selectedGuideAudioPath.value = audioPath
    }
    viewModel.seekChatAudio(audioPath, positionMs)
}

private fun setFullScreenImage(
    fullScreenImagePath: MutableState<String?>,
    imagePath: String,
) {
    fullScreenImagePath.value = imagePath
}

private fun quoteMessage(
    quotedMessage: MutableState<ChatMessageItem?>,
    msg: ChatMessageItem,
) {
    quotedMessage.value = msg
}

/**
 * Unlike toggleGuideAudio, this sets the selection to the path without checking that it belongs to
 * a guide message.
 */
private fun playChatAudio(
    audioPath: String,
    viewModel: GuideViewModel,
    selectedGuideAudioPath: MutableState<String?>,
) {
    selectedGuideAudioPath.value = audioPath
    viewModel.toggleChatAudio(audioPath)
}

private fun seekChatAudioFromSheet(
    audioPath: String,
    viewModel: GuideViewModel,
    selectedGuideAudioPath: MutableState<String?>,
    positionMs: Long,
) {
    selectedGuideAudioPath.value = audioPath
    viewModel.seekChatAudio(audioPath, positionMs)
}

private fun skipChatAudio(
    viewModel: GuideViewModel,
    audioPath: String,
    deltaMs: Long,
) {
    viewModel.skipChatAudio(audioPath, deltaMs)
}

/**
 * Clears the selection before stopping. The follow effect in ActiveTripScreen does not select
 * anything while nothing is playing.
 */
private fun stopChatAudio(
    viewModel: GuideViewModel,
    selectedGuideAudioPath: MutableState<String?>,
) {
    selectedGuideAudioPath.value = null
    viewModel.stopChatAudio()
}

private fun openMediaSpeedDialog(showMediaSpeedDialog: MutableState<Boolean>) {
    showMediaSpeedDialog.value = true
}

/**
 * Bumping the nonce makes each request a new state, even for the same message id. Example: two
 * reveals of message 7 move the nonce from 0 to 1 to 2.
 */
private fun revealGuideMessage(
    selectedMessage: ChatMessageItem,
    revealGuideMessageId: MutableState<Long?>,
    revealGuideNonce: MutableState<Int>,
) {
    revealGuideMessageId.value = selectedMessage.id
    revealGuideNonce.value = revealGuideNonce.value + 1
}

private fun clearQuotedMessage(quotedMessage: MutableState<ChatMessageItem?>) {
    quotedMessage.value = null
}

/**
 * A blank draft with no quote sends the pending image alone if there is one, and otherwise does
 * nothing. Any text or quote sends a text message, and the pending image is left to
 * sendTextMessage. The quote is cleared only in that second case.
 */
internal fun sendComposedMessage(
    viewModel: GuideViewModel,
    context: Context,
    textInput: () -> String,
    quotedMessage: MutableState<ChatMessageItem?>,
    pendingImagePath: () -> String?,
) {
    if (textInput().isBlank() && quotedMessage.value == null) {
        if (pendingImagePath() != null) {
            viewModel.sendPendingImageAlone()
        }
    } else {
        viewModel.sendTextMessage(
            text = textInput(),
            quotedAuthor = quotedMessage.value?.userSenderLabel(context),
            quotedText = quotedMessage.value?.text,
            quotedImagePath = quotedMessage.value?.imagePath,
            quotedServerMediaId = quotedMessage.value?.serverMediaId,
        )
        quotedMessage.value = null
    }
}

/**
 * Checked in order: stop while recording, then record about the pending image when hands-free is
 * on, then a plain start if allowed. When none of these applies, the press does nothing.
 */
private fun onRecordButtonPress(
    isRecording: Boolean,
    viewModel: GuideViewModel,
    canStartRecord: Boolean,
    pendingImagePath: State<String?>,
    handsFreeEnabled: State<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    requiredPermissions: List<String>,
    context: Context,
    pendingRecordAboutImage: MutableState<Boolean>,
    pendingRecordStart: MutableState<Boolean>,
) {
    when {
        isRecording -> viewModel.onRecordStop()
        pendingImagePath.value != null && handsFreeEnabled.value -> {
            mlOnRecordAboutImagePress(
                permissionLauncher,
                requiredPermissions,
                viewModel,
                context,
                pendingRecordAboutImage,
            )
        }
        canStartRecord -> {
            mlOnRecordPressStart(
                permissionLauncher,
                requiredPermissions,
                viewModel,
                context,
                pendingRecordStart,
            )
        }
    }
}

private fun openStyleDialog(showStyleDialog: MutableState<Boolean>) {
    showStyleDialog.value = true
}

@Composable
private fun PendingImageSection(
    pendingImagePath: State<String?>,
    viewModel: GuideViewModel,
    fullScreenImagePath: MutableState<String?>,
) {
    // Returns before composing anything when no image is pending.
    val path = pendingImagePath.value ?: return
    // The callbacks are remembered so the thumbnail gets the same lambdas on recomposition.
    // onImageClick is rebuilt when the path changes.
    val onDiscard = remember(viewModel) { viewModel::discardPendingImage }
    val onViewFull =
        remember(path) {
            { fullScreenImagePath.value = path }
        }
    PendingImageThumb(
        imagePath = path,
        onDiscard = onDiscard,
        onImageClick = onViewFull,
    )
}
