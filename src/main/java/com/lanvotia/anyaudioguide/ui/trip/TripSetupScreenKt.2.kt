package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import kotlinx.coroutines.CoroutineScope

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
    // The lazy list is the scrollable child that the pull-to-refresh box takes its drag gestures
    // from. fillMaxSize keeps the whole box area draggable even when the dashboard is shorter than
    // the screen. UI tests can locate the dashboard by the "dashboard_root" tag, so renaming the
    // tag would break those lookups.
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
    // This is a single item with no key, so the list does not recycle or reorder parts of the
    // dashboard. Scrolling moves the whole dashboard as one block, and any change the item reads
    // recomposes the whole item.
    item {
        // State values are passed as holders and never read here, so any reads happen inside the
        // item's own composition rather than in this builder. The MutableState holders are owned
        // by the caller and let the item set flags such as showJoinDialog or shareSheetOpen that
        // live above this list. The arguments are named, so their order does not have to follow
        // the parameter list.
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
