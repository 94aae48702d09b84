package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.common.formatPlaybackSpeed
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

// Overflow-menu callbacks, the playback speed label, the guide stop bar row and the safety
// chip selection used by ActiveTripScreen. They rely on these state helpers, declared
// together with ActiveTripScreen:
//   private fun readPlaybackSpeed(playbackSpeed: State<Float>): Float
//   private fun readInsyncEnabled(insyncEnabled: State<Boolean>): Boolean
//   private fun setShareInvite(shareInvite: MutableState<ShareInviteContent>, content: ShareInviteContent)
//   private fun setShowStyleDialog(showStyleDialog: MutableState<Boolean>, value: Boolean)
//   private fun setShowMediaSpeedDialog(showMediaSpeedDialog: MutableState<Boolean>, value: Boolean)
//   private fun setShowGuideOverflow(showGuideOverflow: MutableState<Boolean>, value: Boolean)
//   private fun setSafetyMenuChip(safetyMenuChip: MutableState<PresenceLabels.Chip>, chip: PresenceLabels.Chip)

private fun shareInviteSelected(
    shareInvite: MutableState<ShareInviteContent>,
    content: ShareInviteContent,
) {
    setShareInvite(shareInvite, content)
}

private fun editTourFromOverflow(
    onEditTour: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
) {
    // Each overflow action first closes the menu, then opens its dialog or runs its callback, so
    // the menu is never left open behind it.
    setShowGuideOverflow(showGuideOverflow, false)
    onEditTour()
}

private fun openStyleFromOverflow(
    showGuideOverflow: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    setShowStyleDialog(showStyleDialog, true)
}

private fun openTourSettingsFromOverflow(
    onOpenTourSettings: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    onOpenTourSettings()
}

@Composable
private fun playbackSpeedLabel(playbackSpeed: State<Float>) {
    Text(
        text = formatPlaybackSpeed(readPlaybackSpeed(playbackSpeed)),
        color = BrandColors.navy,
        fontSize = 12.5.sp,
    )
}

private fun openMediaSpeedFromOverflow(
    showGuideOverflow: MutableState<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    setShowMediaSpeedDialog(showMediaSpeedDialog, true)
}

private fun openSettingsFromOverflow(
    onOpenSettings: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    onOpenSettings()
}

@Composable
private fun guideStopBar(viewModel: GuideViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the route line only the width left after the chip and the icon button,
        // so a long name is cut to one ellipsized line.
        Text(
            text = GuideStopBarCopy.routeLine(
                viewModel.currentStopName() ?: stringResource(R.string.guide_stop_dash),
                viewModel.nextStopInfo() ?: stringResource(R.string.guide_stop_dash),
            ),
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chip is active while there is a next stop to arrive at or a current stop to finish.
        // With neither, it is drawn faded and takes no clicks.
        val canMarkStop = viewModel.hasNextStop() || viewModel.currentStopName() != null
        Text(
            text = if (viewModel.hasNextStop()) {
                stringResource(R.string.guide_stop_arrived)
            } else {
                stringResource(R.string.guide_stop_done)
            },
            modifier = Modifier
                .padding(end = 10.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    color = if (canMarkStop) BrandColors.gold else BrandColors.gold.copy(alpha = 0.4f),
                )
                .then(
                    if (canMarkStop) {
                        // The click handler is attached only when canMarkStop holds. Otherwise the
                        // plain Modifier adds no click target or ripple.
                        Modifier.clickable(onClick = viewModel::markStopArrived)
                    } else {
                        Modifier
                    },
                )
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = if (canMarkStop) BrandColors.navy else BrandColors.navy.copy(alpha = 0.45f),
            style = MaterialTheme.typography.bodySmall,
        )
        IconButton(
            onClick = viewModel::openGuide,
            modifier = Modifier.size(28.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Assistant,
                contentDescription = StringResources.OpenGuide,
                tint = BrandColors.navy,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

private fun toggleInsyncEnabled(viewModel: GuideViewModel, insyncEnabled: State<Boolean>) {
    // This flips whatever the current state holds. The new value goes through the view model and
    // is not written to the state here.
    viewModel.setInsyncEnabled(!readInsyncEnabled(insyncEnabled))
}

private fun noOp() = Unit

private fun selectSafetyChip(
    chip: PresenceLabels.Chip,
    safetyMenuChip: MutableState<PresenceLabels.Chip>,
) {
    setSafetyMenuChip(safetyMenuChip, chip)
}
