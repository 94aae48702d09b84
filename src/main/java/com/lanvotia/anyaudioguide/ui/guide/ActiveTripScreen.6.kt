package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Icon showing the current guide sound mode, with a matching content description.
 */
@Composable
private fun SoundModeIcon(guideSoundMode: State<GuideSoundMode>) {
    // Both `when` blocks must cover every GuideSoundMode, so a new mode needs an icon and a
    // description here.
    val icon = when (guideSoundMode.value) {
        GuideSoundMode.Silent -> Icons.AutoMirrored.Filled.VolumeMute
        GuideSoundMode.Cues -> Icons.AutoMirrored.Filled.VolumeDown
        GuideSoundMode.Full -> Icons.AutoMirrored.Filled.VolumeUp
    }
    val description = when (guideSoundMode.value) {
        GuideSoundMode.Silent -> stringResource(R.string.guide_cd_sound_silent)
        GuideSoundMode.Cues -> stringResource(R.string.guide_cd_sound_cues)
        GuideSoundMode.Full -> stringResource(R.string.guide_cd_sound_full)
    }
    Icon(icon, contentDescription = description, tint = BrandColors.gold)
}

private fun openGuideOverflow(showGuideOverflow: MutableState<Boolean>) {
    setShowGuideOverflow(showGuideOverflow, true)
}

private fun closeGuideOverflow(showGuideOverflow: MutableState<Boolean>) {
    setShowGuideOverflow(showGuideOverflow, false)
}

/**
 * Entries of the guide overflow menu on the active trip screen.
 */
@Composable
private fun ColumnScope.GuideOverflowMenuItems(
    trip: TripEntity?,
    isOwner: Boolean,
    viewModel: GuideViewModel,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
    showTips: MutableState<Boolean>,
    tripOpenProgress: State<TripOpenProgress>,
    shareInvite: MutableState<ShareInviteContent?>,
    shareSheetOpen: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
    hostControlsLocked: State<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
    playbackSpeed: State<Float>,
) {
    // One padding value is shared so every entry lines up, including the media-speed row with its
    // custom leading content.
    val menuItemPadding = PaddingValues(horizontal = 16.dp)
    DropdownMenuItem(
        text = { Text(stringResource(R.string.active_trip_guide_tips)) },
        onClick = remember {
            {
                // This is remembered without keys, so the first lambda lives for the whole
                // composition. It reaches only the state holders, so the caller must pass the same
                // MutableState instances on every recomposition.
                hideOverflowAndShowTips(showGuideOverflow, showTips)
            }
        },
        leadingIcon = {
            Icon(
                Icons.AutoMirrored.Filled.Help,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        contentPadding = menuItemPadding,
    )
    // Sharing needs a loaded trip owned by this user, and stays hidden while the trip is still
    // opening.
    if (trip != null && isOwner && !tripOpenProgress.value.active) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.active_trip_share_option)) },
            onClick = remember(viewModel) {
                {
                    shareInviteAction(viewModel, showGuideOverflow, shareInvite, shareSheetOpen)
                }
            },
            leadingIcon = {
                Icon(
                    Icons.Filled.Share,
                    contentDescription = null,
                    tint = BrandColors.gold,
                    modifier = Modifier.size(18.dp),
                )
            },
            contentPadding = menuItemPadding,
        )
    }
    // Editing is hidden until the trip exists and has finished opening.
    if (trip != null && !tripOpenProgress.value.active) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.active_trip_edit_tour)) },
            onClick = remember(onEditTour) {
                {
                    onEditTourClicked(onEditTour, showGuideOverflow)
                }
            },
            leadingIcon = {
                Icon(
                    Icons.Filled.Edit,
                    contentDescription = null,
                    tint = BrandColors.gold,
                    modifier = Modifier.size(18.dp),
                )
            },
            contentPadding = menuItemPadding,
        )
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.active_trip_guide_style)) },
        onClick = remember {
            {
                onStyleDialogClicked(showGuideOverflow, showStyleDialog)
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.AutoAwesome,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        contentPadding = menuItemPadding,
    )
    // Unlike share and edit, this entry stays visible and is only disabled under the same trip
    // conditions.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.active_trip_tour_settings)) },
        onClick = remember(onOpenTourSettings) {
            {
                onOpenTourSettingsClicked(onOpenTourSettings, showGuideOverflow)
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.Tune,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        enabled = trip != null && !tripOpenProgress.value.active,
        contentPadding = menuItemPadding,
    )
    // Locked host controls disable this entry. Its leading content shows the current playback
    // speed instead of an icon.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.active_trip_media_speed)) },
        onClick = remember {
            {
                onMediaSpeedClicked(showGuideOverflow, showMediaSpeedDialog)
            }
        },
        leadingIcon = { PlaybackSpeedRow(playbackSpeed = playbackSpeed) },
        enabled = !hostControlsLocked.value,
        contentPadding = menuItemPadding,
    )
    // The divider separates the trip-specific entries above from the app-wide settings below.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = BrandColors.hairline)
    // The test tag lets UI tests find this entry, so renaming it changes how they locate it.
    DropdownMenuItem(
        modifier = Modifier.testTag("active_trip_settings"),
        text = { Text(stringResource(R.string.active_trip_settings)) },
        onClick = remember(onOpenSettings) {
            {
                onSettingsClicked(onOpenSettings, showGuideOverflow)
            }
        },
        leadingIcon = {
            Icon(
                Icons.Filled.Settings,
                contentDescription = null,
                tint = BrandColors.gold,
                modifier = Modifier.size(18.dp),
            )
        },
        contentPadding = menuItemPadding,
    )
}

private fun hideOverflowAndShowTips(
    showGuideOverflow: MutableState<Boolean>,
    showTips: MutableState<Boolean>,
) {
    // The overflow closes first so the menu is not left open over the tips.
    setShowGuideOverflow(showGuideOverflow, false)
    setShowTips(showTips, true)
}

/**
 * Opens the share sheet at once and fills in the invite when the view model reports back.
 */
private fun shareInviteAction(
    viewModel: GuideViewModel,
    showGuideOverflow: MutableState<Boolean>,
    shareInvite: MutableState<ShareInviteContent?>,
    shareSheetOpen: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    // The old invite is cleared before the sheet opens, so the sheet never shows a previous invite
    // while the new one is pending.
    setShareInvite(shareInvite, null)
    setShareSheetOpen(shareSheetOpen, true)
    // The result arrives through this callback, which writes it into shareInvite and replaces the
    // null set above.
    viewModel.shareInvite {
        onShareInviteResult(shareInvite, it)
    }
}
