/*
 * Draws a trip or interview conversation as a LazyColumn of chat bubbles, each with its own action
 * buttons. A load-older row can sit at the top and a busy row at the bottom. The main ChatLog
 * controls scrolling: it jumps to the newest message when the message count or scroll keys change,
 * jumps to a chosen guide message when the reveal nonce changes, and asks for the playback
 * position every 500 ms while audio plays. Playback, deleting audio, making audio, quoting and
 * reporting only go out through callbacks; the list keeps no message state. The second ChatLog
 * maps the interview panel's names onto the first, building pause as a toggle of the loaded path.
 * ChatAction draws every small text action.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.domain.pipeline.TurnUserDeliveryStage
import com.lanvotia.anyaudioguide.ui.common.PlaceMentionMessageBody
import com.lanvotia.anyaudioguide.ui.components.ThreeDotPulse
import com.lanvotia.anyaudioguide.ui.components.brandSliderColors
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import kotlinx.coroutines.delay

/**
 * The conversation as one scrolling column of bubbles, oldest first. Each guide message with audio
 * gets play/pause (and, while it plays, a seek bar and stop); actions the caller leaves out are
 * not shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatLog(
    messages: List<ChatMessageItem>,
    inlinePlayback: InlinePlaybackState,
    onToggleAudio: (String) -> Unit,
    modifier: Modifier = Modifier,
    onSeekAudio: (String, Long) -> Unit = { _, _ -> },
    onPauseAudio: () -> Unit = {},
    onStopAudio: () -> Unit = {},
    onRefreshPlaybackPosition: () -> Unit = {},
    onOpenImage: (String) -> Unit = {},
    onResendMessage: ((ChatMessageItem) -> Unit)? = null,
    onRegenerateAudio: ((Long) -> Unit)? = null,
    onGenerateAudio: ((Long) -> Unit)? = null,
    onQuoteMessage: (ChatMessageItem) -> Unit = {},
    onReportMessage: (ChatMessageItem) -> Unit = {},
    onDeleteAudio: (Long) -> Unit = {},
    onCancelQueued: ((Long) -> Unit)? = null,
    onLoadOlder: () -> Unit = {},
    canLoadOlder: Boolean = false,
    showDeleteAudioButton: Boolean = false,
    isTripOwner: Boolean = true,
    allowQuoteReply: Boolean = true,
    showDebugInfo: Boolean = false,
    showGuideIndicators: Boolean = false,
    regeneratingAudioTurnIds: Set<Long> = emptySet(),
    guideBusy: Boolean = false,
    onCancelGuide: () -> Unit = {},
    canRetry: Boolean = true,
    scrollKeys: List<Any?> = emptyList(),
    autoScrollKey: Any? = null,
    revealGuideMessageId: Long? = null,
    revealGuideNonce: Int = 0,
    placePhotoApiRoot: String? = null,
    placePhotoBearer: String? = null,
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // When the load-older button shows, it takes index 0 and every message moves down one place,
    // so olderRow adds that offset to each scroll target.
    val olderRow = if (canLoadOlder) 1 else 0
    // New messages, a new trip or a changed status line bring the newest message into view.
    LaunchedEffect(messages.size, autoScrollKey, scrollKeys) {
        // With 5 messages and the button showing, the target is 5 - 1 + 1 = 5, the last message.
        // The busy row after it is not scrolled to.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1 + olderRow)
    }
    // This is keyed only on the nonce, so the caller can reveal the same message again by raising
    // the nonce. Changing revealGuideMessageId alone does not scroll.
    LaunchedEffect(revealGuideNonce) {
        // An id that is not in the list gives -1, and no scroll happens.
        val index = messages.indexOfFirst { it.id == revealGuideMessageId }
        if (revealGuideMessageId != null && index >= 0) listState.animateScrollToItem(index + olderRow)
    }
    // The player reports its position only when asked, so it is polled while audio plays.
    LaunchedEffect(inlinePlayback.isPlaying) {
        // Polling stops once isPlaying turns false, because the effect keyed on it is then
        // cancelled.
        while (inlinePlayback.isPlaying) {
            onRefreshPlaybackPosition()
            delay(500)
        }
    }
    // Only the newest own message, with no answer after it, offers a resend.
    val resendId = messages.lastOrNull()?.takeIf { it.role == "user" && it.isFromSelf }?.id
    // The 10 dp spacing applies between all items, including the load-older and busy rows.
    LazyColumn(modifier = modifier, state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (canLoadOlder) {
            // The fixed keys "older" and "busy" keep these rows apart from message items, whose
            // keys always join role, id and time with hyphens.
            item(key = "older") {
                TextButton(onClick = onLoadOlder, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.chat_load_older_hint), color = BrandColors.goldInk)
                }
            }
        }
        // The key joins role, id and creation time, so a user message and a guide message that
        // share an id still get different keys. Each item's state stays with its message when
        // older messages are added above.
        items(messages, key = { "${it.role}-${it.id}-${it.createdAt}" }) { message ->
            val isUser = message.role == "user"
            // playing is true when this message's file is the one loaded in the player, whether it
            // is paused or not. A message without audio is never playing.
            val playing = message.audioPath != null && message.audioPath == inlinePlayback.audioPath
            // Only the user's own messages line up at the end. Guide messages and other
            // participants' messages line up at the start.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = if (isUser && message.isFromSelf) Alignment.End else Alignment.Start,
            ) {
                Text(
                    if (isUser) message.userSenderLabel(context) else stringResource(R.string.chat_label_guide),
                    style = MaterialTheme.typography.labelSmall,
                    color = BrandColors.mutedText,
                )
                Column(
                    modifier = Modifier
                        .widthIn(max = 520.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            when {
                                // The order of the checks matters: guide messages get the surface
                                // colour, then the user's own messages get their colour, and
                                // everyone else gets a colour chosen from their server user id.
                                !isUser -> BrandColors.surface
                                message.isFromSelf -> ChatParticipantColors.selfBubble
                                else -> ChatParticipantColors.forUserId(message.serverUserId)
                            },
                        )
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    message.imagePath?.let { path ->
                        AsyncImage(
                            model = path,
                            contentDescription = stringResource(R.string.chat_attached_photo_cd),
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .heightIn(max = 180.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onOpenImage(path) },
                        )
                    }
                    // Messages with no place mentions show plain text. Otherwise the mention body
                    // receives the photo root, with null passed as an empty string, and the bearer
                    // token.
                    if (message.placeMentions.isEmpty()) {
                        Text(message.text, color = BrandColors.navy, style = MaterialTheme.typography.bodyMedium)
                    } else {
                        PlaceMentionMessageBody(
                            text = message.text,
                            mentions = message.placeMentions,
                            apiRoot = placePhotoApiRoot.orEmpty(),
                            bearerToken = placePhotoBearer,
                            textColor = BrandColors.navy,
                        )
                    }
                    if (showDebugInfo) {
                        // Shows the local id, the server id or a dash when there is none, then the
                        // delivery stage, or nothing when the stage is null.
                        Text("#${message.id} ${message.serverMessageId ?: "-"} ${message.deliveryStage ?: ""}", style = MaterialTheme.typography.labelSmall, color = BrandColors.onCreamFaint)
                    }
                    // The bar shows only for the loaded message with a known duration, and the
                    // check keeps a zero duration out of the division. For example, 30000 of
                    // 120000 ms gives 0.25, and dragging to 0.5 seeks to 60000 ms.
                    if (playing && inlinePlayback.durationMs > 0) {
                        // The audioPath non-null assertion holds, because playing can only be true
                        // when the path is not null.
                        Slider(
                            value = (inlinePlayback.positionMs.toFloat() / inlinePlayback.durationMs).coerceIn(0f, 1f),
                            onValueChange = { onSeekAudio(message.audioPath!!, (it * inlinePlayback.durationMs).toLong()) },
                            colors = brandSliderColors(),
                        )
                    }
                }
                // Actions wrap onto further lines when they don't fit the bubble's width.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    val audioPath = message.audioPath
                    // While a message's audio is being made, its play, stop, delete and regenerate
                    // actions are replaced by a generating label.
                    val generating = message.id in regeneratingAudioTurnIds
                    if (audioPath != null && !generating) {
                        // When this message is the one playing, the button pauses it. Otherwise it
                        // calls onToggleAudio with the path, and that also covers a loaded message
                        // that is paused.
                        ChatAction(stringResource(if (playing && inlinePlayback.isPlaying) R.string.chat_audio_playing else R.string.chat_audio)) {
                            if (playing && inlinePlayback.isPlaying) onPauseAudio() else onToggleAudio(audioPath)
                        }
                        // Stop shows whenever this message is loaded, even while it is paused.
                        if (playing) ChatAction(stringResource(R.string.chat_cd_stop), onStopAudio)
                        if (showDeleteAudioButton) ChatAction(stringResource(R.string.chat_delete_audio)) { onDeleteAudio(message.id) }
                        // Regenerate is offered only on guide messages, only to the trip owner,
                        // and only when the caller gives a handler.
                        if (!isUser && isTripOwner && onRegenerateAudio != null) {
                            ChatAction(stringResource(R.string.chat_regenerate_audio)) { onRegenerateAudio(message.id) }
                        }
                    } else if (generating) {
                        Text(stringResource(R.string.chat_generating_audio), style = MaterialTheme.typography.labelSmall, color = BrandColors.goldInk, modifier = Modifier.padding(8.dp))
                    } else if (!isUser && isTripOwner && (onGenerateAudio ?: onRegenerateAudio) != null) {
                        // onGenerateAudio is used first, with onRegenerateAudio as the fallback.
                        // So a caller that passes only regenerate still offers generate on guide
                        // messages that have no audio.
                        ChatAction(stringResource(R.string.chat_generate_audio)) { (onGenerateAudio ?: onRegenerateAudio)?.invoke(message.id) }
                    }
                    // Cancel is offered only while the message is still queued for delivery and
                    // the caller gives a handler.
                    if (message.deliveryStage == TurnUserDeliveryStage.QUEUED && onCancelQueued != null) {
                        ChatAction(stringResource(R.string.chat_cancel_queued)) { onCancelQueued(message.id) }
                    }
                    // Resend needs three things: this must be the resendId message, canRetry must
                    // be true, and a handler must be given.
                    if (message.id == resendId && canRetry && onResendMessage != null) {
                        ChatAction(stringResource(R.string.chat_resend)) { onResendMessage(message) }
                    }
                    if (allowQuoteReply) ChatAction(stringResource(R.string.user_safety_quote_forward)) { onQuoteMessage(message) }
                    // The user's own messages cannot be reported, but guide messages and other
                    // users' messages can.
                    if (!(isUser && message.isFromSelf)) {
                        ChatAction(stringResource(R.string.user_safety_report_message)) { onReportMessage(message) }
                    }
                }
            }
        }
        // The busy row shows only when both flags are set. Its stop action calls onCancelGuide,
        // not onStopAudio.
        if (showGuideIndicators && guideBusy) {
            item(key = "busy") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ThreeDotPulse()
                    ChatAction(stringResource(R.string.chat_cd_stop), onCancelGuide)
                }
            }
        }
    }
}

/** The interview's chat log: the same list under the names the interview panel passes. */
@Composable
fun ChatLog(
    messages: List<ChatMessageItem>,
    pendingAudioTurnIds: Set<Long>,
    inlinePlaybackState: InlinePlaybackState,
    onToggle: (String) -> Unit,
    onSeek: (String, Long) -> Unit,
    onStop: () -> Unit,
    onRefreshPlaybackPosition: () -> Unit,
    onImageClick: (String) -> Unit,
    onGenerateAudio: (Long) -> Unit,
    onDeleteAudio: (Long) -> Unit,
    onQuoteReply: (ChatMessageItem) -> Unit,
    onReportMessage: (ChatMessageItem) -> Unit,
    onCancelQueued: (Long) -> Unit,
    onLoadOlder: () -> Unit,
    canLoadOlder: Boolean,
    canQuoteReply: Boolean,
    canAddToTrip: Boolean,
    canAddAsContext: Boolean,
    canSeeMessageDebugInfo: Boolean,
    canSeeToolCalls: Boolean,
    canSeeResend: Boolean,
    onResend: () -> Unit,
    alignNudge: Boolean,
    pulledUp: Boolean = false,
    firstMessageId: Long? = null,
    apiRoot: String = "",
    bearerToken: String? = null,
    modifier: Modifier = Modifier,
) = ChatLog(
    messages = messages,
    inlinePlayback = inlinePlaybackState,
    onToggleAudio = onToggle,
    modifier = modifier,
    onSeekAudio = onSeek,
    onPauseAudio = { inlinePlaybackState.audioPath?.let(onToggle) },
    onStopAudio = onStop,
    onRefreshPlaybackPosition = onRefreshPlaybackPosition,
    onOpenImage = onImageClick,
    onResendMessage = if (canSeeResend) { _ -> onResend() } else null,
    onGenerateAudio = onGenerateAudio,
    onQuoteMessage = onQuoteReply,
    onReportMessage = onReportMessage,
    onDeleteAudio = onDeleteAudio,
    onCancelQueued = onCancelQueued,
    onLoadOlder = onLoadOlder,
    canLoadOlder = canLoadOlder,
    allowQuoteReply = canQuoteReply,
    showDebugInfo = canSeeMessageDebugInfo,
    regeneratingAudioTurnIds = pendingAudioTurnIds,
    // The open keyboard shortens the list, so the newest message is brought back into view.
    autoScrollKey = pulledUp,
    placePhotoApiRoot = apiRoot,
    placePhotoBearer = bearerToken,
)

/**
 * Small gold text button used for every action under a message and for the stop in the busy row.
 */
@Composable
private fun ChatAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = BrandColors.goldInk)
    }
}
