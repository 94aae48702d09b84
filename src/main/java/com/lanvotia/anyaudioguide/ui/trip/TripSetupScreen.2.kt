package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.DestinationsRepository
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.dto.BrowseDestinationDto
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AaInputRow
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun siteBrowseLaunch(
    destinationsRepo: DestinationsRepository,
    item: BrowseDestinationDto,
    tripRepository: TripRepository,
    name: String,
    tripSync: TripSync,
    onSiteGuideStarted: (Long, String) -> Unit,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    pendingBrowse: MutableState<BrowseDestinationDto?>,
    startingBrowse: MutableState<Boolean>,
) {
    // The result can be null, and null is reported with the same generic failure message as
    // OfflineMirror.
    val res = destinationsRepo.startBrowseDestination(item)
    when (res) {
        is TripRepository.StartResult.Ok -> {
            // Tracking and trip sync run before the callback, and only when the start succeeds.
            destinationsRepo.trackBrowseStart(res.tripSession.pulledDestinationId, item)
            tripSync.onTripStarted(tripRepository)
            // The label keeps at most 56 characters of the trimmed name and appends "…" only when
            // something was cut. A 60-character name shows its first 56 characters plus the
            // ellipsis.
            onSiteGuideStarted(
                res.tripSession.pulledDestinationId,
                "Trip → Site · ${name.take(56)}${if (name.length > 56) "…" else ""}",
            )
        }
        is TripRepository.StartResult.Error ->
            snackbarHostState.showSnackbar(res.detail.ifEmpty { ctx.getString(R.string.trip_setup_browse_start_failed) })
        is TripRepository.StartResult.OfflineMirror ->
            snackbarHostState.showSnackbar(ctx.getString(R.string.trip_setup_browse_start_failed))
        null -> snackbarHostState.showSnackbar(ctx.getString(R.string.trip_setup_browse_start_failed))
    }
    // Both flags are reset after every result branch, including null and the failure cases.
    // Without clearing startingBrowse, the start button would ignore all later taps.
    pendingBrowse.value = null
    startingBrowse.value = false
}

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
            // startingBrowse is set before the coroutine launches, so a second tap in the same
            // frame is ignored. A blank name never starts a trip.
            TextButton(
                onClick = {
                    // Ignore taps while a start is already in flight.
                    if (startingBrowse.value) return@TextButton
                    val name = item.name.trim()
                    if (name.isEmpty()) return@TextButton
                    startingBrowse.value = true
                    scope.launch {
                        siteBrowseLaunch(
                            destinationsRepo = destinationsRepo,
                            item = item,
                            tripRepository = tripRepository,
                            name = name,
                            tripSync = tripSync,
                            onSiteGuideStarted = onSiteGuideStarted,
                            snackbarHostState = snackbarHostState,
                            ctx = ctx,
                            pendingBrowse = pendingSiteDestination,
                            startingBrowse = startingBrowse,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.browse_site_dialog_start)) }
            // Tracking runs in its own coroutine, so it does not hold up opening the tour editor.
            // The pending site is cleared first so the site dialog closes.
            TextButton(
                onClick = {
                    scope.launch { destinationsRepo.trackBrowseDetails(item) }
                    val seed = destinationsRepo.seedMessage(item)
                    pendingSiteDestination.value = null
                    onCreateTour(seed, true, false)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.browse_import_tour_from_site)) }
        }
    }
}

/**
 * All three are cleared together, so a reopened sheet never shows the previous trip's invite.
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

private fun loadShareInvite(
    shareInviteTripId: MutableState<Long?>,
    viewModel: GuideViewModel,
    shareInvite: MutableState<ShareInviteContent?>,
) {
    // Without a trip id, nothing is requested and any current invite stays unchanged.
    val tripId = shareInviteTripId.value ?: return
    // The invite is filled in whenever the callback runs, which may be after this function
    // returns.
    viewModel.shareInviteForTrip(tripId) { content -> shareInvite.value = content }
}

private fun dismissEndTourConfirm(showEndTourConfirm: MutableState<Boolean>) {
    showEndTourConfirm.value = false
}

@Composable
private fun endTourDialogContent(
    viewModel: GuideViewModel,
    showEndTourConfirm: MutableState<Boolean>,
): @Composable RowScope.() -> Unit {
    return {
        AaDialogSecondary(
            text = stringResource(R.string.trip_setup_cancel),
            onClick = { dismissEndTourConfirm(showEndTourConfirm) },
        )
        // The dialog is dismissed before the tour is cleared, so it does not stay open over the
        // ended tour.
        AaDialogPrimary(
            text = stringResource(R.string.tours_end_tour),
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

@Composable
private fun ColumnScope.joinCodeSheetContent(
    joinCode: MutableState<String>,
    joinError: String?,
) {
    AaInputRow(
        value = joinCode.value,
        label = stringResource(R.string.trip_setup_invite_code_label),
        modifier = Modifier.fillMaxWidth(),
        isError = joinError != null,
        onValueChange = { joinCodeChanged(joinCode, it) },
    )
    // The message appears only when an error exists, matching the input's isError state.
    if (joinError != null) {
        Text(
            text = joinError,
            style = MaterialTheme.typography.bodySmall,
            color = BrandColors.trafficJam,
        )
    }
}
