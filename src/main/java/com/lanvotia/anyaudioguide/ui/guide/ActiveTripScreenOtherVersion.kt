/*
 * Builds the state for the active trip screen: it collects the view model's flows into Compose
 * state and keeps local flags for the dialogs, sheets and pending camera or recording actions.
 * Keyed effects load the trip when tripId changes, open the tips on request and forward
 * trip-closed events to the caller. Two local helpers send text or a content URI to the system
 * share sheet, with toasts for empty input or failure. A back handler closes one open overlay per
 * press, in a fixed order, before leaving the screen.
 */
package com.lanvotia.anyaudioguide.ui.guide

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.pipeline.ActiveTripChatHistoryPolicy
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.ui.common.GuideStyleSheet
import com.lanvotia.anyaudioguide.ui.common.PlaybackSpeedSheet
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.BroadcastTourSheet
import com.lanvotia.anyaudioguide.ui.components.CoachEntryPoint
import com.lanvotia.anyaudioguide.ui.components.SectionTipsSheet
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.rememberCyclingEllipsis
import com.lanvotia.anyaudioguide.ui.components.screenIsInteractive
import com.lanvotia.anyaudioguide.ui.components.seenKey
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Intent
import androidx.compose.runtime.collectAsState
import java.io.File
import android.app.Activity
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import com.lanvotia.anyaudioguide.domain.model.StorytellingMode

// Another version of the Guide tab, out of the build (build/kept-out.txt): this ActiveTripScreen(tripId,
// onBack, …) overload was written for an ActiveTripViewModel that exists nowhere. It reads members that
// GuideViewModel has under no name (load(tripId, initialInitCode), tripClosedFreezeEvent with
// actorUserId/actorDisplayName, userTier, voicePlayer, guideStyleController,
// guidePlaybackSpeedController), pipeline states that GuidePipelineState lacks (LoadingNotebook,
// GeneratingText, PlayingText), and back-handler state declared nowhere (styleError, reviewTarget,
// hostReadyPrompt). It composes no UI. ActiveTripScreen.kt holds the version the app shows.
@Composable
fun ActiveTripScreen(
    tripId: Long,
    onBack: () -> Unit,
    autoStartRecording: Boolean = false,
    autoShowTips: Boolean = false,
    onOpenMap: (Long) -> Unit,
    onEndTrip: () -> Unit,
    onTripClosedElsewhere: (actorUserId: String?, actorDisplayName: String?) -> Unit = { _, _ -> },
    initialInitCode: String? = null,
    onInitCodeConsumed: () -> Unit = {},
    viewModel: GuideViewModel = hiltViewModel(),
) {
    // collectAsState keeps collecting for as long as this composable is in composition, whatever
    // the lifecycle state, unlike the lifecycle-aware variant.
    val activeTrip by viewModel.activeTrip.collectAsState()
    val pipelineState by viewModel.pipelineState.collectAsState()
    val queueStrip by viewModel.queueStrip.collectAsState()
    val hasQueuedOfflineMessage by viewModel.hasQueuedOfflineMessage.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val stops by viewModel.stops.collectAsState()
    val chatMessages by viewModel.chatMessages.collectAsState()
    val canSeeMessageDebugInfo by viewModel.canSeeMessageDebugInfo.collectAsState()
    // This starts as null and is plain remember state, so it is lost on configuration changes.
    var placePhotoBearer by remember { mutableStateOf<String?>(null) }
    val canLoadOlderChat by viewModel.canLoadOlderChat.collectAsState()
    val regeneratingAudioTurnIds by viewModel.regeneratingAudioTurnIds.collectAsState()
    val quickReplyIds by viewModel.suggestedQuickReplyIds.collectAsState()
    val showDeleteAudioButton by viewModel.showDeleteAudioButton.collectAsState()
    // This collects from voicePlayer directly rather than through the view model, so it reflects
    // that player's playback state.
    val inlinePlaybackState by voicePlayer.playbackState.collectAsState()
    val recordingProgress by viewModel.recordingProgress.collectAsState()
    val message by viewModel.message.collectAsState()
    val pendingImagePath by viewModel.pendingImagePath.collectAsState()
    val handsFreeEnabled by viewModel.handsFreeEnabled.collectAsState()
    val handsFreeForceLive by viewModel.handsFreeForceLive.collectAsState()
    val cannedIntroBusy by viewModel.cannedIntroBusy.collectAsState()
    val handsFreeSilenceMs by viewModel.handsFreeSilenceMs.collectAsState()
    val guideSoundMode by viewModel.guideSoundMode.collectAsState()
    // The style and the playback speed come from their own controllers, not from viewModel.
    val guideStyle by guideStyleController.selectedStyle.collectAsState()
    val playbackSpeed by guidePlaybackSpeedController.playbackSpeed.collectAsState()
    val gpsEnabled by viewModel.gpsEnabled.collectAsState()
    val hostControlsLocked by viewModel.hostControlsLocked.collectAsState()
    // The lifecycle owner is read once per composition. It is kept for code that observes
    // lifecycle events.
    val lifecycleOwner = LocalLifecycleOwner.current

    val showFreeTourCapDialog by viewModel.showFreeTourCapDialog.collectAsState()

    val insyncEnabled by viewModel.insyncEnabled.collectAsState()
    val presenceCount by viewModel.presenceCount.collectAsState()
    val presenceChips by viewModel.presenceChips.collectAsState()
    val hostDisplayName by viewModel.hostDisplayName.collectAsState()
    val insyncLeaderLabel by viewModel.insyncLeaderLabel.collectAsState()
    val insyncCatchingUp by viewModel.insyncCatchingUp.collectAsState()
    val stopBarHiddenThisSession by viewModel.stopBarHiddenThisSession.collectAsState()
    val tripOpenProgress by viewModel.tripOpenProgress.collectAsState()
    val chatHistoryRetryPending by viewModel.chatHistoryRetryPending.collectAsState()

    /** True while the guide pipeline is loading, generating or playing text. */
    val guideGenerating =
        pipelineState is GuidePipelineState.LoadingNotebook ||
            pipelineState is GuidePipelineState.GeneratingText ||
            pipelineState is GuidePipelineState.PlayingText

    // The tier is collected alongside the other view model state, so a tier change recomposes the
    // screen.
    val userTier by viewModel.userTier.collectAsState()
    var shareInvite by remember { mutableStateOf<ShareInviteContent?>(null) }
    var shareSheetOpen by remember { mutableStateOf(false) }
    val textInput by viewModel.textInput.collectAsState()
    var quotedMessage by remember { mutableStateOf<ChatMessageItem?>(null) }
    var selectedGuideAudioPath by remember { mutableStateOf<String?>(null) }
    var revealGuideMessageId by remember { mutableStateOf<Long?>(null) }
    // This is an Int counter kept next to revealGuideMessageId. Bumping it changes the state even
    // when the message id is the same.
    var revealGuideNonce by remember { mutableStateOf(0) }
    var pendingRecordStart by remember { mutableStateOf(false) }
    var pendingHandsFreeEnable by remember { mutableStateOf(false) }
    // Flags like this one and pendingRecordStart hold an action the user asked for, so it can go
    // ahead after a permission or launcher result. They live only in remember.
    var pendingCameraCapture by remember { mutableStateOf(false) }
    var captureOutputFile by remember { mutableStateOf<File?>(null) }
    var showStyleDialog by remember { mutableStateOf(false) }
    var showMediaSpeedDialog by remember { mutableStateOf(false) }
    var showGuideOverflow by remember { mutableStateOf(false) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    var showTips by remember { mutableStateOf(false) }

    /** Stable callback that opens the leave confirmation. */
    val requestLeaveConfirm = remember { { showLeaveConfirm = true } }

    var fullScreenImagePath by remember { mutableStateOf<String?>(null) }
    var safetyMenuChip by remember { mutableStateOf<PresenceLabels.Chip?>(null) }
    var blockTarget by remember { mutableStateOf<PresenceLabels.Chip?>(null) }
    var banTarget by remember { mutableStateOf<PresenceLabels.Chip?>(null) }
    val selfUserId by viewModel.selfUserId.collectAsState()

    // This reloads whenever tripId changes. initialInitCode is not a key, so a new init code alone
    // starts no reload.
    LaunchedEffect(tripId) { viewModel.load(tripId, initialInitCode = initialInitCode) }

    // This only ever sets showTips to true and never clears it. It re-runs when tripId or
    // autoShowTips changes.
    LaunchedEffect(tripId, autoShowTips) {
        if (autoShowTips) {
            showTips = true
        }
    }

    // collect never returns, so this effect runs until one of its three keys changes or the screen
    // leaves composition. A change to any key, including a new callback instance, cancels the
    // collection and starts it again.
    LaunchedEffect(tripId, autoStartRecording, onTripClosedElsewhere) {
        viewModel.tripClosedFreezeEvent.collect { ev ->
            onTripClosedElsewhere(ev.actorUserId, ev.actorDisplayName)
        }
    }

    /** Opens the system share sheet for plain text; shows a toast when there is nothing to share or no app can handle it. */
    fun shareText(context: Context, subject: String, text: String) {
        // Blank text shows a toast and returns early, so the chooser never opens with an empty
        // message.
        if (text.isBlank()) {
            android.widget.Toast.makeText(context, context.getString(R.string.msg_open_tour_to_share), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The ACTION_SEND intent is wrapped in a chooser. If starting it throws, including
            // ActivityNotFoundException, the catch shows a failure toast instead.
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }, context.getString(R.string.guide_share_invite_chooser)))
        } catch (_: Exception) {
            android.widget.Toast.makeText(context, context.getString(R.string.api_invite_failed), android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    // Same flow as shareText, but for a file or content URI: a null URI shows the open-tour toast,
    // and the MIME type is whatever the caller passes.
    fun shareUri(context: Context, uri: android.net.Uri?, mime: String) {
        if (uri == null) {
            android.widget.Toast.makeText(context, context.getString(R.string.msg_open_tour_to_share), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        try {
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI. Without it, an app
                // outside this one usually cannot read a FileProvider URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, context.getString(R.string.guide_share_invite_chooser)))
        } catch (_: Exception) {
            android.widget.Toast.makeText(context, context.getString(R.string.api_invite_failed), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // Each back press closes at most one overlay, and the first match in this list wins. For
    // example, if the style dialog and the share sheet are both open, the first press closes the
    // dialog and clears its error, the second closes the sheet, and only the third calls onBack.
    BackHandler {
        when {
            // Close the style dialog first.
            showStyleDialog -> { showStyleDialog = false; styleError = null }
            // Dismiss the invite sheet.
            shareSheetOpen -> shareSheetOpen = false
            // The review target and the host-ready prompt are cleared in this order, after the
            // style dialog and share sheet and before leaving the screen.
            reviewTarget != null -> reviewTarget = null
            hostReadyPrompt != null -> hostReadyPrompt = null
            else -> onBack()
        }
    }

}
