/*
 * State and callback holders that the Tours setup screen passes to its composables. The saved,
 * dashboard and opening holders are read-only snapshots, JoinTripUiState wraps MutableStates held
 * by the screen, and SetupChromeUiState bundles the screen's scope, refresh and snackbar objects.
 * These are plain classes, not data classes, so they compare by identity.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.SavedToursLoadAllState
import com.lanvotia.anyaudioguide.viewmodel.TripOpenProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Saved tours listed on the Tours tab; the active trip is shown apart and is not in [trips]. */
class SavedUiState(
    val trips: List<TripEntity>,
    val total: Int,
    val loadAllState: SavedToursLoadAllState,
)

/** The current tour card and the nearby destinations rail. */
class DashboardUiState(
    val activeTrip: TripEntity?,
    val currentStopName: String?,
    val isRefreshing: Boolean,
    val destinations: List<BrowseDestinationDto>,
    val browseLoading: Boolean,
    val browseError: String?,
    val hasLocation: Boolean,
    val locationPermissionGranted: Boolean,
)

/**
 * The dashboard reads only tripOpenProgress.active, to ignore saved-tour taps while a trip is
 * opening.
 */
class TripOpeningUiState(
    val tripOpenProgress: TripOpenProgress,
)

/** The join-by-code sheet's state, kept in the screen's own MutableStates. */
class JoinTripUiState(
    private val show: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val attempted: MutableState<Boolean>,
) {
    /**
     * Each getter reads the underlying MutableState, so reading it during composition subscribes
     * to it, and the matching setter triggers recomposition.
     */
    val showJoinDialog: Boolean get() = show.value
    val joinCode: String get() = code.value
    val joinAttempted: Boolean get() = attempted.value

    fun setShowJoinDialog(value: Boolean) {
        show.value = value
    }

    fun setJoinCode(value: String) {
        code.value = value
    }

    fun setJoinAttempted(value: Boolean) {
        attempted.value = value
    }
}

/**
 * setDashboardRefreshing lets the pull-to-refresh code update the refreshing flag that the screen
 * owns.
 */
@OptIn(ExperimentalMaterial3Api::class)
class SetupChromeUiState(
    val screenReady: Boolean,
    val scope: CoroutineScope,
    val pullRefreshState: PullToRefreshState,
    val snackbarHostState: SnackbarHostState,
    val setDashboardRefreshing: (Boolean) -> Unit,
)

/**
 * Every dashboard action goes through this one object; onCreateTour's flag picks voice (true) or
 * typing (false).
 */
class TripSetupCallbacks(
    val onContinueTrip: () -> Unit,
    val onOpenTrip: (TripEntity) -> Unit,
    val onShareInvite: (TripEntity) -> Unit,
    val onEndTour: () -> Unit,
    val onCreateTour: (autoMic: Boolean) -> Unit,
    val onQuickStart: () -> Unit,
    val onJoin: () -> Unit,
    val onLoadAllSavedTours: () -> Unit,
    val onDestinationClick: (BrowseDestinationDto) -> Unit,
    val onEnableLocation: () -> Unit,
    /** Refreshes destinations and trips; the returned job completes when both are done. */
    val onRefreshDestinations: () -> Job,
)
