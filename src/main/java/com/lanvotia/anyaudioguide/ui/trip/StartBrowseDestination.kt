package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository

import java.util.concurrent.CancellationException

// Starts an on-site guide for a tapped browse suggestion: records the click,
// creates the trip, disables its stop-advance bar if it has a single stop,
// then hands the trip id and opener text to the caller. Failures show a
// snackbar instead.
internal suspend fun startBrowseDestination(
    destinationsRepo: DestinationsRepository,
    item: BrowseDestinationDto,
    tripRepository: TripRepository,
    name: String,
    tripSync: TripSync,
    onSiteGuideStarted: (tripId: Long, opener: String) -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
    pendingBrowse: MutableState<BrowseDestinationDto?>,
    startingBrowse: MutableState<Boolean>,
) {
    // The click is recorded first, so it counts even if creating the trip fails.
    try {
        destinationsRepo.recordClick(item)
        val tripId = tripRepository.createBrowseSiteTrip(name)
        tripSync.disableStopAdvanceBarIfSingleStop(tripId)
        // Cleared only on success; on failure pendingBrowse keeps the item while startingBrowse is
        // still reset.
        pendingBrowse.value = null
        startingBrowse.value = false
        // Only the name is passed; the other opener inputs are empty or null for a browse start.
        val opener = quickStartOpenerText(name, "", null, null, null)
        onSiteGuideStarted(tripId, opener)
    } catch (e: CancellationException) {
        // Rethrow cancellation; other failures are shown in a snackbar.
        throw e
    } catch (e: Exception) {
        // Reset before showSnackbar, which suspends until the snackbar is dismissed.
        startingBrowse.value = false
        snackbarHostState.showSnackbar(
            e.message ?: context.getString(R.string.quick_start_create_failed),
        )
    }
}
