package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.TripOpenOverlay
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.trip.dashboard.ToursStickyTopBar
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import java.util.Locale
import kotlinx.coroutines.launch

// Join codes are always stored upper-cased.
private fun updateJoinCode(join: JoinTripUiState, value: String) {
    // Locale.ROOT keeps upper-casing the same whatever the device language.
    join.setJoinCode(value.uppercase(Locale.ROOT))
}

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
        // A pull while a refresh is running is ignored. The flag is set before the launch, so a
        // second pull arriving first still sees it set. Only the refresh's completion clears it.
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
        // The snackbar is drawn last and raised, so it stays above the dashboard and the trip-open
        // overlay.
        AppChromeSnackbarHost(
            chrome.snackbarHostState,
            Modifier.align(Alignment.TopCenter).zIndex(10f),
        )
    }
}

@Composable
private fun RowScope.AaSheetButtons(
    viewModel: GuideViewModel,
    callbacks: TripSetupCallbacks,
    join: JoinTripUiState,
) {
    AaDialogSecondary(
        text = stringResource(R.string.trip_setup_cancel),
        onClick = remember { { join.setShowJoinDialog(false) } },
    )
    AaDialogPrimary(
        text = stringResource(R.string.trip_setup_join),
        onClick = remember(viewModel, callbacks.onContinueTrip) {
            joinSubmit@{
                // The attempt is recorded before the blank check, so an empty submit is still
                // marked as attempted.
                join.setJoinAttempted(true)
                val code = join.joinCode.trim()
                // A code that is empty after trimming, or all whitespace, leaves the dialog open.
                if (code.isBlank()) return@joinSubmit
                // The dialog closes before the join resolves. The code is cleared and the trip
                // continued only from the callback given to joinWithCode.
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

private fun refreshDashboard(
    callbacks: TripSetupCallbacks,
    chrome: SetupChromeUiState,
) {
    // The handler runs whether the refresh finishes, fails or is cancelled, so the indicator
    // cannot stay stuck on.
    callbacks.onRefreshDestinations().invokeOnCompletion {
        chrome.setDashboardRefreshing(false)
    }
}
