package com.lanvotia.anyaudioguide.ui.guide

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import java.io.File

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
    viewModel: ActiveTripViewModel = hiltViewModel(),
    recorder: VoiceQuestionRecorder,
) {
    val activeTrip by viewModel.activeTrip.collectAsState()
    val pipelineState by viewModel.pipelineState.collectAsState()
    val queueStrip by viewModel.queueStrip.collectAsState()
    val hasQueuedOfflineMessage by viewModel.hasQueuedOfflineMessage.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val stops by viewModel.stops.collectAsState()
    val chatMessages by viewModel.chatMessages.collectAsState()
    val canSeeMessageDebugInfo by viewModel.canSeeMessageDebugInfo.collectAsState()
    var placePhotoBearer by remember { mutableStateOf<String?>(null) }
    val canLoadOlderChat by viewModel.canLoadOlderChat.collectAsState()
    val regeneratingAudioTurnIds by viewModel.regeneratingAudioTurnIds.collectAsState()
    val quickReplyIds by viewModel.suggestedQuickReplyIds.collectAsState()
    val showDeleteAudioButton by viewModel.showDeleteAudioButton.collectAsState()
    val inlinePlaybackState by voicePlayer.playbackState.collectAsState()
    val recordingProgress by recorder.progress.collectAsState()
    val message by viewModel.message.collectAsState()
    val pendingImagePath by viewModel.pendingImagePath.collectAsState()
    val handsFreeEnabled by viewModel.handsFreeEnabled.collectAsState()
    val handsFreeForceLive by viewModel.handsFreeForceLive.collectAsState()
    val cannedIntroBusy by viewModel.cannedIntroBusy.collectAsState()
    val handsFreeSilenceMs by viewModel.handsFreeSilenceMs.collectAsState()
    val guideSoundMode by viewModel.guideSoundMode.collectAsState()
    val guideStyle by guideStyleController.selectedStyle.collectAsState()
    val playbackSpeed by guidePlaybackSpeedController.playbackSpeed.collectAsState()
    val gpsEnabled by viewModel.gpsEnabled.collectAsState()
    val hostControlsLocked by viewModel.hostControlsLocked.collectAsState()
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

    val userTier by viewModel.userTier.collectAsState()
    var shareInvite by remember { mutableStateOf<ShareInviteContent?>(null) }
    var shareSheetOpen by remember { mutableStateOf(false) }
    val textInput by viewModel.textInput.collectAsState()
    var quotedMessage by remember { mutableStateOf<ChatMessageItem?>(null) }
    var selectedGuideAudioPath by remember { mutableStateOf<String?>(null) }
    var revealGuideMessageId by remember { mutableStateOf<Long?>(null) }
    var revealGuideNonce by remember { mutableStateOf(0) }
    var pendingRecordStart by remember { mutableStateOf(false) }
    var pendingHandsFreeEnable by remember { mutableStateOf(false) }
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

    // Runs once per tripId. initialInitCode is read only at that moment, so a later change to it
    // alone does not call load again.
    LaunchedEffect(tripId) { viewModel.load(tripId, initialInitCode = initialInitCode) }

    // This only ever turns the tips on. Switching autoShowTips to false does not hide tips that
    // are already showing.
    LaunchedEffect(tripId, autoShowTips) {
        if (autoShowTips) {
            showTips = true
        }
    }

    // Keying on the callback means events reach the latest onTripClosedElsewhere, because the
    // collector is cancelled and restarted whenever any key changes. Events emitted during that
    // restart are not seen by this collector.
    LaunchedEffect(tripId, autoStartRecording, onTripClosedElsewhere) {
        viewModel.tripClosedFreezeEvent.collect { ev ->
            onTripClosedElsewhere(ev.actorUserId, ev.actorDisplayName)
        }
    }

    /** Opens the system share sheet for plain text; shows a toast when there is nothing to share or no app can handle it. */
    fun shareText(context: Context, subject: String, text: String) {
        // Blank text, including text that is only whitespace, shows a toast and never opens the
        // chooser.
        if (text.isBlank()) {
            android.widget.Toast.makeText(context, context.getString(R.string.nothing_to_share), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The chooser wrapper makes the system show a picker each time instead of reusing a
            // default app.
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }, context.getString(R.string.share_chooser_title)))
        } catch (_: Exception) {
            android.widget.Toast.makeText(context, context.getString(R.string.share_failed), android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    // Shares one item by URI with the given MIME type. A null URI shows the nothing-to-share toast
    // instead of opening the chooser.
    fun shareUri(context: Context, uri: android.net.Uri?, mime: String) {
        if (uri == null) {
            android.widget.Toast.makeText(context, context.getString(R.string.nothing_to_share), android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        try {
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app could not open a content URI that this app
                // owns.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, context.getString(R.string.share_chooser_title)))
        } catch (_: Exception) {
            android.widget.Toast.makeText(context, context.getString(R.string.share_failed), android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    // Each back press closes only the first open overlay in this order. The screen is left through
    // onBack only when none of them is open.
    BackHandler {
        when {
            // Close the style dialog first.
            showStyleDialog -> { showStyleDialog = false; styleError = null }
            // Dismiss the invite sheet.
            shareSheetOpen -> shareSheetOpen = false
            reviewTarget != null -> reviewTarget = null
            hostReadyPrompt != null -> hostReadyPrompt = null
            else -> onBack()
        }
    }

}
