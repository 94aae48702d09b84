/*
 * Builds the interview screen as one column: a tappable card at the top, a weighted middle area
 * holding the status banner, headset notice and chat log, and a composer pinned at the bottom that
 * lifts above the keyboard. Nearly all data and actions come from the caller. The panel itself
 * keeps only the quoted message and the open flags of the speed and guide-style sheets. The
 * pipeline state decides which controls work: Recording, Complete, or the Listening, Idle and
 * Error states that allow a new recording. A quote reply picked in the chat log is shown above the
 * composer and is folded into the text of the next Send.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.common.GuideStyleSheet
import com.lanvotia.anyaudioguide.ui.common.PlaybackSpeedSheet
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.guide.ChatAudioActions
import com.lanvotia.anyaudioguide.ui.guide.ChatComposer
import com.lanvotia.anyaudioguide.ui.guide.ChatLog
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.ChatStatusBanner
import com.lanvotia.anyaudioguide.ui.guide.HeadsetPhoneMicNotice
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Interview phase panel: a confirm-tour card above the interview chat log, the status banner, and the
 * composer (mic, text, hands-free, photo, guide style and playback speed).
 */
@Composable
fun InterviewPhasePanel(
    interviewState: InterviewPipelineState,
    interviewMessages: List<ChatMessageItem>,
    pendingAudioTurnIds: Set<Long> = emptySet(),
    recordingProgress: RecordingProgress?,
    isOnline: Boolean,
    handsFreeEnabled: Boolean,
    queueState: InterviewQueueState,
    textInput: String,
    onTextInputChange: (String) -> Unit,
    /** Sends the composed text together with the quoted message's image path and server media id, if any. */
    onSendText: (String, String?, Long?) -> Unit,
    onDisableHandsFree: () -> Unit,
    onEnableHandsFree: () -> Unit,
    onRecordStart: () -> Unit,
    onRecordStop: () -> Unit,
    onConfirmTour: () -> Unit,
    onResend: () -> Unit = {},
    onCancelQueued: (Long) -> Unit = {},
    onLoadOlder: () -> Unit = {},
    canLoadOlderChat: Boolean = false,
    canSeeMessageDebugInfo: Boolean = false,
    /** Photo attached to the next message, shown as a thumbnail in the composer; tapping it discards it. */
    pendingImagePath: String? = null,
    onPhoto: () -> Unit = {},
    onDiscardPhoto: () -> Unit = {},
    onToggleAudio: (String) -> Unit = {},
    onSeekAudio: (String, Long) -> Unit = { _, _ -> },
    onStopAudio: () -> Unit = {},
    onRefreshPlaybackPosition: () -> Unit = {},
    onGenerateAudio: (Long) -> Unit = {},
    onDeleteAudio: (Long) -> Unit = {},
    /** Playback speed, set from the speed sheet. */
    playbackSpeed: Float = 1f,
    onPlaybackSpeedChange: (Float) -> Unit = {},
    guideStyle: GuideStylePrefs = GuideStylePrefs.DEFAULT,
    onGuideStyleChange: (GuideStylePrefs) -> Unit = {},
    /** Opens the photo of an image message. */
    onImageClick: (String) -> Unit = {},
    /** Reports a message. */
    onReportMessage: (ChatMessageItem) -> Unit = {},
    /** Server root used by the chat log for relative image/audio paths. */
    apiRoot: String = "",
    bearerToken: String? = null,
    handsFreeSilenceSec: Int = 4,
    tapToSpeakSilenceSec: Int = 5,
    modifier: Modifier = Modifier,
) {
    // The IME is open exactly when its bottom inset is non-zero.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // True only for the Recording state; it makes the mic stop instead of start and shows the
    // timer above the composer.
    val isRecording = interviewState is InterviewPipelineState.Recording
    // Once the interview is Complete, the top card switches to its confirm wording and the
    // composer's input, controls and Send are disabled.
    val interviewEnded = interviewState is InterviewPipelineState.Complete
    // Starting a recording is allowed only from Listening, Idle or Error. Recording, Processing,
    // Complete and any other state leave it false, so the mic will not start.
    val canStartRecord = (interviewState is InterviewPipelineState.Listening ||
        interviewState is InterviewPipelineState.Idle ||
        interviewState is InterviewPipelineState.Error)
    // The message being quote-replied; consumed and cleared by the next Send.
    var quotedMessage by remember { mutableStateOf<ChatMessageItem?>(null) }
    // Speed sheet opened from the composer; sets [playbackSpeed].
    var showSpeedDialog by remember { mutableStateOf(false) }
    // Guide-style sheet opened from the composer.
    var showStyleSheet by remember { mutableStateOf(false) }
    // The sheet is shown whenever its flag is set, outside the main column. Speed changes go
    // straight to the caller, so the sheet always shows the caller's current playbackSpeed.
    // Dismissing it only clears the flag.
    if (showSpeedDialog) PlaybackSpeedSheet(
        speed = playbackSpeed,
        onChange = onPlaybackSpeedChange,
        onDismiss = { showSpeedDialog = false },
    )
    // The sheet works like the speed sheet: style edits go directly to onGuideStyleChange, and
    // dismissing it resets showStyleSheet.
    if (showStyleSheet) GuideStyleSheet(
        style = guideStyle,
        onStyleChange = onGuideStyleChange,
        onDismiss = { showStyleSheet = false },
    )
    // Sender labels for the quoted text prefix.
    val youLabel = stringResource(R.string.chat_label_you)
    // Both labels are read here, in composable scope, so the remembered send lambda can use them.
    // That lambda runs outside composition and cannot call stringResource itself.
    val guideLabel = stringResource(R.string.chat_label_guide)

    // The whole panel lifts above the keyboard; the chat takes the remaining height above the composer.
    Column(modifier = modifier.fillMaxSize().imePadding()) {
        // Card above the transcript: enter the tour manually, or confirm it once the interview is complete.
        BrandCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .testTag("interview_confirm_tour"),
        ) {
            // The whole row calls onConfirmTour in both states. Only the icon and texts change
            // with interviewEnded, not the action.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onConfirmTour)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A 30dp rounded tile with a faint gold fill frames the 16dp state icon.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(BrandColors.gold.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A check icon appears once the interview is complete and a pencil before
                    // that. It is decorative, so it has no content description.
                    Icon(
                        painter = painterResource(
                            if (interviewEnded) R.drawable.ic_check else R.drawable.ic_pencil,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BrandColors.goldDeep,
                    )
                }
                // The weight lets the text column take all the width left between the icon tile
                // and the chevron.
                Column(modifier = Modifier.weight(1f)) {
                    // The title reads "confirm tour" after completion and "enter manually" before
                    // it.
                    Text(
                        text = if (interviewEnded)
                            stringResource(R.string.interview_confirm_tour)
                        else
                            stringResource(R.string.interview_enter_manually),
                        color = BrandColors.navy,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
                    )
                    // The subtitle follows the same interviewEnded switch as the title, in muted
                    // colour.
                    Text(
                        text = if (interviewEnded)
                            stringResource(R.string.interview_confirm_subtitle)
                        else
                            stringResource(R.string.interview_manual_subtitle),
                        color = BrandColors.onCreamMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The trailing chevron is decorative only. The row's click handler does the work.
                Icon(
                    painter = painterResource(R.drawable.ic_chev),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BrandColors.goldDeep,
                )
            }
        }

        // This column takes all the height between the top card and the composer. Inside it, the
        // chat log takes whatever the banner and the headset notice leave over.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner gets the same pipeline, queue and recording-progress data as the rest of
            // the panel. Idle hints are turned off here, and the two silence timeouts are passed
            // through unchanged.
            ChatStatusBanner(
                state = interviewState,
                isOnline = isOnline,
                handsFreeEnabled = handsFreeEnabled,
                queueState = queueState,
                recordingProgress = recordingProgress,
                hideIdleHints = true,
                handsFreeSilenceSec = handsFreeSilenceSec,
                tapToSpeakSilenceSec = tapToSpeakSilenceSec,
            )
            // The notice is placed between the banner and the log, so it sits directly above the
            // transcript.
            HeadsetPhoneMicNotice()
            // The inline playback state is rebuilt from queueState on every recomposition.
            // alignNudge is false while Processing or Complete, pulledUp follows the keyboard, and
            // firstMessageId is null when the list is empty. Tool calls are hidden, while quoting,
            // adding to the trip, adding as context and resend are enabled.
            ChatLog(
                messages = interviewMessages,
                pendingAudioTurnIds = pendingAudioTurnIds,
                inlinePlaybackState = InlinePlaybackState(
                    audioPath = queueState.currentPath,
                    isPlaying = queueState.isPlaying,
                    positionMs = queueState.positionMs,
                    durationMs = queueState.durationMs,
                ),
                onToggle = onToggleAudio,
                onSeek = onSeekAudio,
                onStop = onStopAudio,
                onRefreshPlaybackPosition = onRefreshPlaybackPosition,
                onImageClick = onImageClick,
                onGenerateAudio = onGenerateAudio,
                onDeleteAudio = onDeleteAudio,
                // "Quote reply" puts the message in the composer preview; the next Send carries it.
                onQuoteReply = { quotedMessage = it },
                onReportMessage = onReportMessage,
                onCancelQueued = onCancelQueued,
                onLoadOlder = onLoadOlder,
                canLoadOlder = canLoadOlderChat,
                canQuoteReply = true,
                canAddToTrip = true,
                canAddAsContext = true,
                canSeeMessageDebugInfo = canSeeMessageDebugInfo,
                canSeeToolCalls = false,
                canSeeResend = true,
                onResend = onResend,
                alignNudge = interviewState !is InterviewPipelineState.Processing &&
                    interviewState !is InterviewPipelineState.Complete,
                pulledUp = imeOpen,
                firstMessageId = interviewMessages.firstOrNull()?.id,
                apiRoot = apiRoot,
                bearerToken = bearerToken,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        }

        // The composer area has a cream background. Because the outer column has imePadding, it
        // stays just above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(BrandColors.cream)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Elapsed recording time (capped at 4 minutes), with a warning near the limit.
            if (isRecording && recordingProgress != null) {
                // Whole seconds are capped at 240. For example, 125_400 ms gives 125 s, passed on
                // as 2 minutes and 5 seconds, while 300_000 ms is capped to 240 and shows 4
                // minutes and 0 seconds.
                val recordingSeconds = (recordingProgress.elapsedMs / 1_000L).coerceAtMost(240L)
                // The minutes and the seconds within the minute are passed as two format arguments
                // to the string resource.
                val recordingTime = stringResource(
                    R.string.guide_recording_time,
                    recordingSeconds / 60,
                    recordingSeconds % 60,
                )
                // The warning text is appended only when the recorder reports nearMaxTime;
                // otherwise nothing is added.
                val almostMax = if (recordingProgress.nearMaxTime)
                    stringResource(R.string.guide_recording_almost_max)
                else
                    ""
                // The timer uses the theme's error colour while near the limit, and dimmed navy
                // otherwise.
                Text(
                    text = recordingTime + almostMax,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = if (recordingProgress.nearMaxTime) MaterialTheme.colorScheme.error else
                        BrandColors.navy.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Preview of the quoted message, dismissable.
            quotedMessage?.let { ref ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The preview shows at most the first 120 characters, in up to two lines. Send
                    // still uses the quoted message's full trimmed text.
                    Text(
                        text = ref.text.take(120),
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The remembered lambda keeps the same close handler across recompositions.
                    // Tapping it drops the quote without sending anything.
                    TextButton(onClick = remember { { quotedMessage = null } }) {
                        Text("✕")
                    }
                }
            }
            // The keys are the values the lambda copies. quotedMessage is a delegated state, so
            // the lambda reads its current value when Send fires, and it need not be a key.
            val onSend = remember(textInput, youLabel, guideLabel, onSendText) {
                // The trimmed input is combined with any quote, handed to onSendText with the
                // quote's image path and media id, and then the quote is cleared. textInput is not
                // cleared here.
                fun() {
                    // Prefix the quoted message's text, labelled with its sender.
                    var composed = textInput.trim()
                    // Messages with role "user" get youLabel, and any other role gets guideLabel.
                    quotedMessage?.let { ref ->
                        val sender = if (ref.role == "user") youLabel else guideLabel
                        // The quote comes first. For example, quoted user text "Hello " with input
                        // "Where next?" gives youLabel + ": Hello", a blank line, then "Where
                        // next?". With blank input, only the labelled quote is sent.
                        composed = "$sender: ${ref.text.trim()}" +
                            if (composed.isNotBlank()) "\n\n$composed" else ""
                    }
                    // Without a quote, both the image path and the media id are null.
                    onSendText(composed, quotedMessage?.imagePath, quotedMessage?.serverMediaId)
                    // Clearing the quote here stops the next Send from repeating it, and it also
                    // removes the preview.
                    quotedMessage = null
                }
            }
            // Mic stops a running recording, or starts one when recording is allowed.
            val onRecord = remember(isRecording, onRecordStop, canStartRecord, onRecordStart) {
                // A new function is created only when one of the recording flags or callbacks
                // changes.
                fun() {
                    // The check order matters: stopping comes first. In states that neither record
                    // nor allow a start, such as Processing or Complete, a mic tap does nothing.
                    if (isRecording) onRecordStop() else if (canStartRecord) onRecordStart()
                }
            }
            // Send is enabled by text, a pending photo or a quote on its own. For example, blank
            // text with a quote is sendable, but nothing is sendable once the interview is
            // Complete.
            val canSend = (textInput.isNotBlank() || pendingImagePath != null || quotedMessage != null) &&
                // Sending stays disabled once the interview is complete.
                !interviewEnded
            // One flag controls both text input and the secondary controls, so everything is
            // disabled together after completion.
            val isActive = !interviewEnded
            // The lambda captures the current handsFreeEnabled, so it is keyed on it. A tap flips
            // whichever mode is active now.
            val onHandsFreeToggle = remember(handsFreeEnabled, onDisableHandsFree, onEnableHandsFree) {
                fun() {
                    if (handsFreeEnabled) onDisableHandsFree() else onEnableHandsFree()
                }
            }
            // Photo picking is disabled while a photo is pending, so only one photo can be
            // attached at a time. The style and speed buttons only open the local sheets, whose
            // changes go back to the caller.
            ChatComposer(
                text = textInput,
                onTextChange = onTextInputChange,
                onSend = onSend,
                onRecord = onRecord,
                isRecording = isRecording,
                canRecord = canStartRecord,
                inputEnabled = isActive,
                sendEnabled = canSend,
                handsFreeEnabled = handsFreeEnabled,
                onToggleHandsFree = onHandsFreeToggle,
                controlsEnabled = isActive,
                placeholder = stringResource(R.string.interview_placeholder),
                textInputTestTag = "interview_text_input",
                sendTestTag = "interview_send",
                handsFreeTestTag = "interview_cancel_hands_free",
                showPhoto = true,
                onPhoto = onPhoto,
                photoEnabled = pendingImagePath == null,
                showStyle = true,
                onStyle = { showStyleSheet = true },
                styleContentDescription = stringResource(R.string.guide_cd_guide_style),
                showPlaybackSpeed = ChatAudioActions.composerShowsPlaybackSpeed(false),
                playbackSpeed = playbackSpeed,
                onPlaybackSpeed = { showSpeedDialog = true },
                trailingSecondaryContent = {
                    if (pendingImagePath != null) {
                        // The 40dp thumbnail of the pending photo appears only while
                        // pendingImagePath is set. Tapping it calls onDiscardPhoto.
                        AsyncImage(
                            model = pendingImagePath,
                            contentDescription = stringResource(R.string.chat_attached_photo_cd),
                            modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = onDiscardPhoto),
                        )
                    }
                },
            )
        }
    }
}
