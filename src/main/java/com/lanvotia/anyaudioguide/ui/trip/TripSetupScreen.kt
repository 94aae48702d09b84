/*
 * Renders the trip setup dashboard. It reads trip and tour state from GuideViewModel and reads
 * destinations, location, auth and settings from singletons fetched through Hilt entry points.
 * Dialog and sheet visibility lives in remembered MutableState holders, which the small private
 * helpers flip. Those holders feed TripSetupContent through UI-state bundles and a
 * TripSetupCallbacks object. At startup, unanswered create drafts are purged first and only then
 * is screenReady set, which in turn gates the dashboard content, the walkthrough and the review
 * prompt. Location permission is requested on first composition, and debounced location fixes
 * drive destination refreshes.
 */
package com.lanvotia.anyaudioguide.ui.trip

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import com.lanvotia.anyaudioguide.ui.components.BroadcastTourSheet
import com.lanvotia.anyaudioguide.ui.components.CoachEntryPoint
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.components.screenIsInteractive
import com.lanvotia.anyaudioguide.ui.review.PlayAppReview
import com.lanvotia.anyaudioguide.ui.review.findActivity
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.trip.dashboard.HowtoSlideshowSpotlight
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import com.lanvotia.anyaudioguide.viewmodel.TripOpenProgress
import dagger.hilt.android.EntryPointAccessors
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AaInputRow
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.TripOpenOverlay
import com.lanvotia.anyaudioguide.ui.trip.dashboard.ToursStickyTopBar
import java.util.Locale
import androidx.compose.runtime.State
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.location.LocationTracker

/**
 * Navigation stays with the caller: every route change goes out through one of the callback
 * parameters, and the screen itself only toggles local dialog state or calls the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripSetupScreen(
    onTripStarted: () -> Unit,
    onContinueTrip: () -> Unit,
    onCreateTour: (placeName: String, restrictToEntrance: Boolean, quick: Boolean) -> Unit,
    onResumeIncompleteTour: (Long) -> Unit,
    onQuickStart: () -> Unit,
    onSiteGuideStarted: (Long, String?) -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: GuideViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values freeze in the background and catch up on return.
    val activeTrip by viewModel.activeTrip.collectAsStateWithLifecycle()
    val currentStopName by viewModel.dashboardCurrentStopName.collectAsStateWithLifecycle()
    val savedTrips by viewModel.savedTrips.collectAsStateWithLifecycle()
    val savedToursTotal by viewModel.savedToursTotal.collectAsStateWithLifecycle()
    val savedToursLoadAllState by viewModel.savedToursLoadAllState.collectAsStateWithLifecycle()
    val tripOpenProgress by viewModel.tripOpenProgress.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    // The same host is handed to the content through SetupChromeUiState. The Scaffold's own
    // snackbarHost is left empty, so snackbars appear only in AppChromeSnackbarHost at the top of
    // the content box.
    val snackbar = remember { SnackbarHostState() }
    /** Browse destination waiting for the start-guide confirmation. */
    val pendingBrowseForStart = remember { mutableStateOf<BrowseDestinationDto?>(null) }
    // True while a browse destination is being started; while set, the confirmation dialog hides
    // its buttons, shows a progress message and refuses dismissal.
    val browseAddInFlight = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val appCtx = context.applicationContext
    // Remembered so the entry-point lookup happens once per composition; the repository getters
    // below read from that same accessor on every recomposition.
    val entry = remember { EntryPointAccessors.fromApplication(appCtx, DashboardEntryPoint::class.java) }
    val destinationsRepository = entry.destinationsRepository()
    val tripRepository = entry.tripRepository()
    val tripSync = entry.tripSync()
    val graphicsRepository = entry.graphicsRepository()
    val locationTracker = entry.locationTracker()
    val authRepository = entry.authRepository()
    val browseDestinations by destinationsRepository.destinations.collectAsStateWithLifecycle()
    val browseLoading by destinationsRepository.isRefreshing.collectAsStateWithLifecycle()
    val browseError by destinationsRepository.lastError.collectAsStateWithLifecycle()
    val deviceLocation by locationTracker.location.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val bearerToken = remember { mutableStateOf<String?>(null) }
    // An exception from the token call is swallowed by runCatching and leaves bearerToken null.
    LaunchedEffect(Unit) {
        runCatching { authRepository.bearerAccessToken() }
            .onSuccess { bearerToken.value = it }
    }
    // Seeded from the tracker at first composition, then overwritten by the permission launcher's
    // result.
    val locationPermissionGranted = remember { mutableStateOf(locationTracker.hasPermission()) }
    val showInviteCodeDialog = remember { mutableStateOf(false) }
    val showEndTourConfirm = remember { mutableStateOf(false) }
    val inviteCodeInput = remember { mutableStateOf("") }
    /** True once unanswered create drafts are purged; first-run help and the review prompt wait for it. */
    val screenReady = remember { mutableStateOf(false) }
    val shareInviteSheet = remember { mutableStateOf<ShareInviteContent?>(null) }
    val shareInviteTripId = remember { mutableStateOf<Long?>(null) }
    val showBroadcastSheet = remember { mutableStateOf(false) }
    var showDestinationsWalkthrough by remember { mutableStateOf(false) }
    var walkthroughNavigationDismissed by remember { mutableStateOf(false) }
    val showReviewBanner = remember { mutableStateOf(false) }
    val reviewDialogAttempted = remember { mutableStateOf(false) }
    var dashboardPullRefreshing by remember { mutableStateOf(false) }
    val dashboardPullState = rememberPullToRefreshState()
    val coachSettings = remember {
        EntryPointAccessors.fromApplication(appCtx, CoachEntryPoint::class.java).appSettingsRepository()
    }

    // The purge is callback-based, so suspendCancellableCoroutine waits for its completion
    // callback before screenReady flips; refreshTrip therefore runs only after drafts are gone. If
    // the screen leaves composition first, the coroutine is cancelled and neither step runs.
    LaunchedEffect(Unit) {
        suspendCancellableCoroutine { cont ->
            viewModel.purgeUnansweredCreateDrafts { cont.resume(Unit) }
        }
        screenReady.value = true
        viewModel.refreshTrip()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Bumped on every ON_RESUME and used as a key of the walkthrough effect, so the walkthrough
    // check repeats whenever the user comes back to this screen.
    var screenResumeEpoch by remember { mutableIntStateOf(0) }
    // A newly added lifecycle observer is replayed the events up to the current state, so when the
    // screen is already resumed ON_RESUME fires right away, refreshTrip runs and the epoch becomes
    // 1. Keying on lifecycleOwner removes the observer from the old owner when the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    viewModel.refreshTrip()
                    screenResumeEpoch++
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Keyed on the message text: showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is the message cleared; a different message arriving meanwhile restarts
    // the effect and cancels the one on screen.
    LaunchedEffect(message) {
        message?.let {
            // Multi-line messages stay on screen longer.
            snackbar.showSnackbar(
                it,
                duration = if ('\n' in it) SnackbarDuration.Long else SnackbarDuration.Short
            )
            viewModel.clearMessage()
        }
    }
    // Either grant counts. For example, if the user picks approximate location only, the coarse
    // entry is true, the flag becomes true and tracking starts. If both are denied, the flag is
    // set false and the tracker is not started.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val hasPreciseOrCoarse = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        locationPermissionGranted.value = hasPreciseOrCoarse
        if (hasPreciseOrCoarse) {
            locationTracker.start()
        }
    }
    // Runs once per composition: with permission already held, tracking starts at once; otherwise
    // the system dialog is shown for both fine and coarse location.
    LaunchedEffect(Unit) {
        if (locationTracker.hasPermission()) {
            locationPermissionGranted.value = true
            locationTracker.start()
        } else {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    /** Single collector: debounce location fixes, then refresh nearby destinations. */
    LaunchedEffect(Unit) {
        // filterNotNull skips the state with no fix yet. debounce(800) passes a fix only after 800
        // ms without a newer one: fixes at 0, 300 and 500 ms yield one refresh, at 1300 ms, with
        // the 500 ms coordinates.
        locationTracker.location
            .filterNotNull()
            .debounce(800)
            .collect {
                destinationsRepository.refreshIfNeeded(it.latitude, it.longitude)
            }
    }
    // Local copies of the delegated values so the null checks and smart casts below hold for one
    // consistent snapshot.
    val activeTripState = activeTrip
    val savedTripsState = savedTrips
    val hasAnyToursNow = activeTripState != null || savedTripsState.isNotEmpty()
    // Nothing happens before screenReady or after the user dismissed the walkthrough in this
    // composition. With no tours, an interactive screen and the seen flag unset, the walkthrough
    // opens. As soon as any tour exists it is hidden. With no tours on a non-interactive screen
    // the current value is left as it is.
    LaunchedEffect(screenReady.value, hasAnyToursNow, walkthroughNavigationDismissed, screenResumeEpoch) {
        if (screenReady.value && !walkthroughNavigationDismissed) {
            if (!hasAnyToursNow && context.screenIsInteractive()) {
                if (!coachSettings.isCoachFlag(AppSettingsRepository.KEY_WALKTHROUGH_SEEN)) {
                    showDestinationsWalkthrough = true
                }
            } else {
                showDestinationsWalkthrough = false
            }
        }
    }
    // noteAppOpenForReview is called once when the screen becomes ready, and its boolean result
    // alone decides whether the review prompt is eligible.
    LaunchedEffect(screenReady.value) {
        if (screenReady.value) {
            showReviewBanner.value = coachSettings.noteAppOpenForReview()
        }
    }
    // The review flow is attempted at most once per composition and only with an active trip. The
    // early returns for a non-interactive screen or a missing Activity happen before
    // reviewDialogAttempted is set, so a later key change can still try again.
    LaunchedEffect(showReviewBanner.value, activeTripState?.id) {
        if (showReviewBanner.value && !reviewDialogAttempted.value && activeTripState != null) {
            if (!context.screenIsInteractive()) return@LaunchedEffect
            val act = context.findActivity() ?: return@LaunchedEffect
            reviewDialogAttempted.value = true
            // The completion callback is not a suspend context, so persisting the prompted mark is
            // launched on the composition scope.
            PlayAppReview.launch(act) {
                scope.launch { coachSettings.markReviewPrompted() }
            }
        }
    }

    /** Once browse loading settles, re-sync tour cover graphics and confirm server trips. */
    LaunchedEffect(
        browseLoading,
        browseDestinations.size,
        activeTripState?.id,
        savedTripsState.map { it.id to it.graphicId }
    ) {
        // The key above includes each trip's id and graphicId, so a changed graphic re-runs this
        // block even when the trip count stays the same. Nothing runs while browse destinations
        // are still loading.
        if (!browseLoading) {
            // The active trip can also appear among saved trips, so the list is de-duplicated by
            // id; for example, active id 5 plus saved ids 5 and 7 gives one entry each for 5 and
            // 7.
            val hookList = listOfNotNull(activeTripState) + savedTripsState
            val dashHook = hookList.distinctBy { it.id }
            val dashSig = System.currentTimeMillis()
            // The check runs inside its own coroutineScope, so this effect waits for any child
            // work it starts; only a reported change triggers the local trip reload.
            val graphicsChanged = coroutineScope { anyTripArtworkChanged(dashHook, graphicsRepository, dashSig) }
            if (graphicsChanged) {
                viewModel.refreshTripLocal()
            }
            // Runs after every settled browse load, whether or not any artwork changed.
            viewModel.confirmSuspectedServerTrips()
        }
    }

    /** Start-guide confirmation for a browsed destination. */
    pendingBrowseForStart.value?.let { dto ->
        AaDialog(
            stringResource(R.string.browse_start_title, dto.name),
            if (browseAddInFlight.value) {
                // The progress message replaces the body text only while the start request runs.
                stringResource(R.string.browse_starting)
            } else {
                null
            },
            {
                // Outside taps and back presses are ignored while a start is in flight, so the
                // dialog cannot close under a running request.
                if (!browseAddInFlight.value) {
                    pendingBrowseForStart.value = null
                }
            },
            !browseAddInFlight.value,
            !browseAddInFlight.value,
            if (browseAddInFlight.value) {
                // No action buttons while in flight; otherwise the two choices come from
                // siteGuideContent.
                null
            } else {
                siteGuideContent(
                    dto, scope, destinationsRepository, tripRepository, tripSync, onSiteGuideStarted,
                    context, onCreateTour, browseAddInFlight, snackbar, pendingBrowseForStart,
                )
            }
        )
    }
    // Dismissing clears the open flag, the loaded content and the trip id together, so the next
    // share starts from an empty sheet.
    if (showBroadcastSheet.value) {
        BroadcastTourSheet(
            shareInviteSheet.value,
            {
                showBroadcastSheet.value = false
                shareInviteSheet.value = null
                shareInviteTripId.value = null
            },
            {
                // Requests a fresh invite for the sheet's trip; a null id does nothing.
                loadShareInvite(shareInviteTripId, viewModel, shareInviteSheet)
            }
        )
    }
    // Ending the tour happens only after the second button confirms; cancel and outside dismissal
    // just hide the dialog.
    if (showEndTourConfirm.value) {
        AaDialog(
            stringResource(R.string.tours_end_tour_confirm_title),
            stringResource(R.string.tours_end_tour_confirm_body),
            {
                showEndTourConfirm.value = false
            },
            false
        ) {
            TextButton(onClick = { showEndTourConfirm.value = false }) {
                Text(stringResource(R.string.trip_setup_cancel))
            }
            TextButton(
                onClick = {
                    showEndTourConfirm.value = false
                    viewModel.clearActiveTour()
                }
            ) {
                Text(stringResource(R.string.tours_end_tour))
            }
        }
    }
    if (showInviteCodeDialog.value) {
        // Remembered inside the if block, so the flag is dropped when the dialog closes and every
        // reopening starts without an error.
        val showErr = remember { mutableStateOf(false) }
        /** The error shows only after a join attempt with a blank code. */
        val errText = if (showErr.value && inviteCodeInput.value.trim().isBlank()) {
            stringResource(R.string.trip_setup_invite_code_error)
        } else {
            null
        }
        AaSheet(
            stringResource(R.string.trip_setup_join_with_code),
            onDismiss = { showInviteCodeDialog.value = false },
            content = {
                OutlinedTextField(
                    value = inviteCodeInput.value,
                    onValueChange = { inviteCodeInput.value = it },
                    label = { Text(stringResource(R.string.trip_setup_invite_code_label)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    isError = errText != null
                )
            }
        ) {
            TextButton(onClick = { showInviteCodeDialog.value = false }) {
                Text(stringResource(R.string.trip_setup_cancel))
            }
            // Any tap marks the attempt so an empty field turns red. The dialog closes only for a
            // non-blank code, and the typed text is kept in inviteCodeInput.
            Button(
                onClick = {
                    showErr.value = true
                    val code = inviteCodeInput.value.trim()
                    if (code.isNotBlank()) {
                        showInviteCodeDialog.value = false
                        // The guide opens once the joined tour is selected; a failed join shows
                        // its message here instead.
                        viewModel.joinWithCode(code, onContinueTrip)
                    }
                }
            ) {
                Text(stringResource(R.string.trip_setup_join))
            }
        }
    }
    // openTrip reads progress through this State at tap time, so a callback built during an
    // earlier recomposition still sees whether a trip open is currently running.
    val tripOpenProgressState = rememberUpdatedState(tripOpenProgress)
    // Rebuilt on every recomposition; each lambda captures the current view model and state
    // holders.
    val callbacks = TripSetupCallbacks(
        onContinueTrip = onContinueTrip,
        onOpenTrip = { trip ->
            viewModel.openTrip(onResumeIncompleteTour, tripOpenProgressState, trip, onContinueTrip)
        },
        onShareInvite = { trip ->
            trip.shareTripInvite(viewModel, shareInviteTripId, shareInviteSheet, showBroadcastSheet)
        },
        onEndTour = { showEndTourConfirmOn(showEndTourConfirm) },
        onCreateTour = { autoMic -> onCreateTour("", autoMic, false) },
        onQuickStart = onQuickStart,
        onJoin = { showJoinDialogOn(showInviteCodeDialog) },
        onLoadAllSavedTours = { viewModel.loadAllSavedTours() },
        onDestinationClick = { dto -> pendingBrowseForStart.value = dto },
        onEnableLocation = {
            if (locationPermissionGranted.value) {
                // With permission already granted, a tap refreshes destinations from the latest
                // fix; without a fix nothing is launched.
                locationTracker.loadNearbyDestinations(scope, destinationsRepository)
            } else {
                // Without permission, the same fine plus coarse request used at startup is shown
                // again, and the launcher result starts tracking.
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        },
        onRefreshDestinations = {
            scope.launch {
                // Destinations refresh before the trip.
                browseRefresh(deviceLocation, destinationsRepository)
                // Runs inside the launched job, so the returned Job completes only after both
                // refreshes; refreshDashboard relies on that to stop the spinner.
                refreshTrips(viewModel)
            }
        },
    )
    // Zero content insets leave inset handling to the top bar and the content.
    Scaffold(
        topBar = { TripSetupTopBar(onOpenSettings) },
        snackbarHost = {},
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        TripSetupContent(
            saved = SavedUiState(
                trips = savedTripsState.filter { it.id != activeTripState?.id },
                total = savedToursTotal,
                loadAllState = savedToursLoadAllState,
            ),
            dashboard = DashboardUiState(
                activeTrip = activeTripState,
                currentStopName = currentStopName,
                isRefreshing = dashboardPullRefreshing,
                destinations = browseDestinations,
                browseLoading = browseLoading,
                browseError = browseError,
                hasLocation = deviceLocation != null,
                locationPermissionGranted = locationPermissionGranted.value,
            ),
            opening = TripOpeningUiState(tripOpenProgress),
            join = JoinTripUiState(showInviteCodeDialog, inviteCodeInput, remember { mutableStateOf(false) }),
            chrome = SetupChromeUiState(
                screenReady = screenReady.value,
                scope = scope,
                pullRefreshState = dashboardPullState,
                snackbarHostState = snackbar,
                setDashboardRefreshing = { dashboardPullRefreshing = it },
            ),
            callbacks = callbacks,
            padding = padding,
        )
    }
    // The overlay sits above everything at zIndex 30. Closing it persists the seen flag in the
    // background and sets walkthroughNavigationDismissed, so the effect above cannot reopen it
    // during this composition even before the write finishes.
    if (showDestinationsWalkthrough) {
        HowtoSlideshowSpotlight(
            {
                scope.launch { coachSettings.markWalkthroughSeen() }
                showDestinationsWalkthrough = false
                walkthroughNavigationDismissed = true
            },
            Modifier.zIndex(30f)
        )
    }
}
/**
 * Returns the button column for the browse confirmation dialog: one button starts a site guide for
 * the destination directly, and the other opens tour planning seeded from it.
 */
@Composable
private fun siteGuideContent(
    item: BrowseDestinationDto,
    scope: CoroutineScope,
    destinationsRepo: DestinationsRepository,
    tripRepository: TripRepository,
    tripSync: TripSync,
    onSiteGuideStarted: (Long, String) -> Unit,
    ctx: Context,
    onCreateTour: (String, Boolean, Boolean) -> Unit,
    startingBrowse: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    pendingSiteDestination: MutableState<BrowseDestinationDto?>,
): @Composable ColumnScope.() -> Unit {
    return {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(
                onClick = {
                    // Ignore taps while a start is already in flight.
                    if (startingBrowse.value) return@TextButton
                    val name = item.name.trim()
                    if (name.isEmpty()) return@TextButton
                    startingBrowse.value = true
                    scope.launch {
                        // The start runs on the screen scope and receives both the in-flight flag
                        // and the pending-destination holder, so it can close or unlock the dialog
                        // when it finishes.
                        startBrowseDestination(
                            destinationsRepo = destinationsRepo,
                            item = item,
                            tripRepository = tripRepository,
                            name = name,
                            tripSync = tripSync,
                            onSiteGuideStarted = onSiteGuideStarted,
                            snackbarHostState = snackbarHostState,
                            context = ctx,
                            pendingBrowse = pendingSiteDestination,
                            startingBrowse = startingBrowse,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.browse_quick_title)) }
            // The click is recorded in the background while navigation happens right away;
            // clearing the pending destination closes the confirmation dialog first, and the seed
            // text is passed as the place name with the second flag true.
            TextButton(
                onClick = {
                    scope.launch { destinationsRepo.recordClick(item) }
                    val seed = destinationsRepo.seedMessage(item)
                    pendingSiteDestination.value = null
                    onCreateTour(seed, true, false)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.browse_plan_title)) }
        }
    }
}

/**
 * Clears the share sheet flag, its content and its trip id in one step, matching what the
 * broadcast sheet's dismiss lambda does.
 */
private fun resetShareState(
    shareSheetOpen: MutableState<Boolean>,
    shareInvite: MutableState<ShareInviteContent?>,
    shareInviteTripId: MutableState<Long?>,
) {
    shareSheetOpen.value = false
    shareInvite.value = null
    shareInviteTripId.value = null
}

/**
 * With no trip id stored there is nothing to load, so it returns; otherwise the view model's
 * callback stores the new invite, which recomposes the sheet.
 */
private fun loadShareInvite(
    shareInviteTripId: MutableState<Long?>,
    viewModel: GuideViewModel,
    shareInvite: MutableState<ShareInviteContent?>,
) {
    val tripId = shareInviteTripId.value ?: return
    viewModel.shareInviteForTrip(tripId) { content -> shareInvite.value = content }
}

private fun dismissEndTourConfirm(showEndTourConfirm: MutableState<Boolean>) {
    showEndTourConfirm.value = false
}

/**
 * Builds the end-tour button row with the shared dialog button styles; the primary action is
 * marked destructive, closes the dialog and then clears the active tour.
 */
@Composable
private fun endTourDialogContent(
    viewModel: GuideViewModel,
    showEndTourConfirm: MutableState<Boolean>,
): @Composable RowScope.() -> Unit {
    return {
        AaDialogSecondary(
            label = stringResource(R.string.trip_setup_cancel),
            onClick = { dismissEndTourConfirm(showEndTourConfirm) },
        )
        AaDialogPrimary(
            label = stringResource(R.string.tours_end_tour),
            onClick = {
                dismissEndTourConfirm(showEndTourConfirm)
                viewModel.clearActiveTour()
            },
            destructive = true,
        )
    }
}

private fun dismissJoinDialog(
    showJoinDialog: MutableState<Boolean>,
) {
    showJoinDialog.value = false
}

/**
 * Text field for the join code; the error line below appears only when an error string is passed,
 * using the brand trafficJam color.
 */
@Composable
private fun ColumnScope.joinCodeSheetContent(
    joinCode: MutableState<String>,
    joinError: String?,
) {
    AaInputRow(
        value = joinCode.value,
        placeholder = stringResource(R.string.trip_setup_invite_code_label),
        modifier = Modifier.fillMaxWidth(),
        isError = joinError != null,
        onValueChange = { joinCodeChanged(joinCode, it) },
    )
    if (joinError != null) {
        Text(
            text = joinError,
            style = MaterialTheme.typography.bodySmall,
            color = BrandColors.trafficJam,
        )
    }
}
private fun joinCodeChanged(joinCode: MutableState<String>, value: String) {
    joinCode.value = value
}

// Join codes are always stored upper-cased.
private fun updateJoinCode(join: JoinTripUiState, value: String) {
    // Locale.ROOT keeps upper-casing independent of the device language, so for example a Turkish
    // locale does not turn "i" into a dotted capital I.
    join.setJoinCode(value.uppercase(Locale.ROOT))
}

/**
 * Shows only the loading screen until the draft purge has finished. After that, a Box stacks the
 * pull-to-refresh dashboard, then the trip-open overlay and the snackbar host; later children draw
 * on top, and the snackbar's zIndex of 10 keeps it above the rest.
 */
@Composable
private fun TripSetupContent(
    saved: SavedUiState,
    dashboard: DashboardUiState,
    opening: TripOpeningUiState,
    join: JoinTripUiState,
    chrome: SetupChromeUiState,
    callbacks: TripSetupCallbacks,
    padding: PaddingValues,
) {
    if (!chrome.screenReady) {
        BrandScreenLoading(Modifier.padding(padding))
        return
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        // A pull while a refresh is already running is ignored. Otherwise the spinner flag is
        // raised first and refreshDashboard lowers it when the refresh job ends.
        PullToRefreshBox(
            isRefreshing = dashboard.isRefreshing,
            onRefresh = {
                if (dashboard.isRefreshing) return@PullToRefreshBox
                chrome.setDashboardRefreshing(true)
                chrome.scope.launch {
                    refreshDashboard(callbacks, chrome)
                }
            },
            modifier = Modifier.fillMaxSize(),
            state = chrome.pullRefreshState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = chrome.pullRefreshState,
                    isRefreshing = dashboard.isRefreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = BrandColors.cream,
                    color = BrandColors.goldDeep,
                )
            },
        ) {
            TripSetupDashboard(dashboard, saved, opening, callbacks, chrome)
        }
        TripOpenOverlay(opening.tripOpenProgress)
        AppChromeSnackbarHost(
            chrome.snackbarHostState,
            Modifier.align(Alignment.TopCenter).zIndex(10f),
        )
    }
}

/**
 * Join sheet buttons. Submit marks the attempt and trims the code, then stops on blank input. For
 * any other input it closes the sheet and joins, and only the success callback clears the stored
 * code and continues into the trip.
 */
@Composable
private fun RowScope.AaSheetButtons(
    viewModel: GuideViewModel,
    callbacks: TripSetupCallbacks,
    join: JoinTripUiState,
) {
    AaDialogSecondary(
        label = stringResource(R.string.trip_setup_cancel),
        onClick = remember { { join.setShowJoinDialog(false) } },
    )
    AaDialogPrimary(
        label = stringResource(R.string.trip_setup_join),
        onClick = remember(viewModel, callbacks.onContinueTrip) {
            joinSubmit@{
                join.setJoinAttempted(true)
                val code = join.joinCode.trim()
                if (code.isBlank()) return@joinSubmit
                join.setShowJoinDialog(false)
                viewModel.joinWithCode(code) {
                    join.setJoinCode("")
                    callbacks.onContinueTrip()
                }
            }
        },
    )
}

@Composable
private fun TripSetupTopBar(onOpenSettings: () -> Unit) {
    ToursStickyTopBar(onOpenSettings = onOpenSettings)
}

/**
 * invokeOnCompletion fires on normal completion, failure and cancellation alike, so the pull
 * spinner is lowered whichever way the refresh job ends.
 */
private fun refreshDashboard(
    callbacks: TripSetupCallbacks,
    chrome: SetupChromeUiState,
) {
    callbacks.onRefreshDestinations().invokeOnCompletion {
        chrome.setDashboardRefreshing(false)
    }
}
/**
 * Passes no passcode with the second flag true and the third false; the group variant below swaps
 * the two flags.
 */
private fun createSoloTourFromMenu(
    onCreateTour: (passcode: String?, loadDemo: Boolean, groupTouring: Boolean) -> Unit,
) {
    onCreateTour(null, true, false)
}

private fun createGroupTourFromMenu(
    onCreateTour: (passcode: String?, loadDemo: Boolean, groupTouring: Boolean) -> Unit,
) {
    onCreateTour(null, false, true)
}

private fun showEndTourConfirmOn(showEndTourConfirm: androidx.compose.runtime.MutableState<Boolean>) {
    showEndTourConfirm.value = true
}

/**
 * The trip id is stored before the request, so the sheet's retry lambda can reload the invite. Old
 * content is cleared and the sheet opens at once, and the view model's callback fills it in later.
 */
private fun TripEntity.shareTripInvite(
    viewModel: GuideViewModel,
    shareInviteTripId: androidx.compose.runtime.MutableState<Long?>,
    shareInvite: androidx.compose.runtime.MutableState<ShareInviteContent?>,
    shareSheetOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    shareInviteTripId.value = id
    shareInvite.value = null
    shareSheetOpen.value = true
    val trip = this
    viewModel.shareInviteForTrip(trip.id) { message ->
        shareInvite.storeShareInvite(message)
    }
}

private fun androidx.compose.runtime.MutableState<ShareInviteContent?>.storeShareInvite(
    message: ShareInviteContent,
) {
    value = message
}

/**
 * Maps the trip's stored graphic public id to a URL through the repository.
 */
private fun GraphicsRepository.tripGraphicUrl(trip: TripEntity): String? =
    urlForPublicId(trip.graphicPublicId)

// Taps are ignored while another trip is still being opened.
private fun GuideViewModel.openTrip(
    onResumeIncompleteTour: (Long) -> Unit,
    progress: State<TripOpenProgress>,
    trip: TripEntity,
    onContinueTrip: () -> Unit,
) {
    // Ignore the tap entirely while a trip open is already in progress.
    if (progress.value.active) return
    // A trip whose interview is unfinished is recorded as opened and reopened for resumption by
    // id; any other trip is selected, and onContinueTrip is handed to the view model as the
    // continuation.
    if (trip.interviewIncomplete) {
        noteTourOpened(trip.id)
        onResumeIncompleteTour(trip.id)
    } else {
        selectTrip(trip.id, onContinueTrip)
    }
}

private fun createSoloTourFromList(
    onCreateTour: (passcode: String?, loadDemo: Boolean, groupTouring: Boolean) -> Unit,
) {
    onCreateTour(null, true, false)
}

private fun createGroupTourFromList(
    onCreateTour: (passcode: String?, loadDemo: Boolean, groupTouring: Boolean) -> Unit,
) {
    onCreateTour(null, false, true)
}

private fun showJoinDialogOn(showJoinDialog: androidx.compose.runtime.MutableState<Boolean>) {
    showJoinDialog.value = true
}

/**
 * Resolves the destination's graphic URL to an absolute one through the repository.
 */
private fun GraphicsRepository.destinationGraphicUrl(item: BrowseDestinationDto): String? =
    absoluteUrl(item.graphicUrl)

/**
 * Uses the tracker's current fix only; with no fix yet it returns without launching anything.
 */
private fun LocationTracker.loadNearbyDestinations(
    scope: CoroutineScope,
    destinationsRepo: DestinationsRepository,
) {
    val loc = location.value ?: return
    scope.launch {
        refreshNearDestinations(destinationsRepo, loc)
    }
}

/**
 * Reports the destination's graphic URL under its id as unusable to the destinations repository.
 */
private fun markDestinationUnusable(
    destinationsRepo: DestinationsRepository,
    item: BrowseDestinationDto,
) {
    destinationsRepo.markGraphicUnusable(item.id, item.graphicUrl)
}

/**
 * Hides the walkthrough and marks it dismissed synchronously, so the UI updates at once;
 * persisting the coach dismissal runs in a child coroutine of the receiver scope.
 */
private fun CoroutineScope.dismissWalkthrough(
    showWalkthrough: androidx.compose.runtime.MutableState<Boolean>,
    walkthroughDismissed: androidx.compose.runtime.MutableState<Boolean>,
    coach: AppSettingsRepository,
) {
    showWalkthrough.value = false
    walkthroughDismissed.value = true
    launch {
        coach.dismissWalkthroughCoach()
    }
}
