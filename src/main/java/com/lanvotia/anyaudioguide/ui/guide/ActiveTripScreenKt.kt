package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SensorsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.ui.components.AppChromeSubTop
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

/**
 * Top area of the active trip screen: the app chrome top bar, the optional stop bar and the
 * optional share bar with the live-sync pill and the presence chips.
 */
@Composable
fun ActiveTripScreenContent(
    trip: TripEntity?,
    guideChromeSubtitle: String,
    showStopBar: Boolean,
    showShareBar: Boolean,
    showLeaveConfirm: MutableState<Boolean>,
    viewModel: GuideViewModel,
    isOnline: State<Boolean>,
    guideSoundMode: State<String>,
    showGuideOverflow: MutableState<Boolean>,
    isOwner: Boolean,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    showTips: MutableState<Boolean>,
    tripOpenProgress: State<Float>,
    shareInvite: MutableState<Boolean>,
    shareSheetOpen: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
    hostControlsLocked: State<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
    playbackSpeed: State<Float>,
    insyncEnabled: State<Boolean>,
    insyncCatchingUp: State<Boolean>,
    broadcastChip: String,
    presenceChips: State<List<PresenceLabels.Chip>>,
    selfUserId: State<Long?>,
    safetyMenuChip: MutableState<PresenceLabels.Chip?>,
) {
    // A null trip, or a blank title, shows the fallback string resource as the title.
    Column(
        modifier = Modifier.background(BrandColors.navyDeep),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Chrome ─────────────────
        AppChromeTopBar(
            title = trip?.title?.takeIf { it.isNotBlank() }
                ?: stringResource(R.string.guide_screen_title_fallback),
            subtitle = guideChromeSubtitle,
            highlightTitle = false,
            navigationIcon = {
                TopBarNavigationIcon(showLeaveConfirm = showLeaveConfirm)
            },
        ) {
            TopBarActions(
                trip = trip, viewModel = viewModel, isOnline = isOnline,
                guideSoundMode = guideSoundMode, showGuideOverflow = showGuideOverflow, isOwner = isOwner,
                onEditTour = onEditTour, onOpenTourSettings = onOpenTourSettings,
                onOpenSettings = onOpenSettings, showTips = showTips,
                tripOpenProgress = tripOpenProgress, shareInvite = shareInvite,
                shareSheetOpen = shareSheetOpen, showStyleDialog = showStyleDialog,
                hostControlsLocked = hostControlsLocked, showMediaSpeedDialog = showMediaSpeedDialog,
                playbackSpeed = playbackSpeed,
            )
        }

        // ── Stop bar ───────
        if (showStopBar) {
            // The three positional texts are empty, so the bar shows only the trailing stop
            // controls.
            AppChromeSubTop(
                "",
                "",
                "",
                trailing = {
                    StopBarContent(viewModel = viewModel)
                },
            )
        }

        // ── Share bar (navy ink + gold rule): live-sync pill and presence chips ──
        if (showShareBar) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BrandColors.navyInk),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HorizontalDivider(
                    thickness = 1.dp,
                    color = BrandColors.gold.copy(alpha = 0.28f),
                )
                // The 44dp minimum height keeps the row at least as tall as the chip touch boxes
                // it holds.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pill counts as in sync while sync is enabled or still catching up, so it
                    // stays filled gold during catch-up instead of dropping back to the outlined
                    // look.
                    val inSync = insyncEnabled.value || insyncCatchingUp.value
                    // Only the owner gets a click handler. The lambda is remembered per viewModel
                    // and State, and the State object itself is passed, so the handler reads the
                    // current value at click time, not the value seen at composition.
                    val badgeModifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .then(
                            if (inSync) Modifier.background(BrandColors.gold)
                            else Modifier.border(1.dp, BrandColors.gold.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                        )
                        .then(
                            if (isOwner) Modifier.clickable(
                                onClick = remember(viewModel, insyncEnabled) { { viewModel.onInsyncClick(insyncEnabled) } }
                            ) else Modifier
                        )
                        .padding(horizontal = 13.dp, vertical = 8.dp)

                    // Foreground swaps with the fill: navy on a solid gold pill, gold on the
                    // outlined one, so icon and label keep contrast in both states.
                    val fg = if (inSync) BrandColors.navy else BrandColors.gold
                    Row(
                        modifier = badgeModifier,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the label next to it carries
                        // the text.
                        Icon(
                            imageVector = if (inSync) Icons.Default.Sensors else Icons.Default.SensorsOff,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = fg,
                        )
                        Text(
                            text = broadcastChip,
                            color = fg,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = jost,
                        )
                    }

                    // With an empty list only the live-sync pill is shown in the row.
                    val chips = presenceChips.value
                    for (chip in chips) {
                        // Equality is nullable, so a chip with no userId also matches while
                        // selfUserId is null and then gets the self dot.
                        val dotColor = if (chip.userId == selfUserId.value) {
                            ChatParticipantColors.selfDot
                        } else {
                            ChatParticipantColors.dotForUserId(chip.userId)
                        }
                        // Other signed-in participants open the safety menu on long press.
                        val canOpenSafety = chip.userId != null && chip.userId > 0 &&
                            chip.userId != selfUserId.value
                        // Only positive ids other than the current user get a touch handler. Null,
                        // zero or negative ids and the user's own chip stay inert.
                        val chipTouch = if (canOpenSafety) {
                            // combinedClickable needs an onClick even though only the long press
                            // matters, so a remembered no-op fills it. Keying the long-press
                            // lambda on chip makes a changed chip store the new value into
                            // safetyMenuChip.
                            Modifier.combinedClickable(
                                onClick = remember { {} },
                                onLongClick = remember(chip) { { safetyMenuChip.value = chip } },
                            )
                        } else {
                            Modifier
                        }
                        // The wrapper keeps the touch area at least 44dp tall, while the visible
                        // chip inside is shorter because of its 7dp vertical padding.
                        Box(
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .then(chipTouch),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(BrandColors.cream.copy(alpha = 0.08f))
                                    .border(1.dp, BrandColors.cream.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                                    .padding(horizontal = 9.dp, vertical = 7.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A corner radius of 50 percent on a square 7dp box draws a
                                // circle.
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(dotColor),
                                )
                                Text(
                                    text = chip.name,
                                    color = BrandColors.cream.copy(alpha = 0.86f),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
            }
        }

    }
}
