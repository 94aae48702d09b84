package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

@Composable
fun ActiveTripBackButton(showLeaveConfirm: MutableState<Boolean>) {
    // Tapping back never leaves directly; it only raises the caller-owned flag so a leave
    // confirmation can be shown first.
    IconButton(
        onClick = { showLeaveConfirm.value = true },
        modifier = Modifier.testTag("active_trip_back"),
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.a11y_back))
    }
}

@Composable
fun RowScope.ActiveTripTopBarContent(
    trip: TripEntity?,
    viewModel: GuideViewModel,
    isOnline: State<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    showGuideOverflow: MutableState<Boolean>,
    isOwner: Boolean,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    showTips: MutableState<Boolean>,
    tripOpenProgress: State<Float?>,
    shareInvite: MutableState<Boolean>,
    shareSheetOpen: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
    hostControlsLocked: State<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
    playbackSpeed: State<Float>,
) {
    // Offline indicator
    if (!isOnline.value) {
        // 48dp matches the IconButton touch size, so the icon lines up with the buttons beside it.
        Box(
            Modifier.size(48.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.CloudOff,
                contentDescription = stringResource(R.string.guide_offline_cd),
                modifier = Modifier.size(24.dp),
                tint = BrandColors.gold
            )
        }
    }
    // Sound controls only make sense for a loaded trip, so the button is hidden while trip is
    // null.
    trip?.let {
        IconButton(onClick = viewModel::cycleGuideSoundMode) {
            // The when is exhaustive over GuideSoundMode, so a new mode will not compile until it
            // gets an icon.
            val icon = when (guideSoundMode.value) {
                GuideSoundMode.MUTE -> Icons.AutoMirrored.Filled.VolumeOff
                GuideSoundMode.GUIDE_ONLY -> Icons.AutoMirrored.Filled.VolumeDown
                GuideSoundMode.GUIDE_AND_AMBIENT -> Icons.AutoMirrored.Filled.VolumeUp
            }
            Icon(icon, contentDescription = stringResource(R.string.guide_sound_mode_cd))
        }
    }
    // The Box anchors the dropdown to the overflow button's position.
    Box {
        // One shape serves both the border and the container, so the border follows the rounded
        // corners.
        val menuShape = RoundedCornerShape(14.dp)
        IconButton(
            onClick = { showGuideOverflow.value = true },
            modifier = Modifier.testTag("active_trip_overflow"),
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.a11y_more))
        }
        // The menu is composed even when trip is null, so the overflow content must cope with a
        // missing trip; dismissing only clears the caller-owned flag.
        DropdownMenu(
            expanded = showGuideOverflow.value,
            onDismissRequest = { showGuideOverflow.value = false },
            modifier = Modifier
                .width(232.dp)
                .border(BorderStroke(1.dp, BrandColors.navy.copy(alpha = 0.12f)), menuShape),
            shape = menuShape,
            containerColor = BrandColors.surface,
            shadowElevation = 22.dp,
        ) { guideOverflowMenuContent(trip, isOwner, viewModel, onEditTour, onOpenTourSettings, onOpenSettings, showGuideOverflow, showTips, tripOpenProgress, shareInvite, shareSheetOpen, showStyleDialog, hostControlsLocked, showMediaSpeedDialog, playbackSpeed) }
    }
}
