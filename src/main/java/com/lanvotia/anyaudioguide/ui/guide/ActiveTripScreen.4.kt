package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun dismissFreeTourCap(viewModel: GuideViewModel) = viewModel.dismissFreeTourCapDialog()
/**
 * The cap dialog is dismissed before the subscription screen opens.
 */
fun dismissFreeTourCapAndOpenSubscription(viewModel: GuideViewModel, onOpenSubscription: () -> Unit) {
    viewModel.dismissFreeTourCapDialog()
    onOpenSubscription()
}
fun hideLeaveConfirm(showLeaveConfirm: MutableState<Boolean>) {
    showLeaveConfirm.value = false
}
@Composable
fun leaveTourDialog(
    onBackToSetup: () -> Unit,
    showLeaveConfirm: MutableState<Boolean>,
    scope: RowScope,
) {
    scope.AaDialogSecondary(
        label = stringResource(R.string.leave_tour_stay),
        onClick = { showLeaveConfirm.value = false },
    )
    scope.AaDialogPrimary(
        label = stringResource(R.string.leave_tour_leave),
        onClick = {
            showLeaveConfirm.value = false
            onBackToSetup()
        },
    )
}
fun dismissTipsAndCoach(
    coachScope: CoroutineScope,
    showTipsDelegate: MutableState<Boolean>,
    coach: AppSettingsRepository,
) {
    showTipsDelegate.value = false
    // The flag is cleared at once, while the settings call runs later in coachScope; the tips stay
    // hidden even if that call is slow or fails.
    coachScope.launch { coach.coachTips() }
}
fun hideStyleDialog(showStyleDialogDelegate: MutableState<Boolean>) {
    showStyleDialogDelegate.value = false
}
fun hideMediaSpeedDialog(showMediaSpeedDialogDelegate: MutableState<Boolean>) {
    showMediaSpeedDialogDelegate.value = false
}
fun clearSafetyMenuChip(safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>) {
    safetyMenuChipDelegate.value = null
}
fun banChipFromMenu(
    chip: PresenceLabels.Chip,
    banTargetDelegate: MutableState<PresenceLabels.Chip?>,
    safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>,
) {
    // The chip moves to a separate target before the menu state is cleared, so the ban
    // confirmation still has it after the menu closes.
    banTargetDelegate.value = chip
    safetyMenuChipDelegate.value = null
}
// Only chips with a known user id can be reported; the menu closes either way.
fun reportChipFromMenu(
    chip: PresenceLabels.Chip,
    onReportUser: (String?, Long, String?) -> Unit,
    activeTripDelegate: State<TripEntity?>,
    safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>,
) {
    // The trip id is null when no trip is active or it has no server id, and the report is still
    // sent.
    chip.userId?.let { onReportUser(chip.fullName, it, activeTripDelegate.value?.serverTripId) }
    safetyMenuChipDelegate.value = null
}
fun blockChipFromMenu(
    chip: PresenceLabels.Chip,
    blockTargetDelegate: MutableState<PresenceLabels.Chip?>,
    safetyMenuChipDelegate: MutableState<PresenceLabels.Chip?>,
) {
    // Same hand-off as for ban: the block target keeps the chip once the menu is gone.
    blockTargetDelegate.value = chip
    safetyMenuChipDelegate.value = null
}
fun clearBlockTarget(blockTargetDelegate: MutableState<PresenceLabels.Chip?>) {
    blockTargetDelegate.value = null
}
@Composable
fun blockUserDialog(
    viewModel: GuideViewModel,
    uid: Long,
    chip: PresenceLabels.Chip,
    blockTargetDelegate: MutableState<PresenceLabels.Chip?>,
    scope: RowScope,
) {
    scope.AaDialogSecondary(
        label = stringResource(R.string.user_safety_cancel),
        onClick = { blockTargetDelegate.value = null },
    )
    // The action uses uid rather than the chip, which only supplies the name; the target is
    // cleared after the call.
    scope.AaDialogPrimary(
        label = stringResource(R.string.user_safety_block),
        destructive = true,
        onClick = {
            viewModel.blockUser(uid, chip.fullName)
            blockTargetDelegate.value = null
        },
    )
}
fun clearBanTarget(banTargetDelegate: MutableState<PresenceLabels.Chip?>) {
    banTargetDelegate.value = null
}
@Composable
fun banUserDialog(
    viewModel: GuideViewModel,
    uid: Long,
    chip: PresenceLabels.Chip,
    banTargetDelegate: MutableState<PresenceLabels.Chip?>,
    scope: RowScope,
) {
    scope.AaDialogSecondary(
        label = stringResource(R.string.user_safety_cancel),
        onClick = { banTargetDelegate.value = null },
    )
    scope.AaDialogPrimary(
        label = stringResource(R.string.user_safety_ban),
        destructive = true,
        onClick = {
            viewModel.banUser(uid, chip.fullName)
            banTargetDelegate.value = null
        },
    )
}
fun clearFullScreenImage(fullScreenImagePathDelegate: MutableState<String?>) {
    fullScreenImagePathDelegate.value = null
}
fun closeShareSheet(
    shareSheetOpenDelegate: MutableState<Boolean>,
    shareInviteDelegate: MutableState<ShareInviteContent?>,
) {
    shareSheetOpenDelegate.value = false
    // The invite is cleared along with the sheet, so reopening it never shows content from an
    // earlier request.
    shareInviteDelegate.value = null
}
fun requestShareInvite(viewModel: GuideViewModel, shareInviteDelegate: MutableState<ShareInviteContent?>) {
    // The invite arrives through the callback, so the state stays null until the view model
    // responds.
    viewModel.shareInvite { shareInviteDelegate.value = it }
}
