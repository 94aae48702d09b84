package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.ui.trip.dashboard.BrowseDestinationsRow
import com.lanvotia.anyaudioguide.ui.trip.dashboard.CreateTourBanner
import com.lanvotia.anyaudioguide.ui.trip.dashboard.CurrentTourCard
import com.lanvotia.anyaudioguide.ui.trip.dashboard.DashboardQuickActions
import com.lanvotia.anyaudioguide.ui.trip.dashboard.FirstTourHero
import com.lanvotia.anyaudioguide.ui.trip.dashboard.SavedToursRow
import com.lanvotia.anyaudioguide.ui.trip.dashboard.ToursHowtoSlideshow
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import kotlinx.coroutines.CoroutineScope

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
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Without tours, the hero leads the column. With tours, the create-tour banner appears
        // below the saved tours instead.
        if (!hasTours) {
            FirstTourHero(
                onPrimary = { createTourFirstHeroClick(onCreateTour) },
                onSecondary = { createTourFirstHeroSecondary(onCreateTour) },
            )
        }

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

        // The active trip is dropped from the saved list so it doesn't appear both here and in the
        // current tour card above.
        val savedList = savedTrips.value.filter { it.id != activeTrip.value?.id }
        val groupTotal = savedToursTotal.value
        val groupLoadState = savedToursLoadAllState.value
        // The row stays visible even with nothing to list, so its load-more control is still
        // reachable. For example, if the only loaded trip is the active one and the total is 3,
        // the list is empty but 3 > 0 keeps it shown. Any load state other than Resting also keeps
        // it shown.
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

        DashboardQuickActions(
            onQuickStart = onQuickStart,
            onJoin = { showJoinDialogClick(showJoinDialog) },
        )

        // The how-to slideshow sits above browse destinations only for users with no tours.
        // Otherwise it moves to the end of the column.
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
