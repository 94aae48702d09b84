/*
 * Runs the Tours-tab dashboard. TripSetupScreen collects the view model's trip, saved-tour and
 * browse flows into Compose state, keeps local flags for dialogs, sheets and pending actions, and
 * passes all of it to SetupScaffold along with callbacks. Several LaunchedEffects decide when to
 * leave the screen through onPlay, when to start a pending browse tour, when to refresh the
 * current stop and when to ask for a review. Some of these effects are keyed on screenEpoch, which
 * lifecycle resume and stop bump. Overlays are drawn after the scaffold, each gated by its own
 * flag and by whether a trip is active. dashboardBody and dashboardContent wrap the dashboard in a
 * full-size LazyColumn with one item, and tripSetupItemContent lays out the dashboard cards in
 * order.
 */
package com.lanvotia.anyaudioguide.ui.trip

// Another version of the Tours tab, out of the build (build/kept-out.txt): this TripSetupScreen(outerPadding,
// viewModel, onPlay, …) overload is built on classes and composables that exist nowhere (AppPreferences,
// SessionPromptFlow, InAppReviewFactory, LocalInAppReviewTarget, TripStatus, BrowseDestinationsRow,
// CreateTourBanner, CurrentTourCard, DashboardQuickActions, FirstTourHero, SavedToursRow). The navigation
// graph shows TripSetupScreen(onTripStarted, …) from TripSetupScreen.kt.

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.trip.dashboard.BrowseDestinationsRow
import com.lanvotia.anyaudioguide.ui.trip.dashboard.CreateTourBanner
import com.lanvotia.anyaudioguide.ui.trip.dashboard.CurrentTourCard
import com.lanvotia.anyaudioguide.ui.trip.dashboard.DashboardQuickActions
import com.lanvotia.anyaudioguide.ui.trip.dashboard.FirstTourHero
import com.lanvotia.anyaudioguide.ui.trip.dashboard.SavedToursRow
import com.lanvotia.anyaudioguide.ui.trip.dashboard.ToursHowtoSlideshow

/**
 * onPlay is the way out to playback. It is called after a successful create, open or browse start,
 * and by the auto-resume effect. onJoinTrip receives the trimmed join code, and onSettings is
 * passed straight to the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripSetupScreen(
  outerPadding: PaddingValues,
  viewModel: GuideViewModel,
  onPlay: () -> Unit,
  onSettings: () -> Unit,
  onJoinTrip: (String) -> Unit,
  promptFlow: SessionPromptFlow,
) {
  val context = LocalContext.current
  val target = LocalInAppReviewTarget.current
  // Remembered so the review manager is built once and not on every recomposition.
  val reviewManager = remember { InAppReviewFactory.manager(context) }
  val appPrefs = remember { AppPreferences.get(context) }
  val lifecycleOwner = LocalLifecycleOwner.current
  // One tracker per composition. It is started only when location permission is held, and the
  // dispose effect near the end stops it.
  val locationTracker = remember { LocationTracker(context) }

  // With the null initial value there is no active trip until the flow emits. The overlays and the
  // join dialog treat null as "no trip".
  val activeTrip by viewModel.activeTrip.collectAsStateWithLifecycle(initialValue = null)
  val dashboardCurrentStopName by
    viewModel.dashboardCurrentStopName.collectAsStateWithLifecycle(initialValue = "")
  val savedTrips by viewModel.savedTrips.collectAsStateWithLifecycle(initialValue = emptyList())
  val savedToursTotal by
    viewModel.savedToursTotal.collectAsStateWithLifecycle(initialValue = 0)
  val savedToursLoadAllState by
    viewModel.savedToursLoadAllState.collectAsStateWithLifecycle(initialValue = SavedToursLoadAllState.Idle)
  val tripOpenProgress by viewModel.tripOpenProgress.collectAsStateWithLifecycle()
  val message by viewModel.message.collectAsStateWithLifecycle()

  // True while an open is in flight, meaning tripOpenProgress carries a trip id.
  val openingTrip = tripOpenProgress.tripId != null

  // pendingBrowse and startingBrowse work as a pair. openDestination queues a destination, and the
  // browse effect sets startingBrowse while the session browse tour is being started.
  var pendingBrowse by remember { mutableStateOf<BrowseDestinationDto?>(null) }
  var startingBrowse by remember { mutableStateOf(false) }
  val destinations by viewModel.browseDestinations.collectAsStateWithLifecycle()
  val browseRefreshing by viewModel.browseRefreshing.collectAsStateWithLifecycle()
  val browseError by viewModel.browseError.collectAsStateWithLifecycle()
  val location by locationTracker.location.collectAsStateWithLifecycle(initialValue = null)
  var bearer by remember { mutableStateOf<String?>(null) }
  // Computed once from the current grants. Either the coarse or the fine grant counts, and after
  // that only the launcher result updates it.
  var locationPermissionGranted by remember {
    mutableStateOf(
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED,
    )
  }
  var showJoinDialog by remember { mutableStateOf(false) }
  var showEndTourConfirm by remember { mutableStateOf(false) }
  var joinCode by remember { mutableStateOf("") }
  var screenReady by remember { mutableStateOf(false) }
  var shareInvite by remember { mutableStateOf<ShareInviteContent?>(null) }
  var shareInviteTripId by remember { mutableStateOf<Long?>(null) }
  var shareSheetOpen by remember { mutableStateOf(false) }
  var showWalkthrough by remember { mutableStateOf(false) }
  // rememberSaveable keeps these three flags across configuration changes. A dismissed walkthrough
  // or an already-prompted review is then not shown again after a rotation.
  var walkthroughDismissed by rememberSaveable { mutableStateOf(false) }
  var reviewDue by rememberSaveable { mutableStateOf(false) }
  var reviewPrompted by rememberSaveable { mutableStateOf(false) }
  var dashboardRefreshing by remember { mutableStateOf(false) }

  // Bumped on resume/stop so effects keyed on it run again.
  val screenEpoch = rememberSaveable { mutableIntStateOf(0) }
  val scope = rememberCoroutineScope()

  // Queues a destination for the browse effect and clears any stale start flag, which makes that
  // effect run its checks again.
  fun openDestination(dto: BrowseDestinationDto) {
    pendingBrowse = dto
    startingBrowse = false
  }

  // Clears the queue only when no start is in flight. While a start runs, the
  // startSessionBrowseTour callback drops pendingBrowse itself.
  fun clearPendingBrowseAfterNavigation() {
    if (!startingBrowse) {
      pendingBrowse = null
    }
  }

  // Keyed on lifecycleOwner and viewModel, so the observer is registered again if either changes.
  // onDispose removes it, so an old owner keeps no reference to this screen.
  DisposableEffect(lifecycleOwner, viewModel) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        // Every resume asks for a non-silent, non-forced trip refresh.
        viewModel.refreshTrip(silent = false, force = false)
      }
      if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_STOP) {
        // Both events count. Coming back from the background goes ON_STOP 0→1 and then ON_RESUME
        // 1→2, and each change cancels and relaunches the auto-resume and dashboard-refresh
        // effects.
        screenEpoch.intValue += 1
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }

  val locationPermissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
      val ok = granted.values.any { it }
      locationPermissionGranted = ok
      if (ok) {
        locationTracker.start()
      }
    }

  // Asks for both permissions, so the system dialog can offer precise or approximate access.
  fun requestLocationPermission() {
    locationPermissionLauncher.launch(
      arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
      ),
    )
  }

  // screenReady stays false while creation runs. On success, tracking starts or permission is
  // requested, and onPlay follows at once without waiting for the permission answer, because the
  // launcher handles that later. On failure the screen is marked ready again.
  fun onCreateTrip() {
    screenReady = false
    viewModel.createTrip(context) { success ->
      if (success) {
        if (locationPermissionGranted) {
          locationTracker.start()
        } else {
          requestLocationPermission()
        }
        onPlay()
      } else {
        screenReady = true
      }
    }
  }

  // Passes the current location snapshot, which may be null, with no ready window. Unlike create,
  // a missing permission is not requested here, and tracking only starts if it is already granted.
  fun onOpenTrip(id: Long) {
    screenReady = false
    viewModel.openTrip(
      tripId = id,
      deviceLocation = location,
      readyWindowMs = null,
    ) { success ->
      if (success) {
        if (locationPermissionGranted) {
          locationTracker.start()
        }
        onPlay()
      } else {
        screenReady = true
      }
    }
  }

  // Trips without a usable join code are ignored. shareInviteTripId marks which trip's invite is
  // being built while buildSessionShareInvite runs, and the sheet opens only if an invite came
  // back.
  fun showShareInviteFor(trip: TripEntity) {
    if (trip.joinCode.isNullOrBlank()) {
      return
    }
    scope.launch {
      shareInviteTripId = trip.id
      shareInvite = buildSessionShareInvite(context, trip)
      shareInviteTripId = null
      shareSheetOpen = shareInvite != null
    }
  }

  // shouldShowSessionWalkthrough is computed again whenever the trip's identity, audio-intro flag,
  // status or the dismissal flag changes.
  LaunchedEffect(
    activeTrip?.id,
    activeTrip?.audioIntroDone,
    walkthroughDismissed,
    activeTrip?.status,
  ) {
    val trip = activeTrip
    showWalkthrough = shouldShowSessionWalkthrough(context, trip, walkthroughDismissed)
  }

  // This is the auto-resume path. If target is already handled or not valid, or if there is no
  // active trip, the screen simply becomes ready. Otherwise screenReady stays false through
  // waitUntilReady. For example, status "ready" (case-insensitive) with audioIntroDone false gives
  // requiresAudioIntro = true. The effect then navigates, or marks the screen ready if it cannot.
  LaunchedEffect(target, activeTrip?.id, screenEpoch.intValue, target.sessionHandled) {
    if (target.sessionHandled || !target.valid) {
      screenReady = true
      return@LaunchedEffect
    }
    val trip = activeTrip
    if (trip == null) {
      screenReady = true
      return@LaunchedEffect
    }
    screenReady = false
    val requiresAudioIntro =
      trip.status.equals(TripStatus.READY, ignoreCase = true) && !trip.audioIntroDone
    waitUntilReady(context, trip, ready = false, requireAudioIntroReplay = requiresAudioIntro)
    // This is checked after the suspending wait, because the user may have left the screen
    // meanwhile. Navigation happens only while the lifecycle is at least RESUMED and notifications
    // are enabled.
    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
      NotificationManagerCompat.from(context).areNotificationsEnabled()
    ) {
      // target is cleared and the epoch bumped before onPlay, so the next run of this effect sees
      // sessionHandled or a changed key and does not navigate again.
      target.clear()
      screenEpoch.intValue += 1
      onPlay()
    } else {
      screenReady = true
    }
  }

  // null until the first emission. The collection restarts if viewModel or context changes.
  val browseListState by
    produceState<BrowseDestinationListUi?>(initialValue = null, viewModel, context) {
      viewModel.browseDestinationListUi(context).collect { value = it }
    }

  // The pending browse start waits for every condition to hold: no start in flight, a queued
  // destination, an active trip in READY status and a list loaded as Items. Any key change runs
  // these checks again.
  LaunchedEffect(pendingBrowse, activeTrip?.status, browseListState, startingBrowse) {
    if (startingBrowse) {
      return@LaunchedEffect
    }
    val dto = pendingBrowse ?: return@LaunchedEffect
    val trip = activeTrip ?: return@LaunchedEffect
    if (!trip.status.equals(TripStatus.READY, ignoreCase = true)) {
      return@LaunchedEffect
    }
    val items = (browseListState as? BrowseDestinationListUi.Items)?.items ?: return@LaunchedEffect
    // Membership uses the DTO's equals. A destination that is missing from the loaded list shows
    // the offline message and is dropped.
    if (!items.contains(dto)) {
      val loading = browseListState is BrowseDestinationListUi.Loading
      if (!loading) {
        viewModel.updateMessage(context.getString(R.string.session_error_offline))
        pendingBrowse = null
      }
      return@LaunchedEffect
    }

    // Set before the call, so any relaunch of this effect caused by key changes returns early
    // instead of starting a second tour.
    startingBrowse = true
    // activeTrip is read again right before the call.
    val session = activeTrip
    if (session == null) {
      pendingBrowse = null
      startingBrowse = false
      return@LaunchedEffect
    }
    viewModel.startSessionBrowseTour(
      appContext = context.applicationContext,
      session = session,
      requestedStops = dto.stops,
      selectedDestination = dto,
    ) { success ->
      startingBrowse = false
      // Success with a trip still active bumps the epoch and navigates. Failure shows the offline
      // message. Every outcome that does not navigate drops pendingBrowse.
      if (success && activeTrip != null) {
        screenEpoch.intValue += 1
        onPlay()
        return@startSessionBrowseTour
      }
      if (!success) {
        viewModel.updateMessage(context.getString(R.string.session_error_offline))
      }
      pendingBrowse = null
    }
  }

  // Runs on every epoch bump and every status change. The flag is true while the refresh runs on
  // IO. A relaunch cancels the running block, and the new run sets the flag again.
  LaunchedEffect(screenEpoch.intValue, activeTrip?.status) {
    dashboardRefreshing = true
    withContext(Dispatchers.IO) {
      viewModel.refreshDashboardCurrentStop(activeTrip)
    }
    dashboardRefreshing = false
  }

  LaunchedEffect(reviewDue) {
    // reviewPrompted is saveable and set first, so the request is made at most once for this saved
    // state. The preference is marked only when the review flow reports that it launched.
    if (reviewDue && !reviewPrompted) {
      reviewPrompted = true
      reviewManager.requestReview(context) { launched ->
        if (launched) {
          appPrefs.markReviewPromptShown()
        }
      }
    }
  }

  LaunchedEffect(Unit) {
    // Read once on first composition. A true value triggers the review effect above.
    reviewDue = appPrefs.shouldShowReviewPrompt()
  }

  LaunchedEffect(Unit) {
    // Sets screenReady 350 ms after the first composition, separately from the other effects that
    // set it.
    delay(350)
    screenReady = true
  }

  DisposableEffect(Unit) {
    // Leaving composition stops location updates and cancels any trip open that is still in
    // flight.
    onDispose {
      locationTracker.stop()
      viewModel.cancelTripOpen()
    }
  }

  SetupScaffold(
    outerPadding = outerPadding,
    viewModel = viewModel,
    activeTrip = activeTrip,
    dashboardCurrentStopName = dashboardCurrentStopName,
    savedTrips = savedTrips,
    savedToursTotal = savedToursTotal,
    savedToursLoadAllState = savedToursLoadAllState,
    onLoadAllSavedTours = {
      viewModel.loadAllSavedTours(
        onComplete = { loadAllSavedToursSucceeded ->
          if (!loadAllSavedToursSucceeded) {
            // A message is shown only when load-all fails. Success needs no action here because
            // the saved-tour flows update on their own.
            viewModel.updateMessage(context.getString(R.string.dashboard_load_all_failed))
          }
        },
      )
    },
    tripOpenProgress = tripOpenProgress,
    openingTrip = openingTrip,
    onCancelTripOpen = { tripId -> viewModel.cancelTripOpen(tripId) },
    onSettings = onSettings,
    pendingBrowse = pendingBrowse,
    startingBrowse = startingBrowse,
    message = message,
    onPlay = onPlay,
    destinations = destinations,
    onOpenDestination = ::openDestination,
    onClearPendingBrowse = ::clearPendingBrowseAfterNavigation,
    onJoin = {
      joinCode = ""
      showJoinDialog = true
    },
    onNewTour = { onCreateTrip() },
    onOpenTrip = { id -> onOpenTrip(id) },
    onShareInvite = ::showShareInviteFor,
    shareInviteTripId = shareInviteTripId,
    onEndTour = { showEndTourConfirm = true },
    dashboardRefreshing = dashboardRefreshing,
    onDashboardRefresh = {
      dashboardRefreshing = true
      scope.launch {
        // The manual pull-to-refresh reloads the active trip first and then the current stop, both
        // on IO. The launch uses the composition scope, so it is cancelled if the screen leaves.
        withContext(Dispatchers.IO) {
          viewModel.refreshActiveTrip()
          viewModel.refreshDashboardCurrentStop(activeTrip)
        }
        dashboardRefreshing = false
      }
    },
  )

  // Swiping the sheet away and the coordinator's own dismiss do the same three things. They hide
  // the sheet, set the saveable dismissed flag, which feeds the walkthrough effect, and record the
  // dismissal against the trip id.
  if (activeTrip != null && showWalkthrough) {
    ModalBottomSheet(
      onDismissRequest = {
        showWalkthrough = false
        walkthroughDismissed = true
        activeTrip?.id?.let { tripId ->
          AppPreferences.get(context).markSessionWalkthroughSeenIfManual(tripId)
        }
      },
      containerColor = MaterialTheme.colorScheme.surface,
    ) {
      // visible repeats the outer condition, and screenReady is forwarded so the walkthrough can
      // follow the screen's readiness.
      SessionWalkthroughCoordinator(
        visible = activeTrip != null && showWalkthrough,
        active = true,
        screenReady = screenReady,
        onDismiss = {
          showWalkthrough = false
          walkthroughDismissed = true
          activeTrip?.id?.let { tripId ->
            AppPreferences.get(context).markSessionWalkthroughSeenIfManual(tripId)
          }
        },
      )
    }
  }

  // The non-null assertion relies on the null check in this condition. Dismissing clears both the
  // flag and the invite.
  if (shareSheetOpen && shareInvite != null) {
    ShareInviteSheet(
      invite = shareInvite!!,
      onDismiss = {
        shareSheetOpen = false
        shareInvite = null
      },
    )
  }

  // Shown only when no trip is active. The code is trimmed, so "  AB12 " is sent as "AB12". A
  // blank code does nothing, and the dialog stays open either way.
  if (showJoinDialog && activeTrip == null) {
    TripJoinDialog(
      joinCode = joinCode,
      onJoinCodeChange = { joinCode = it },
      onJoin = {
        val trimmed = joinCode.trim()
        if (trimmed.isNotEmpty()) {
          onJoinTrip(trimmed)
        }
      },
      onDismiss = { showJoinDialog = false },
    )
  }

  // The eligibility count comes from savedTrips as it stands before endTour is called.
  // maybeRequestInAppReview runs only in endTour's completion callback.
  if (showEndTourConfirm && activeTrip != null) {
    AlertDialog(
      onDismissRequest = { showEndTourConfirm = false },
      title = { Text(stringResource(R.string.dashboard_end_tour_confirm_title)) },
      text = { Text(stringResource(R.string.dashboard_end_tour_confirm_body)) },
      confirmButton = {
        TextButton(
          onClick = {
            showEndTourConfirm = false
            AppPreferences.get(context).markReviewEligibilityIfStoredToursMin(
              storedActiveToursCount(savedTrips),
            )
            viewModel.endTour(context) {
              viewModel.maybeRequestInAppReview(context)
            }
          },
        ) {
          Text(stringResource(R.string.dashboard_end_tour_confirm_yes))
        }
      },
      dismissButton = {
        TextButton(onClick = { showEndTourConfirm = false }) {
          Text(stringResource(R.string.dashboard_end_tour_confirm_no))
        }
      },
    )
  }
}
// Content of the dashboard's pull-to-refresh box: a full-size lazy list
// whose single item renders the whole dashboard from the captured state.
@Composable
private fun BoxScope.dashboardBody(
    hasTours: Boolean,
    onCreateTour: (String, String, String) -> Unit,
    activeTrip: State<*>,
    graphicsRepo: GraphicsRepository,
    dashboardCurrentStopName: State<*>,
    onContinueTrip: () -> Unit,
    viewModel: GuideViewModel,
    savedTrips: State<*>,
    savedToursTotal: State<*>,
    savedToursLoadAllState: State<*>,
    tripOpenProgress: State<*>,
    onResumeIncompleteTour: (String) -> Unit,
    onQuickStart: () -> Unit,
    destinations: State<*>,
    location: State<*>,
    browseRefreshing: State<*>,
    browseError: State<*>,
    locationTracker: LocationTracker,
    scope: CoroutineScope,
    destinationsRepo: DestinationsRepository,
    bearer: MutableState<*>,
    shareInviteTripId: MutableState<*>,
    shareInvite: MutableState<*>,
    shareSheetOpen: MutableState<*>,
    showEndTourConfirm: MutableState<*>,
    showJoinDialog: MutableState<*>,
    pendingBrowse: MutableState<*>,
    startingBrowse: MutableState<*>,
    locationPermissionGranted: MutableState<*>,
) {
    // The "dashboard_root" test tag lets UI tests find the list. All state holders are passed
    // through unread.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("dashboard_root"),
        content = {
            dashboardContent(
                hasTours = hasTours,
                onCreateTour = onCreateTour,
                onQuickStart = onQuickStart,
                graphicsRepo = graphicsRepo,
                locationTracker = locationTracker,
                scope = scope,
                destinationsRepo = destinationsRepo,
                activeTrip = activeTrip,
                onContinueTrip = onContinueTrip,
                viewModel = viewModel,
                bearer = bearer,
                dashboardCurrentStopName = dashboardCurrentStopName,
                shareInviteTripId = shareInviteTripId,
                shareInvite = shareInvite,
                shareSheetOpen = shareSheetOpen,
                showEndTourConfirm = showEndTourConfirm,
                tripOpenProgress = tripOpenProgress,
                onResumeIncompleteTour = onResumeIncompleteTour,
                savedTrips = savedTrips,
                savedToursTotal = savedToursTotal,
                savedToursLoadAllState = savedToursLoadAllState,
                showJoinDialog = showJoinDialog,
                destinations = destinations,
                pendingBrowse = pendingBrowse,
                startingBrowse = startingBrowse,
                locationPermissionGranted = locationPermissionGranted,
                location = location,
                browseRefreshing = browseRefreshing,
                browseError = browseError,
            )
        },
    )
}

// The dashboard list holds a single item with the whole dashboard.
private fun LazyListScope.dashboardContent(
    hasTours: Boolean,
    onCreateTour: (String, String, String) -> Unit,
    onQuickStart: () -> Unit,
    graphicsRepo: GraphicsRepository,
    locationTracker: LocationTracker,
    scope: CoroutineScope,
    destinationsRepo: DestinationsRepository,
    activeTrip: State<*>,
    onContinueTrip: () -> Unit,
    viewModel: GuideViewModel,
    bearer: MutableState<*>,
    dashboardCurrentStopName: State<*>,
    shareInviteTripId: MutableState<*>,
    shareInvite: MutableState<*>,
    shareSheetOpen: MutableState<*>,
    showEndTourConfirm: MutableState<*>,
    tripOpenProgress: State<*>,
    onResumeIncompleteTour: (String) -> Unit,
    savedTrips: State<*>,
    savedToursTotal: State<*>,
    savedToursLoadAllState: State<*>,
    showJoinDialog: MutableState<*>,
    destinations: State<*>,
    pendingBrowse: MutableState<*>,
    startingBrowse: MutableState<*>,
    locationPermissionGranted: MutableState<*>,
    location: State<*>,
    browseRefreshing: State<*>,
    browseError: State<*>,
) {
    // A single item holds the whole dashboard, so it scrolls as one block and nothing inside it is
    // loaded lazily.
    item {
        dashboardItem(
            hasTours = hasTours,
            onCreateTour = onCreateTour,
            onQuickStart = onQuickStart,
            graphicsRepo = graphicsRepo,
            locationTracker = locationTracker,
            scope = scope,
            destinationsRepo = destinationsRepo,
            activeTrip = activeTrip,
            onContinueTrip = onContinueTrip,
            viewModel = viewModel,
            bearer = bearer,
            dashboardCurrentStopName = dashboardCurrentStopName,
            shareInviteTripId = shareInviteTripId,
            shareInvite = shareInvite,
            shareSheetOpen = shareSheetOpen,
            showEndTourConfirm = showEndTourConfirm,
            tripOpenProgress = tripOpenProgress,
            onResumeIncompleteTour = onResumeIncompleteTour,
            savedTrips = savedTrips,
            savedToursTotal = savedToursTotal,
            savedToursLoadAllState = savedToursLoadAllState,
            showJoinDialog = showJoinDialog,
            destinations = destinations,
            pendingBrowse = pendingBrowse,
            startingBrowse = startingBrowse,
            locationPermissionGranted = locationPermissionGranted,
            location = location,
            browseRefreshing = browseRefreshing,
            browseError = browseError,
        )
    }
}
// Lays out the dashboard column of the trip setup screen: the first-tour hero or
// create-tour banner, the current trip card, saved tours, quick actions, the how-to
// slideshow and the browse destinations row.
@Composable
fun LazyItemScope.tripSetupItemContent(
    hasTours: Boolean,
    onCreateTour: (String?, String?, Boolean) -> Unit,
    onQuickStart: () -> Unit,
    graphicsRepo: GraphicsRepository,
    locationTracker: LocationTracker,
    scope: CoroutineScope,
    destinationsRepo: DestinationsRepository,
    activeTrip: State<TripEntity?>,
    onContinueTrip: () -> Unit,
    viewModel: GuideViewModel,
    bearer: MutableState<String>,
    dashboardCurrentStopName: State<String>,
    shareInviteTripId: MutableState<String?>,
    shareInvite: MutableState<Pair<String, String>?>,
    shareSheetOpen: MutableState<Boolean>,
    showEndTourConfirm: MutableState<Boolean>,
    tripOpenProgress: State<Float?>,
    onResumeIncompleteTour: (TripEntity) -> Unit,
    savedTrips: State<List<TripEntity>>,
    savedToursTotal: State<Int>,
    savedToursLoadAllState: State<SavedToursLoadAllState>,
    showJoinDialog: MutableState<Boolean>,
    destinations: State<List<BrowseDestinationDto>>,
    pendingBrowse: MutableState<Boolean>,
    startingBrowse: MutableState<Boolean>,
    locationPermissionGranted: State<Boolean>,
    location: State<LocationTracker.LatLon?>,
    browseRefreshing: State<Boolean>,
    browseError: State<String?>,
) {
    // Horizontal padding is 16 dp, top 18 dp and bottom 24 dp, with 18 dp between each card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // hasTours chooses the layout. With no tours the hero leads and the how-to slideshow comes
        // before the browse row. With tours the banner sits below the saved tours and the
        // slideshow comes last.
        if (!hasTours) {
            FirstTourHero(
                onPrimary = { createTourFirstHeroClick(onCreateTour) },
                onSecondary = { createTourFirstHeroSecondary(onCreateTour) },
            )
        }

        // The current tour card appears only when there is an active trip. Its image URL comes
        // from the trip's graphic public id.
        readActiveTrip(activeTrip)?.let { trip ->
            val url = graphicsRepo.urlForPublicId(trip.graphicPublicId)
            val b = readBearer(bearer)
            val stopName = readDashboardCurrentStopName(dashboardCurrentStopName)
            CurrentTourCard(
                entity = trip,
                imageUrl = url,
                bearer = b,
                onContinue = onContinueTrip,
                onInviteFriends = { currentTourCardContinue(trip, viewModel, shareInviteTripId, shareInvite, shareSheetOpen) },
                onEndTour = { currentTourCardEndConfirm(showEndTourConfirm) },
                stopName = stopName,
            )
        }

        // The active trip is filtered out so it does not appear both in the card and in the saved
        // row.
        val savedList = savedTrips.value.filter { it.id != activeTrip.value?.id }
        val groupTotal = savedToursTotal.value
        val groupLoadState = savedToursLoadAllState.value
        // The row shows if any saved tour is left, if the total is more than the loaded count, or
        // if loading is not Resting. For example, savedTrips [A] with A active and a total of 1
        // gives an empty list, but 1 > 0, so the row still shows. An empty list with a total of 0
        // and Resting hides the row.
        val showSavedTours = savedList.isNotEmpty() ||
            groupTotal > savedList.size ||
            groupLoadState != SavedToursLoadAllState.Resting
        if (showSavedTours) {
            SavedToursRow(
                tours = savedList,
                imageUrlFor = { urlForTripImage(graphicsRepo, it) },
                bearer = readBearer(bearer),
                onTripClick = { tapped ->
                    savedTripSelected(
                        viewModel,
                        onResumeIncompleteTour,
                        onContinueTrip,
                        tripOpenProgress,
                        tapped,
                    )
                },
                total = groupTotal,
                loadAllState = groupLoadState,
                onLoadMore = remember(viewModel) { savedToursRetry(viewModel) },
            )
        }

        if (hasTours) {
            CreateTourBanner(
                onPrimary = { createTourBannerClick(onCreateTour) },
                onSecondary = { createTourBannerSecondary(onCreateTour) },
            )
        }

        // Quick actions appear for every state, with or without tours or an active trip.
        DashboardQuickActions(
            onQuickStart = onQuickStart,
            onJoin = { showJoinDialogClick(showJoinDialog) },
        )

        if (!hasTours) {
            ToursHowtoSlideshow()
        }

        val b = readBearer(bearer)
        BrowseDestinationsRow(
            destinations = readDestinations(destinations),
            imageUrlFor = { browseDestinationImageUrl(graphicsRepo, it) },
            bearer = b,
            onBrowse = remember { browseDestinationsRefresh(pendingBrowse, startingBrowse) },
            hasLocationAccess = readLocationPermissionGranted(locationPermissionGranted) || readLocation(location) != null,
            hasLocation = readLocation(location) != null,
            refreshing = readBrowseRefreshing(browseRefreshing),
            error = readBrowseError(browseError),
            onRefreshLocation = { refreshLocationBrowse(locationTracker, scope, destinationsRepo) },
            onDestinationClick = { tapped ->
                destinationClicked(destinationsRepo, tapped)
            },
        )

        if (hasTours) {
            ToursHowtoSlideshow()
        }
    }
}
