/*
 * Builds the active trip screen in Jetpack Compose. The header holds the app top bar, an optional
 * stop bar and an optional share bar with a live-sync badge and presence chips. The body holds the
 * status banner, storytelling chips, chat log, media bar and message composer. The caller owns
 * nearly all state and passes it in as State or MutableState holders or as getter lambdas; the
 * code here reads those values, writes only into the given MutableState holders, and sends actions
 * to GuideViewModel or to the given callbacks. Permission-gated actions run at once when every
 * required permission is granted; otherwise they set a pending flag and then launch the permission
 * request.
 */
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
import androidx.compose.runtime.collectAsState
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
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.lanvotia.anyaudioguide.ui.common.formatPlaybackSpeed
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.model.StorytellingMode
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripUi
import com.lanvotia.anyaudioguide.domain.pipeline.HandsFreeWaitingPolicy
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.components.TripOpenOverlay
import java.io.File
import androidx.compose.ui.platform.LocalContext
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import com.lanvotia.anyaudioguide.viewmodel.TripOpenProgress
import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import kotlin.collections.lastOrNull
import kotlin.ranges.coerceAtMost
import kotlin.text.take
import kotlin.text.trim

/**
 * Top area of the active trip screen: the app chrome top bar, the optional stop bar and the
 * optional share bar with the live-sync pill and the presence chips.
 */
@Composable
fun ActiveTripScreenContent(
    trip: TripEntity?,
    guideChromeSubtitle: String?,
    showStopBar: Boolean,
    showShareBar: Boolean,
    showLeaveConfirm: MutableState<Boolean>,
    viewModel: GuideViewModel,
    isOnline: State<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    showGuideOverflow: MutableState<Boolean>,
    isOwner: Boolean,
    onEditTour: () -> Unit,
    onOpenTourSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    showTips: MutableState<Boolean>,
    tripOpenProgress: State<TripOpenProgress>,
    shareInvite: MutableState<ShareInviteContent?>,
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
    // The navyDeep background sits behind the whole header, so the bars below share one backdrop.
    // Children stack from the top: the chrome first, then the stop bar and the share bar, each
    // only when its flag is true. With both flags false the header is just the top bar. The title
    // falls back to guide_screen_title_fallback when the trip is null or its title is blank.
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
            navigationIcon = {
                ActiveTripBackButton(showLeaveConfirm = showLeaveConfirm)
            },
        ) {
            // The top bar's trailing content receives the overflow, dialog, speed and share
            // holders unchanged. This column reads none of them itself, so those holders stay
            // under the caller's control.
            ActiveTripTopBarContent(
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
            // Only the bottomContent slot is filled here, with the guide stop bar. That bar reads
            // the stops from the view model itself and takes no data from this column.
            AppChromeSubTop(
                "",
                "",
                "",
                bottomContent = {
                    guideStopBar(viewModel = viewModel)
                },
            )
        }

        // ── Share bar (navy ink + gold rule): live-sync pill and presence chips ──
        if (showShareBar) {
            // This is a full-width navyInk column: a thin gold rule, then one row with the
            // live-sync badge followed by one pill per presence chip.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BrandColors.navyInk),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A 1 dp gold rule at 28% alpha separates the share bar from the stop bar or top
                // bar above it.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = BrandColors.gold.copy(alpha = 0.28f),
                )
                // The 44 dp minimum height keeps the row from shrinking to the height of its short
                // pills. Items are spaced 8 dp apart, centred vertically, with 14 dp side padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge counts as in sync when sync is enabled or still catching up. For
                    // example, enabled false with catchingUp true still gives the filled gold
                    // badge and the Sensors icon.
                    val inSync = insyncEnabled.value || insyncCatchingUp.value
                    // Order matters here. Clip comes first so the fill, the outline and the click
                    // ripple all follow the 16 dp rounded shape. Padding comes last so it sits
                    // inside both the fill and the clickable area. Only the owner gets a click
                    // handler; for guests the badge is display only. The remembered lambda is
                    // keyed on viewModel and insyncEnabled, so it is rebuilt only when one of them
                    // changes.
                    val badgeModifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .then(
                            if (inSync) Modifier.background(BrandColors.gold)
                            else Modifier.border(1.dp, BrandColors.gold.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                        )
                        .then(
                            if (isOwner) Modifier.clickable(
                                onClick = remember(viewModel, insyncEnabled) { { toggleInsyncEnabled(viewModel, insyncEnabled) } }
                            ) else Modifier
                        )
                        .padding(horizontal = 13.dp, vertical = 8.dp)

                    // The foreground colour follows the fill: navy on the gold fill when in sync,
                    // gold on the dark bar otherwise. The icon and the label both use it.
                    val fg = if (inSync) BrandColors.navy else BrandColors.gold
                    Row(
                        modifier = badgeModifier,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has a null content description, so only the label text next to
                        // it states the sync status in words.
                        Icon(
                            imageVector = if (inSync) Icons.Default.Sensors else Icons.Default.SensorsOff,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = fg,
                        )
                        // broadcastChip arrives from the caller as finished text; this row only
                        // styles it at 12.5 sp in the jost family.
                        Text(
                            text = broadcastChip,
                            color = fg,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = jost,
                        )
                    }

                    // Reading presenceChips.value during composition subscribes this row, so a new
                    // chip list recomposes it.
                    val chips = presenceChips.value
                    // Pills appear in list order after the badge. An empty list leaves the badge
                    // alone in the row.
                    for (chip in chips) {
                        // The chip whose userId equals selfUserId gets the fixed self dot colour.
                        // Because the comparison is plain equality, a null chip id also matches
                        // when selfUserId is null.
                        val dotColor = if (chip.userId == selfUserId.value) {
                            ChatParticipantColors.selfDot
                        } else {
                            // Every other participant's dot colour comes from
                            // ChatParticipantColors.dotForUserId, given that chip's userId.
                            ChatParticipantColors.dotForUserId(chip.userId)
                        }
                        // Other signed-in participants open the safety menu on long press.
                        val canOpenSafety = chip.userId != null && chip.userId > 0 &&
                            chip.userId != selfUserId.value
                        // The safety gesture needs a non-null, positive userId that differs from
                        // the current user. For example, with self 7, a chip for user 42
                        // qualifies, while chips for user 7, user 0 or a null id get no gesture at
                        // all.
                        val chipTouch = if (canOpenSafety) {
                            // combinedClickable needs an onClick, so a remembered empty lambda
                            // makes a tap do nothing. A long press writes this chip into
                            // safetyMenuChip. The long-press lambda is remembered per chip value.
                            Modifier.combinedClickable(
                                onClick = remember { {} },
                                onLongClick = remember(chip) { { safetyMenuChip.value = chip } },
                            )
                        } else {
                            // Chips that fail the check get a plain Modifier, so they have no
                            // ripple and no gestures.
                            Modifier
                        }
                        // The outer Box carries both the 44 dp minimum height and the gesture, so
                        // the touch area can be taller than the visible pill drawn inside it.
                        Box(
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .then(chipTouch),
                            contentAlignment = Alignment.Center,
                        ) {
                            // This is the visible pill: 16 dp corners, cream fill at 8%, a 1 dp
                            // cream outline at 14%, and its own 9 by 7 dp padding.
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(BrandColors.cream.copy(alpha = 0.08f))
                                    .border(1.dp, BrandColors.cream.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                                    .padding(horizontal = 9.dp, vertical = 7.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // RoundedCornerShape(50) means 50 percent corners, which turns the
                                // 7 dp square into a round dot.
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(dotColor),
                                )
                                // The chip name is shown as given; no maxLines or overflow is set
                                // here, so a long name is not cut.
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
// Overflow-menu callbacks, the playback speed label, the guide stop bar row and the safety
// chip selection used by ActiveTripScreen. They rely on these state helpers, declared
// together with ActiveTripScreen:
//   internal fun readPlaybackSpeed(playbackSpeed: State<Float>): Float
//   internal fun readInsyncEnabled(insyncEnabled: State<Boolean>): Boolean
//   internal fun setShareInvite(shareInvite: MutableState<ShareInviteContent?>, content: ShareInviteContent?)
//   internal fun setShowStyleDialog(showStyleDialog: MutableState<Boolean>, value: Boolean)
//   internal fun setShowMediaSpeedDialog(showMediaSpeedDialog: MutableState<Boolean>, value: Boolean)
//   internal fun setShowGuideOverflow(showGuideOverflow: MutableState<Boolean>, value: Boolean)
//   internal fun setSafetyMenuChip(safetyMenuChip: MutableState<PresenceLabels.Chip?>, chip: PresenceLabels.Chip?)

internal fun shareInviteSelected(
    shareInvite: MutableState<ShareInviteContent?>,
    content: ShareInviteContent,
) {
    // This is a thin pass-through: the content is written through setShareInvite, which is
    // declared with ActiveTripScreen.
    setShareInvite(shareInvite, content)
}

/**
 * This closes the overflow menu first and then calls onEditTour. Every FromOverflow helper here
 * uses the same close-then-act order, so the menu flag is already false when the next screen or
 * dialog takes over.
 */
internal fun editTourFromOverflow(
    onEditTour: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    // The callback runs after the close, so the menu state is already false if the callback
    // navigates away.
    onEditTour()
}

/**
 * This swaps the overflow menu for the style dialog. Both flags change in one plain call, so the
 * next composition shows the dialog without the menu.
 */
internal fun openStyleFromOverflow(
    showGuideOverflow: MutableState<Boolean>,
    showStyleDialog: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    setShowStyleDialog(showStyleDialog, true)
}

/**
 * This uses the same close-then-call order as editTourFromOverflow, here for the tour settings
 * callback.
 */
internal fun openTourSettingsFromOverflow(
    onOpenTourSettings: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    onOpenTourSettings()
}

/**
 * The current speed is read through readPlaybackSpeed and turned into text by formatPlaybackSpeed,
 * then drawn in navy at 12.5 sp.
 */
@Composable
internal fun playbackSpeedLabel(playbackSpeed: State<Float>) {
    Text(
        text = formatPlaybackSpeed(readPlaybackSpeed(playbackSpeed)),
        color = BrandColors.navy,
        fontSize = 12.5.sp,
    )
}

/**
 * This closes the overflow and opens the media speed dialog in one call, in the same way
 * openStyleFromOverflow handles the style dialog.
 */
internal fun openMediaSpeedFromOverflow(
    showGuideOverflow: MutableState<Boolean>,
    showMediaSpeedDialog: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    setShowMediaSpeedDialog(showMediaSpeedDialog, true)
}

/**
 * This uses the close-then-call order once more, for the app settings callback.
 */
internal fun openSettingsFromOverflow(
    onOpenSettings: () -> Unit,
    showGuideOverflow: MutableState<Boolean>,
) {
    setShowGuideOverflow(showGuideOverflow, false)
    onOpenSettings()
}

/**
 * The stop bar shows one line with the current and next stop, a mark button, and an assistant
 * button. All three are derived from the view model's currentStopName, nextStopInfo and
 * hasNextStop at each composition.
 */
@Composable
private fun guideStopBar(viewModel: GuideViewModel) {
    // Read here so the bar recomposes when the stops change; the helpers below read the same list.
    viewModel.stops.collectAsState().value
    // The text takes weight 1, so the button and icon keep their natural size and the text is what
    // gets cut when space runs short.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each side falls back to the guide_stop_dash string on its own. For example, with current
        // stop Harbor and no next stop info, the line reads Harbor, the arrow, then the dash
        // string. The line is limited to one line and ends in an ellipsis.
        Text(
            text = (viewModel.currentStopName() ?: stringResource(R.string.guide_stop_dash)) + " → " +
                (viewModel.nextStopInfo() ?: stringResource(R.string.guide_stop_dash)),
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The button is active when there is a next stop or at least a current stop. With neither,
        // it is dimmed (gold at 40%, navy text at 45%) and takes no clicks.
        val canMarkStop = viewModel.hasNextStop() || viewModel.currentStopName() != null
        // While a next stop exists the label is the arrived string; otherwise, as on the final
        // stop, it is the done string.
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
                        // Both labels call the same advanceToNextStop; the screen does not branch
                        // on the label.
                        Modifier.clickable(onClick = viewModel::advanceToNextStop)
                    } else {
                        Modifier
                    },
                )
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = if (canMarkStop) BrandColors.navy else BrandColors.navy.copy(alpha = 0.45f),
            style = MaterialTheme.typography.bodySmall,
        )
        // The context is captured during composition because the click lambda below runs outside
        // composition and needs it for getString.
        val context = LocalContext.current
        // A tap sends a text message asking the guide about the current stop. When currentStopName
        // is null, the tap does nothing.
        IconButton(
            onClick = {
                viewModel.currentStopName()?.let {
                    // The stop name is the single format argument of story_tell_me_about.
                    viewModel.sendTextMessage(context.getString(R.string.story_tell_me_about, it))
                }
            },
            modifier = Modifier.size(28.dp),
        ) {
            // An 18 dp icon sits inside the 28 dp button, and its content description comes from
            // map_cd_guide_for.
            Icon(
                imageVector = Icons.Outlined.Assistant,
                contentDescription = stringResource(R.string.map_cd_guide_for),
                tint = BrandColors.navy,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * The helper flips the value read through readInsyncEnabled and passes the result to
 * setInsyncEnabled. It never writes insyncEnabled, which is a read-only State here, so the badge
 * changes only when that State does.
 */
private fun toggleInsyncEnabled(viewModel: GuideViewModel, insyncEnabled: State<Boolean>) {
    viewModel.setInsyncEnabled(!readInsyncEnabled(insyncEnabled))
}

private fun noOp() = Unit

/**
 * This stores the chosen chip through setSafetyMenuChip, the same target the long press in the
 * share bar writes directly.
 */
private fun selectSafetyChip(
    chip: PresenceLabels.Chip,
    safetyMenuChip: MutableState<PresenceLabels.Chip?>,
) {
    setSafetyMenuChip(safetyMenuChip, chip)
}
/**
 * This draws the trip body. Most inputs are getter lambdas that the body calls where each value is
 * needed, often several times. Callbacks such as onSend and onRecord call them again when they
 * run, so each action uses the values current at that moment.
 */
@Composable
internal fun activeTripContent(
    trip: TripEntity?,
    status: GuideStatusCopy?,
    context: Context,
    tripOpenProgress: () -> TripOpenProgress,
    pipelineState: () -> GuidePipelineState,
    recordingProgress: () -> RecordingProgress?,
    handsFreeEnabled: () -> Boolean,
    handsFreeForceLive: () -> Boolean,
    pendingImagePath: () -> String?,
    cannedIntroBusy: () -> Boolean,
    inlinePlayback: () -> InlinePlaybackState,
    chatMessages: () -> List<ChatMessageItem>,
    snackbarHostState: SnackbarHostState,
    selectedGuideMediaMessage: ChatMessageItem?,
    viewModel: GuideViewModel,
    showStopBar: Boolean,
    showShareBar: Boolean,
    selectedGuideAudioPath: MutableState<String?>,
    onReportMessage: (ChatMessageItem) -> Unit,
    isOnline: () -> Boolean,
    stops: () -> List<PlaceEntity>,
    hasQueuedOfflineMessage: () -> Boolean,
    suggestedQuickReplyIds: () -> List<String>,
    canLoadOlderChat: () -> Boolean,
    showDeleteAudioButton: () -> Boolean,
    canSeeMessageDebugInfo: () -> Boolean,
    regeneratingAudioTurnIds: () -> Set<Long>,
    placePhotoBearer: MutableState<String?>,
    revealGuideMessageId: MutableState<Long?>,
    revealGuideNonce: MutableState<Int>,
    fullScreenImagePath: MutableState<String?>,
    quotedMessage: MutableState<ChatMessageItem?>,
    playbackSpeed: () -> Float,
    hostControlsLocked: () -> Boolean,
    showMediaSpeedDialog: MutableState<Boolean>,
    isOwner: Boolean,
    textInput: () -> String,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    guideSoundMode: () -> GuideSoundMode,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    queueStrip: () -> GuideQueueStripUi,
    pendingRecordAboutImage: MutableState<Boolean>,
    pendingRecordStart: MutableState<Boolean>,
    pendingHandsFreeEnable: MutableState<Boolean>,
    pendingCameraCapture: MutableState<Boolean>,
    captureOutputFile: MutableState<File?>,
    showStyleDialog: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // There are three cases: with no trip, BrandScreenLoading fills the padded area; with a trip
    // but no status copy, nothing is drawn; otherwise the full body is drawn.
    when {
        trip == null -> BrandScreenLoading(modifier = Modifier.padding(padding))
        status == null -> Unit
        else -> {
            // This local copy gives a smart-cast, non-null reference for statusCopy.title and
            // detail, which are used in the chat log scroll keys.
            val statusCopy = status
            val density = LocalDensity.current
            // The keyboard counts as open when the IME bottom inset is above 0 px. This flag hides
            // the banner and chips, becomes a chat log scroll key, and hides the composer's
            // secondary row.
            val imeOpen = WindowInsets.ime.getBottom(density) > 0

    // While the tour is opening, mic and send stay blocked.
    val openingTour = tripOpenProgress().active
    // Either signal alone means recording: the pipeline's Recording state, or non-null recording
    // progress.
    val isRecording =
        pipelineState() is GuidePipelineState.Recording ||
            recordingProgress() != null
    // HandsFreeWaitingPolicy decides both busy and waiting. This screen only gathers the inputs
    // and passes the result to the composer as handsFreeWaiting.
    val pipelineBusy = HandsFreeWaitingPolicy.isPipelineBusyForWait(pipelineState())
    val handsFreeWaiting =
        HandsFreeWaitingPolicy.isWaiting(
            handsFreeOn = handsFreeEnabled(),
            forceLive = handsFreeForceLive(),
            openingTour = openingTour,
            pendingImage = pendingImagePath() != null,
            cannedIntroBusy = cannedIntroBusy(),
            playbackPlaying = inlinePlayback().isPlaying,
            pipelineBusy = pipelineBusy,
        )
            // On an empty chat, lastOrNull gives null, so both lastRole and lastText reach the
            // check as null.
            val lastChat = chatMessages().lastOrNull()
            // Only the trailing message is compared, against the localized service-trouble
            // variants. An older trouble message further up the log does not hide the banner.
            val lastChatIsServiceTrouble = ChatResendActions.isTrailingServiceTrouble(
                lastRole = lastChat?.role,
                lastText = lastChat?.text,
                serviceTroubleTexts = GuideServiceUnavailable.serviceTroubleBodyVariants(context),
            )

    // Starting a recording is blocked while the tour opens or while a recording runs. Stopping is
    // handled separately in onRecord.
    val canStartRecord = !openingTour && !isRecording
    // Story chips are blocked only while the tour is opening, not during recording or generation.
    val canSendStoryChip = !openingTour

    // The root Box applies the scaffold padding and a test tag. The overlay and snackbar host are
    // drawn after the column in the same Box, so they sit on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .testTag("active_trip_root"),
        contentAlignment = Alignment.TopStart,
    ) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Weight 1 gives this column all height left over after the media bar and composer below
        // have taken their space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Status banner and mode chips are hidden while the keyboard is open.
            if (!imeOpen) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Don't repeat service trouble as a banner while the chat log shows it.
                    if (!lastChatIsServiceTrouble) {
                        // The banner gets retry and dismiss actions from the view model, plus
                        // whether the itinerary is empty and whether an offline message is queued.
                        ChatStatusBanner(
                            state = pipelineState(),
                            isOnline = isOnline(),
                            onRetry = { viewModel.retry() },
                            onCancel = { viewModel.dismissGuideError() },
                            itineraryEmpty = stops().isEmpty(),
                            hasQueuedOfflineMessage = hasQueuedOfflineMessage(),
                        )
                    }
                    HeadsetPhoneMicNotice()
                    // Chip taps go to sendGuidePrompt with the chosen mode. The ids from
                    // suggestedQuickReplyIds are passed through as suggestedModeIds.
                    StorytellingModeRow(
                        onModeClick = { mode: StorytellingMode -> sendGuidePrompt(viewModel, context, mode) },
                        enabled = canSendStoryChip,
                        suggestedModeIds = suggestedQuickReplyIds(),
                    )
                }
            }

            // Conversation and indicators in one continuous chat scroll.
            ChatLog(
                messages = chatMessages(),
                inlinePlayback = inlinePlayback(),
                onToggleAudio = { path ->
                    if (chatMessages().any { message -> message.audioPath == path }) {
                        // The path is recorded as selected only when it belongs to a message in
                        // the current log. The view model toggle runs either way.
                        selectedGuideAudioPath.value = path
                    }
                    viewModel.toggleChatAudio(path)
                },
                onSeekAudio = { path, positionMs ->
                    if (chatMessages().any { message -> message.audioPath == path }) {
                        // Seeking follows the same rule as toggling: select only known paths, then
                        // always forward the seek.
                        selectedGuideAudioPath.value = path
                    }
                    viewModel.seekChatAudio(path, positionMs)
                },
                // Pausing is a toggle of the clip that is playing.
                onPauseAudio = { inlinePlayback().audioPath?.let(viewModel::toggleChatAudio) },
                onStopAudio = viewModel::stopChatAudio,
                onOpenImage = { path -> fullScreenImagePath.value = path },
                onResendMessage = { _ -> viewModel.resendAfterServiceError() },
                onRegenerateAudio = { turnId -> viewModel.regenerateMessageAudio(turnId, playWhenReady = true) },
                onQuoteMessage = { message -> quotedMessage.value = message },
                onReportMessage = onReportMessage,
                onDeleteAudio = viewModel::deleteMessageAudio,
                onLoadOlder = viewModel::loadOlderChatMessages,
                canLoadOlder = canLoadOlderChat(),
                showDeleteAudioButton = showDeleteAudioButton(),
                isTripOwner = trip.membershipRole.equals("owner", ignoreCase = true),
                allowQuoteReply = true,
                showDebugInfo = canSeeMessageDebugInfo(),
                showGuideIndicators = true,
                regeneratingAudioTurnIds = regeneratingAudioTurnIds(),
                guideBusy = pipelineState() is GuidePipelineState.Generating ||
                    pipelineState() is GuidePipelineState.Synthesizing,
                onCancelGuide = viewModel::cancelGuide,
                canRetry = !openingTour &&
                    pipelineState() !is GuidePipelineState.Transcribing &&
                    pipelineState() !is GuidePipelineState.Generating &&
                    pipelineState() !is GuidePipelineState.Synthesizing,
                scrollKeys = listOf(statusCopy.title, statusCopy.detail, imeOpen, showStopBar, showShareBar),
                autoScrollKey = !openingTour to trip.id,
                revealGuideMessageId = revealGuideMessageId.value,
                revealGuideNonce = revealGuideNonce.value,
                placePhotoApiRoot = viewModel.placePhotoApiRoot(),
                placePhotoBearer = placePhotoBearer.value,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .testTag("active_trip_conversation"),
            )
        }

            // The media bar appears only when the caller has resolved a selected message and that
            // message has an audio path.
            if (selectedGuideMediaMessage != null) {
                val mediaMessage = selectedGuideMediaMessage
                val selectedAudioPath = mediaMessage.audioPath
                if (selectedAudioPath != null) {
                    // The header is the trimmed current stop name when it is not empty, else the
                    // trimmed trip title, else the fallback string. For example, a stop name of
                    // only spaces with the trip title Old Town gives Old Town.
                    val headerTitle = viewModel.currentStopName()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: trip.title.trim().ifBlank { stringResource(R.string.guide_screen_title_fallback) }
                    // Toggle and seek re-record this path as selected, while skip does not. Stop
                    // halts playback and clears the selection. The speed control is disabled while
                    // host controls are locked. Reveal increments the nonce so that tapping twice
                    // for the same message still changes a value.
                    GuideMediaBar(
                        message = mediaMessage,
                        contextTitle = headerTitle,
                        playback = inlinePlayback(),
                        playbackSpeed = playbackSpeed(),
                        speedEnabled = !hostControlsLocked(),
                        onToggle = {
                            selectedGuideAudioPath.value = selectedAudioPath
                            viewModel.toggleChatAudio(selectedAudioPath)
                        },
                        onSeek = { positionMs ->
                            selectedGuideAudioPath.value = selectedAudioPath
                            viewModel.seekChatAudio(selectedAudioPath, positionMs)
                        },
                        onSkip = { deltaMs -> viewModel.skipChatAudio(selectedAudioPath, deltaMs) },
                        onStop = {
                            viewModel.stopChatAudio()
                            selectedGuideAudioPath.value = null
                        },
                        onSpeedClick = { showMediaSpeedDialog.value = true },
                        onRevealMessage = {
                            revealGuideMessageId.value = mediaMessage.id
                            revealGuideNonce.value += 1
                        },
                    )
                }
            }

            // Composer shell stays above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .background(BrandColors.cream)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The queue strip leads the composer shell, with skip-head and clear actions
                // handed straight to the view model.
                GuideQueueStrip(
                    strip = queueStrip(),
                    onSkip = viewModel::skipQueuedHead,
                    onClear = viewModel::clearTurnQueue,
                )
                // Preview of the message being forwarded, with a dismiss button.
                quotedMessage.value?.let { q ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                ChatParticipantColors.forUserId(q.serverUserId).copy(alpha = 0.85f),
                            )
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The thumbnail appears only when the quoted image path is non-null and
                        // that file exists on disk. Otherwise the preview shows text only.
                        if (q.imagePath != null && File(q.imagePath).exists()) {
                            AsyncImage(
                                model = q.imagePath,
                                contentDescription = stringResource(R.string.guide_quoted_photo_cd),
                                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            // The header line fills guide_forwarding with the quoted message's
                            // sender label.
                            Text(
                                text = stringResource(
                                    R.string.guide_forwarding,
                                    q.userSenderLabel(context),
                                ),
                                color = BrandColors.navy.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // At most the first 120 characters are shown, then limited to two
                            // lines.
                            Text(
                                text = q.text.take(120),
                                color = BrandColors.navy,
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Clearing the quote makes canSend depend only on the text and the pending
                        // image again.
                        TextButton(onClick = { quotedMessage.value = null }) {
                            Text("✕")
                        }
                    }
                }

                // Recording time is capped at 240 seconds and shown as minutes and seconds.
                val recordStatusLabel = if (isRecording) {
                    // Elapsed milliseconds become whole seconds, capped at 240. For example,
                    // 125,900 ms gives 125 s, shown as 2 and 5; 300,000 ms caps at 240 s, shown as
                    // 4 and 0. Null progress during the Recording state shows 0 and 0.
                    val elapsedSec = ((recordingProgress()?.elapsedMs ?: 0L) / 1000L).coerceAtMost(240L)
                    stringResource(R.string.guide_recording_time, elapsedSec / 60L, elapsedSec % 60L)
                } else {
                    null
                }
                // Only an explicit true counts; null progress or a false flag both mean not near
                // the limit.
                val recordNearMax = recordingProgress()?.nearMaxTime == true
                val composerText = textInput()
                val hasQuoteReply = quotedMessage.value != null
                // Sending needs the tour to be open and at least one of: non-blank text, a pending
                // image, or a quoted message. For example, a blank draft with a quoted message can
                // still be sent.
                val canSend = !openingTour && (
                    composerText.isNotBlank() ||
                        pendingImagePath() != null ||
                        hasQuoteReply
                    )
                // The first match wins: a pending photo overrides the guest and guide
                // placeholders, and the owner check decides between the last two.
                val composerPlaceholder = when {
                    pendingImagePath() != null ->
                        stringResource(R.string.guide_placeholder_photo)
                    !isOwner ->
                        stringResource(R.string.guide_placeholder_guest)
                    else -> stringResource(R.string.guide_placeholder_guide)
                }
                // Text edits go straight to setComposerDraft. onSend hands the getter lambdas to
                // sendComposedMessage, so it reads the draft, quote and image at the moment of
                // sending.
                ChatComposer(
                    text = composerText,
                    onTextChange = viewModel::setComposerDraft,
                    onSend = {
                        sendComposedMessage(viewModel, context, textInput, quotedMessage, pendingImagePath)
                    },
                    onRecord = {
                        when {
                            // A tap during recording always stops it, before any permission or
                            // start check.
                            isRecording -> viewModel.onRecordStop()
                            // When a start is blocked, for example while the tour opens, the tap
                            // is ignored.
                            !canStartRecord -> Unit
                            // When every required permission is granted, recording starts at once:
                            // about the pending image if there is one, otherwise a plain
                            // recording.
                            requiredPermissions.all { permission ->
                                ContextCompat.checkSelfPermission(context, permission) ==
                                    PackageManager.PERMISSION_GRANTED
                            } -> if (pendingImagePath() != null) {
                                viewModel.onRecordAboutPendingImage()
                            } else {
                                viewModel.onRecordStart()
                            }
                            else -> {
                                // Recording starts once the permission result arrives: about the
                                // pending photo when there is one, otherwise a plain recording.
                                // The pending flag is set before the permission prompt launches,
                                // so it is already in place when the result comes back.
                                if (pendingImagePath() != null) {
                                    pendingRecordAboutImage.value = true
                                } else {
                                    pendingRecordStart.value = true
                                }
                                // The request asks for the full list of required permissions, not
                                // only the ones still missing.
                                permissionLauncher.launch(requiredPermissions.toTypedArray())
                            }
                        }
                    },
                    isRecording = isRecording,
                    canRecord = canStartRecord,
                    inputEnabled = true,
                    controlsEnabled = !openingTour,
                    sendEnabled = canSend,
                    handsFreeEnabled = handsFreeEnabled(),
                    handsFreeWaiting = handsFreeWaiting,
                    onToggleHandsFree = {
                        when {
                            // Turning hands-free off needs no permission check.
                            handsFreeEnabled() -> viewModel.setHandsFreeEnabled(false)
                            requiredPermissions.all { permission ->
                                ContextCompat.checkSelfPermission(context, permission) ==
                                    PackageManager.PERMISSION_GRANTED
                            } -> {
                                viewModel.setHandsFreeEnabled(true)
                                // A hint is shown only when unmuteHintForHandsFree returns text
                                // for the current sound mode; a null result shows nothing.
                                unmuteHintForHandsFree(context, guideSoundMode())?.let(viewModel::showMessage)
                            }
                            else -> {
                                // Hands-free turns on once the permission result arrives.
                                pendingHandsFreeEnable.value = true
                                // The permission request is the same one used for recording; only
                                // the pending flag tells the two cases apart.
                                permissionLauncher.launch(requiredPermissions.toTypedArray())
                            }
                        }
                    },
                    photoEnabled = !openingTour,
                    placeholder = composerPlaceholder,
                    textInputTestTag = "active_trip_text_input",
                    sendTestTag = "active_trip_send",
                    recordTestTag = if (isRecording) "active_trip_stop_record" else "active_trip_record",
                    handsFreeTestTag = "active_trip_hands_free",
                    recordingTimeText = recordStatusLabel,
                    recordingNearMax = recordNearMax,
                    showPhoto = true,
                    onPhoto = {
                        // The capture file is stored in captureOutputFile before the chooser
                        // opens, so the same file is available when the result returns; without
                        // the camera permission the capture starts once the result arrives.
                        onPhotoPress(
                            permissionLauncher,
                            context,
                            pendingCameraCapture,
                            viewModel,
                            photoChooserLauncher,
                            captureOutputFile,
                        )
                    },
                    photoTestTag = "active_trip_add_photo",
                    showStyle = true,
                    onStyle = { showStyleDialog.value = true },
                    showSecondaryRow = !imeOpen,
                ) {
                    // The composer's extra content is the pending image preview with a discard
                    // button; when no image is pending it adds nothing.
                    pendingImagePath()?.let { imagePath ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Tapping the 56 dp thumbnail sets fullScreenImagePath to this image.
                            AsyncImage(
                                model = imagePath,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { fullScreenImagePath.value = imagePath },
                            )
                            // Discarding goes through the view model rather than clearing local
                            // state, since the pending image path comes from the caller.
                            TextButton(onClick = { viewModel.discardPendingImage() }) {
                                Text("✕")
                            }
                        }
                    }
                }
            }
    }

    // Drawn after the column in the same Box, the overlay covers the body while the tour opens,
    // and it reads the same progress value that sets openingTour.
    if (openingTour) {
        TripOpenOverlay(progress = tripOpenProgress())
    }

    // The snackbar host is pinned to the top centre with zIndex 10, so it stays above the content
    // and the opening overlay.
    AppChromeSnackbarHost(
        hostState = snackbarHostState,
        modifier = Modifier.align(Alignment.TopCenter).zIndex(10f),
    )
    }
        }
    }
}
