/*
 * Renders a chat input as two stacked pieces of Compose UI. The first is a full-width row with a
 * record/stop button, a multi-line text field and a send tile. The second is an optional row of
 * secondary controls, shown when showSecondaryRow is true. The composable keeps no state of its
 * own except whether the field has focus: text, recording status and hands-free status all come
 * from the caller, and every tap goes back out through the given callbacks. Focus and recording
 * decide the field's border colour, and handsFreeWaiting turns the hands-free pill into a dashed,
 * pulsing indicator. Both rows are emitted straight into the caller's layout, so the caller's
 * container decides how they stack.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.HearingDisabled
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.common.formatPlaybackSpeed
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Chat composer with a text field, mic and send button, plus an optional
 * secondary row of controls. Extra controls travel in through
 * [trailingSecondaryContent], rendered after the shared secondary controls.
 */
@Composable
fun ChatComposer(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onRecord: () -> Unit,
    isRecording: Boolean,
    canRecord: Boolean,
    inputEnabled: Boolean,
    sendEnabled: Boolean,
    handsFreeEnabled: Boolean,
    handsFreeWaiting: Boolean = false,
    onToggleHandsFree: () -> Unit,
    controlsEnabled: Boolean,
    placeholder: String,
    textInputTestTag: String,
    sendTestTag: String,
    recordTestTag: String? = null,
    handsFreeTestTag: String? = null,
    recordingTimeText: String? = null,
    recordingNearMax: Boolean = false,
    showPhoto: Boolean = false,
    onPhoto: () -> Unit = {},
    photoEnabled: Boolean = true,
    photoTestTag: String? = null,
    showStyle: Boolean = false,
    onStyle: () -> Unit = {},
    styleContentDescription: String? = null,
    showPlaybackSpeed: Boolean = false,
    playbackSpeed: Float = 1f,
    onPlaybackSpeed: () -> Unit = {},
    showSecondaryRow: Boolean = true,
    trailingSecondaryContent: @Composable () -> Unit = {},
) {
    // remember keeps the flag across recompositions, and it starts again at false if this
    // composable leaves composition. Only onFocusChanged on the text field writes it, and it is
    // read solely to pick the field's border colour.
    val focus = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button stays enabled while recording even when canRecord is false, so a running
        // recording can still be stopped. For example, isRecording=true and canRecord=false gives
        // an enabled Stop button. A null recordTestTag adds an empty Modifier, so no tag is set.
        IconButton(
            onClick = onRecord,
            enabled = isRecording || canRecord,
            modifier = Modifier
                .then(recordTestTag?.let { Modifier.testTag(it) } ?: Modifier)
                .size(44.dp),
        ) {
            // The icon, its description and its tint all switch together on isRecording: Stop in
            // the error colour while recording, Mic in navy otherwise.
            Icon(
                if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                contentDescription = stringResource(if (isRecording) R.string.guide_cd_stop_recording else R.string.guide_cd_record),
                tint = if (isRecording) MaterialTheme.colorScheme.error else BrandColors.navy,
            )
        }
        val idleBorderColor = BrandColors.navy.copy(alpha = 0.18f)
        // The border turns gold while recording or while the field is focused; otherwise it uses
        // navy at 18% alpha.
        val fieldBorderColor = if (isRecording || focus.value) BrandColors.gold else idleBorderColor
        // Modifier order matters here. clip comes before background so the fill gets rounded
        // corners, the border is drawn on the same 8dp shape, and padding comes last so the text
        // sits inside the border. weight(1f) gives the field whatever width is left after the two
        // 44dp buttons and the 8dp gaps. Its height grows from 44dp up to 112dp, and text is
        // capped at 3 lines.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp, max = 112.dp)
                .testTag(textInputTestTag)
                .onFocusChanged { focus.value = it.isFocused }
                .clip(RoundedCornerShape(8.dp))
                .background(BrandColors.surface)
                .border(1.dp, fieldBorderColor, RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            enabled = inputEnabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = BrandColors.navy),
            cursorBrush = SolidColor(BrandColors.goldDeep),
            singleLine = false,
            maxLines = 3,
            decorationBox = { inner ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The placeholder and the inner field share one Box, so the hint sits where
                    // typing starts. The hint shows only while text is empty, and it drops from
                    // 0.45 to 0.3 alpha when input is disabled.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (text.isEmpty()) {
                            Text(
                                placeholder,
                                color = BrandColors.navy.copy(alpha = if (inputEnabled) 0.45f else 0.3f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // A decorationBox must call the inner text field; without this call the
                        // editable text and cursor are not drawn.
                        inner()
                    }
                    // The timer appears whenever the caller passes a non-null string, whether or
                    // not isRecording is true. It sits at the right end, inside the field's
                    // border.
                    if (recordingTimeText != null) {
                        Row(
                            modifier = Modifier.padding(start = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier
                                    .size(7.dp)
                                    .background(BrandColors.errorSoft, CircleShape),
                            )
                            Text(
                                recordingTimeText,
                                color = if (recordingNearMax) {
                                    BrandColors.errorSoft
                                } else {
                                    BrandColors.navy.copy(alpha = 0.68f)
                                },
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            },
        )
        // The one string serves as both the click label and the icon's description, so the two
        // always match.
        val sendDescription = stringResource(R.string.guide_cd_send)
        // Send is a clickable Box rather than an IconButton, and it is enabled only when both
        // sendEnabled and inputEnabled are true. clip comes before clickable so the ripple is
        // rounded. The navy background stays the same when disabled; only the icon tint dims.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(BrandColors.navy)
                .clickable(
                    enabled = sendEnabled && inputEnabled,
                    onClickLabel = sendDescription,
                    role = Role.Button,
                    onClick = onSend,
                )
                .testTag(sendTestTag),
            contentAlignment = Alignment.Center,
        ) {
            // The icon dims to 38% alpha when inputEnabled is false. A false sendEnabled on its
            // own disables clicks without dimming the icon.
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = sendDescription,
                modifier = Modifier.size(19.dp),
                tint = if (inputEnabled) BrandColors.cream else BrandColors.cream.copy(alpha = 0.38f),
            )
        }
    }
    // Every control in this row except the hands-free pill is optional. All of them are gated by
    // controlsEnabled instead of inputEnabled.
    if (showSecondaryRow) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showPhoto) {
                // The photo button needs both controlsEnabled and photoEnabled, so the caller can
                // disable it alone.
                IconButton(
                    onClick = onPhoto,
                    enabled = controlsEnabled && photoEnabled,
                    modifier = Modifier.then(photoTestTag?.let { Modifier.testTag(it) } ?: Modifier),
                ) {
                    Icon(
                        Icons.Filled.CameraAlt,
                        contentDescription = stringResource(R.string.guide_cd_add_photo),
                        tint = BrandColors.navy,
                    )
                }
            }
            // While hands-free is waiting: dashed ring plus a 3-dot pulse
            // next to the label.
            val waitingBorder = if (handsFreeWaiting) {
                // This replaces the solid border with a dashed pill outline. The rectangle is
                // inset by half the stroke so the stroke stays inside the bounds, and its corner
                // radius is half its height. For example, at 2px stroke a 100×80px pill draws a
                // 98×78 rect from (1,1) with radius 39. The 8-on/6-off dash lengths are pixels,
                // not dp.
                Modifier.drawBehind {
                    val stroke = 1.dp.toPx()
                    val inset = stroke / 2
                    drawRoundRect(
                        color = BrandColors.goldDeep.copy(alpha = 0.75f),
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - stroke, size.height - stroke),
                        cornerRadius = CornerRadius(
                            (size.height - stroke) / 2,
                            (size.height - stroke) / 2,
                        ),
                        style = Stroke(
                            width = stroke,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)),
                        ),
                    )
                }
            } else {
                // When not waiting, a solid 1dp circular border is used: fully transparent gold
                // while hands-free is on, so no outline shows, and navy at 20% while it is off.
                Modifier.border(
                    1.dp,
                    if (handsFreeEnabled) BrandColors.gold.copy(alpha = 0f) else BrandColors.navy.copy(alpha = 0.2f),
                    CircleShape,
                )
            }
            // The order is tag, minimum height, clip, background, border or dashed ring,
            // clickable, then padding. The border draws over the fill, and padding comes after
            // clickable so the whole pill, padding included, takes taps. controlsEnabled alone
            // gates the toggle.
            Row(
                modifier = (handsFreeTestTag?.let { Modifier.testTag(it) } ?: Modifier)
                    .heightIn(min = 40.dp)
                    .clip(CircleShape)
                    .background(if (handsFreeEnabled) BrandColors.gold.copy(alpha = 0.2f) else BrandColors.cream)
                    .then(waitingBorder)
                    .clickable(
                        enabled = controlsEnabled,
                        role = Role.Button,
                        onClick = onToggleHandsFree,
                    ).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description because the label next to it already says the state.
                Icon(
                    if (handsFreeEnabled) Icons.Filled.Hearing else Icons.Filled.HearingDisabled,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (handsFreeEnabled) BrandColors.goldInk else BrandColors.navy,
                )
                Spacer(Modifier.width(8.dp))
                // The when puts waiting ahead of enabled, so waiting shows the waiting label
                // whatever handsFreeEnabled is. The text colour still follows handsFreeEnabled
                // only.
                Text(
                    when {
                        handsFreeWaiting -> stringResource(R.string.guide_hands_free_waiting)
                        handsFreeEnabled -> stringResource(R.string.guide_hands_free_on)
                        else -> stringResource(R.string.guide_hands_free)
                    },
                    color = if (handsFreeEnabled) BrandColors.goldInk else BrandColors.navy,
                )
                if (handsFreeWaiting) {
                    Spacer(Modifier.width(8.dp))
                    // The transition is created inside the waiting branch, so it exists and runs
                    // only while handsFreeWaiting is true, and it is dropped when the branch
                    // leaves composition.
                    val pulse = rememberInfiniteTransition(label = "hands_free_waiting")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each dot fades from 0.28 to 0.9 alpha over 600ms and back, forever.
                        // Start offsets of 0, 160 and 320ms stagger the three dots, so the
                        // brightness moves from left to right.
                        repeat(3) { index ->
                            val dotAlpha by pulse.animateFloat(
                                initialValue = 0.28f,
                                targetValue = 0.9f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(durationMillis = 600),
                                    repeatMode = RepeatMode.Reverse,
                                    initialStartOffset = StartOffset(index * 160),
                                ),
                                label = "waiting_dot_$index",
                            )
                            Box(
                                Modifier
                                    .size(5.dp)
                                    .background(BrandColors.goldDeep.copy(alpha = dotAlpha), CircleShape),
                            )
                        }
                    }
                }
            }
            if (showStyle) {
                // The caller's styleContentDescription wins when it is given; otherwise the
                // default guide-style string is used.
                IconButton(onClick = onStyle, enabled = controlsEnabled) {
                    Icon(
                        Icons.Filled.Tune,
                        contentDescription = styleContentDescription
                            ?: stringResource(R.string.guide_cd_guide_style),
                        tint = BrandColors.navy,
                    )
                }
            }
            if (showPlaybackSpeed) {
                // One string serves as both the click label and the content description of the
                // speed text. The displayed text itself comes from
                // formatPlaybackSpeed(playbackSpeed).
                val speedCd = stringResource(R.string.settings_playback_speed)
                Text(
                    formatPlaybackSpeed(playbackSpeed),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(
                            enabled = controlsEnabled,
                            onClickLabel = speedCd,
                            role = Role.Button,
                            onClick = onPlaybackSpeed,
                        )
                        .padding(8.dp)
                        .semantics { contentDescription = speedCd },
                    color = BrandColors.navy,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The weighted spacer takes all the leftover width, which pushes
            // trailingSecondaryContent to the end of the row.
            Spacer(Modifier.weight(1f))
            // This is rendered last, after the spacer; the default empty lambda emits nothing.
            trailingSecondaryContent()
        }
    }
}
