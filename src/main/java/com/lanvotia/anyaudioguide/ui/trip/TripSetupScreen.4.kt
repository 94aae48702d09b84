package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.GraphicsRepository
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.location.LocationTracker
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun createSoloTourFromMenu(
    onCreateTour: (passcode: String?, loadDemo: Boolean, groupTouring: Boolean) -> Unit,
) {
    // A solo tour has no passcode, loads the demo and turns group touring off.
    onCreateTour(null, true, false)
}

private fun createGroupTourFromMenu(
    onCreateTour: (passcode: String?, loadDemo: Boolean, groupTouring: Boolean) -> Unit,
) {
    // A group tour has no passcode, skips the demo and turns group touring on.
    onCreateTour(null, false, true)
}

private fun showEndTourConfirmOn(showEndTourConfirm: androidx.compose.runtime.MutableState<Boolean>) {
    showEndTourConfirm.value = true
}

private fun TripEntity.shareTripInvite(
    viewModel: GuideViewModel,
    shareInviteTripId: androidx.compose.runtime.MutableState<Long?>,
    shareInvite: androidx.compose.runtime.MutableState<ShareInviteContent?>,
    shareSheetOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    shareInviteTripId.value = id
    // The previous invite is cleared before the sheet opens, so it shows no stale content until
    // this trip's message arrives in the callback.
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

private fun GraphicsRepository.tripGraphicUrl(trip: TripEntity): String =
    urlForPublicId(trip.graphicPublicId)

// Taps are ignored while another trip is still being opened.
private fun GuideViewModel.openTrip(
    onResumeIncompleteTour: (Long) -> Unit,
    progress: State<TripOpenProgress>,
    trip: TripEntity,
    onContinueTrip: () -> Unit,
) {
    if (progress.value.active) return
    // A trip with an unfinished interview is resumed by id and not selected, but it is still
    // recorded as opened first.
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

private fun GraphicsRepository.destinationGraphicUrl(item: BrowseDestinationDto): String =
    absoluteUrl(item.graphicUrl)

private fun LocationTracker.loadNearbyDestinations(
    scope: CoroutineScope,
    destinationsRepo: DestinationsRepository,
) {
    // Without a location fix, nothing is loaded and no coroutine starts.
    val loc = location.value ?: return
    scope.launch {
        destinationsRepo.loadDestinationsNear(loc)
    }
}

private fun markDestinationUnusable(
    destinationsRepo: DestinationsRepository,
    item: BrowseDestinationDto,
) {
    destinationsRepo.markGraphicUnusable(item.id, item.graphicUrl)
}

private fun CoroutineScope.dismissWalkthrough(
    showWalkthrough: androidx.compose.runtime.MutableState<Boolean>,
    walkthroughDismissed: androidx.compose.runtime.MutableState<Boolean>,
    coach: AppSettingsRepository,
) {
    // The walkthrough hides at once; the dismissal is saved in the background, so the UI does not
    // wait on storage.
    showWalkthrough.value = false
    walkthroughDismissed.value = true
    launch {
        coach.dismissWalkthroughCoach()
    }
}
