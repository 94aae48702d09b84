/*
 * Compose dashboard for the Tours tab, drawn as a single LazyColumn. TripSetupDashboard reads
 * read-only state holders and sends every user action through one TripSetupCallbacks object, so
 * the file keeps no state of its own. Each private composable draws one kind of list item. The
 * saved-tours section appears according to the listed trips, the server total and the load-all
 * state, and BrowseStatus picks at most one status line from the location and fetch flags.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.components.BrandPrimaryButton
import com.lanvotia.anyaudioguide.ui.components.BrandSecondaryButton
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.trip.dashboard.ToursHowtoSlideshow

/**
 * The Tours tab's dashboard: the current tour, creating a tour, quick start and join by code,
 * the saved tours (with load-all), nearby destinations and the how-to slideshow. Taps that open
 * a trip are ignored while another trip is opening.
 */
@Composable
fun TripSetupDashboard(
    dashboard: DashboardUiState,
    saved: SavedUiState,
    opening: TripOpeningUiState,
    callbacks: TripSetupCallbacks,
    chrome: SetupChromeUiState,
) {
    // Only the saved-tour rows check this flag. Continue, share, create and destination taps are
    // not guarded by it.
    val openingTrip = opening.tripOpenProgress.active
    // Chooses between the first-tour and the new-tour wording of the create card.
    val hasTours = dashboard.activeTrip != null || saved.trips.isNotEmpty()
    LazyColumn(
        // The list is the pull-to-refresh box's scrollable child, so it fills the whole box.
        modifier = Modifier.fillMaxSize().testTag("dashboard_root"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The current tour card is added only while there is an active trip.
        dashboard.activeTrip?.let { trip ->
            item(key = "current") {
                CurrentTourCard(trip, dashboard.currentStopName, callbacks)
            }
        }
        // Single items have fixed keys; the items() calls for trips and destinations pass no key,
        // so their entries are identified by position.
        item(key = "create") {
            CreateTourCard(hasTours, callbacks)
        }
        item(key = "quick") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BrandSecondaryButton(onClick = callbacks.onQuickStart, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.trip_setup_quick_start))
                }
                BrandSecondaryButton(onClick = callbacks.onJoin, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.trip_setup_join_with_code))
                }
            }
        }
        // The header and load-all control stay while more tours exist than are listed.
        val showSaved = saved.trips.isNotEmpty() || saved.total > saved.trips.size ||
            saved.loadAllState != SavedToursLoadAllState.Resting
        // The section is shown if any trip is listed, if the total is larger than the listed
        // count, or if load-all is not Resting. With no listed trips and a total of 3, the header
        // and load-all row show but no tour rows; with 0 listed, a total of 0 and Resting, the
        // whole section is left out.
        if (showSaved) {
            item(key = "saved_header") { SectionTitle(stringResource(R.string.tours_your_tours)) }
            // Opening is ignored while another trip is opening, but sharing always goes through.
            items(saved.trips) { trip ->
                SavedTourRow(
                    trip = trip,
                    onOpen = { if (!openingTrip) callbacks.onOpenTrip(trip) },
                    onShare = { callbacks.onShareInvite(trip) },
                )
            }
            // For example, 5 listed out of a total of 5 while Resting shows no row, but once
            // load-all is Fetching or Failed the row stays, so its progress or retry remains
            // visible.
            if (saved.total > saved.trips.size || saved.loadAllState != SavedToursLoadAllState.Resting) {
                item(key = "load_all") { LoadAllRow(saved.loadAllState, callbacks.onLoadAllSavedTours) }
            }
        }
        // The header is always present, even with no destinations, so BrowseStatus can show why
        // the list is empty.
        item(key = "browse_header") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle(stringResource(R.string.tours_browse_destinations))
                BrowseStatus(dashboard, callbacks)
            }
        }
        items(dashboard.destinations) { dto ->
            DestinationRow(dto, onClick = { callbacks.onDestinationClick(dto) })
        }
        // Always the last item, after any destinations.
        item(key = "howto") { ToursHowtoSlideshow() }
    }
}

/**
 * Private to this file, so it does not clash with the private SectionTitle in TourReviewPanel.kt
 * in the same package.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = BrandColors.navy,
    )
}

/**
 * Highlighted card for the active trip: title, optional current stop, continue, share and end.
 */
@Composable
private fun CurrentTourCard(trip: TripEntity, stopName: String?, callbacks: TripSetupCallbacks) {
    BrandCard(modifier = Modifier.fillMaxWidth(), emphasized = true) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.tours_current_tour_label),
                style = MaterialTheme.typography.labelMedium,
                color = BrandColors.goldInk,
            )
            Text(trip.title, style = MaterialTheme.typography.titleLarge, color = BrandColors.navy)
            // The stop line is left out when the name is null or blank.
            if (!stopName.isNullOrBlank()) {
                Text(stopName, style = MaterialTheme.typography.bodyMedium, color = BrandColors.mutedText)
            }
            BrandPrimaryButton(onClick = callbacks.onContinueTrip) {
                Text(stringResource(R.string.tours_continue_tour))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BrandSecondaryButton(onClick = { callbacks.onShareInvite(trip) }, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.tours_share))
                }
                // Calls onEndTour directly; this card asks for no confirmation.
                BrandSecondaryButton(onClick = callbacks.onEndTour, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.tours_end_tour))
                }
            }
        }
    }
}

@Composable
private fun CreateTourCard(hasTours: Boolean, callbacks: TripSetupCallbacks) {
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // hasTours switches both the title and the body between the first-tour and the
            // new-tour wording.
            Text(
                stringResource(if (hasTours) R.string.tours_create_new_tour else R.string.tours_create_first_tour),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = BrandColors.navy,
            )
            Text(
                stringResource(if (hasTours) R.string.tours_create_banner_body else R.string.tours_create_first_body),
                style = MaterialTheme.typography.bodyMedium,
                color = BrandColors.mutedText,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The Boolean is the autoMic flag: true for the voice button, false for the typing
                // button.
                BrandPrimaryButton(onClick = { callbacks.onCreateTour(true) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Mic, contentDescription = stringResource(R.string.tours_create_with_voice_cd))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.tours_speak_it))
                }
                BrandSecondaryButton(onClick = { callbacks.onCreateTour(false) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.tours_create_by_typing_cd))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.tours_type_it))
                }
            }
        }
    }
}

@Composable
private fun SavedTourRow(trip: TripEntity, onOpen: () -> Unit, onShare: () -> Unit) {
    // The whole card opens the tour, and the share IconButton inside handles its own taps.
    BrandCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                trip.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = BrandColors.navy,
            )
            IconButton(onClick = onShare) {
                Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.tours_share), tint = BrandColors.navy)
            }
        }
    }
}

@Composable
private fun LoadAllRow(state: SavedToursLoadAllState, onLoadAll: () -> Unit) {
    // Fetching shows only a message, so load-all cannot be started again while a fetch runs;
    // Failed and Resting both call the same onLoadAll.
    when (state) {
        SavedToursLoadAllState.Fetching ->
            Text(stringResource(R.string.tours_load_all_loading), color = BrandColors.mutedText)
        SavedToursLoadAllState.Failed ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.tours_load_all_failed),
                    modifier = Modifier.weight(1f),
                    color = BrandColors.errorInk,
                )
                TextButton(onClick = onLoadAll) { Text(stringResource(R.string.tours_load_all_try_again)) }
            }
        SavedToursLoadAllState.Resting ->
            TextButton(onClick = onLoadAll) { Text(stringResource(R.string.tours_load_all)) }
    }
}

@Composable
private fun BrowseStatus(dashboard: DashboardUiState, callbacks: TripSetupCallbacks) {
    val muted = MaterialTheme.typography.bodyMedium
    // Branches are tried in order and the first match wins; if none matches, nothing is drawn. For
    // example, with a known location, loading in progress and 4 destinations already listed, no
    // status line appears and the existing rows stay.
    when {
        // The enable-location prompt appears only when there is neither a location nor permission;
        // with permission but no location yet, the next branch shows a waiting message.
        !dashboard.hasLocation && !dashboard.locationPermissionGranted ->
            TextButton(onClick = callbacks.onEnableLocation) {
                Text(stringResource(R.string.tours_location_off_hint))
            }
        !dashboard.hasLocation ->
            Text(stringResource(R.string.tours_waiting_location), style = muted, color = BrandColors.mutedText)
        dashboard.browseLoading && dashboard.destinations.isEmpty() ->
            Text(stringResource(R.string.tours_finding_destinations), style = muted, color = BrandColors.mutedText)
        // An error shows only when no destinations are listed; its retry button calls
        // onEnableLocation, the same callback as the location prompt.
        dashboard.browseError != null && dashboard.destinations.isEmpty() ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    dashboard.browseError,
                    modifier = Modifier.weight(1f),
                    style = muted,
                    color = BrandColors.errorInk,
                )
                TextButton(onClick = callbacks.onEnableLocation) {
                    Text(stringResource(R.string.tours_load_all_try_again))
                }
            }
    }
}

@Composable
private fun DestinationRow(dto: BrowseDestinationDto, onClick: () -> Unit) {
    BrandCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(dto.name, style = MaterialTheme.typography.bodyLarge, color = BrandColors.navy)
            // The reason line is left out when it is blank.
            if (dto.reason.isNotBlank()) {
                Text(dto.reason, style = MaterialTheme.typography.bodySmall, color = BrandColors.mutedText)
            }
        }
    }
}
