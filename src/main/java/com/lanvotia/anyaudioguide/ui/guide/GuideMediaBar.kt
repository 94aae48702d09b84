/*
 * Draws the media bar for one chat message's audio clip and works out its whole state from the
 * message and the shared InlinePlaybackState. GuideMediaBar first checks whether this message is
 * the one loaded in the player by comparing audio paths. From that it derives the duration, slider
 * progress, displayed position and current chapter. The bar applies no user actions itself:
 * play/pause, seek, skip, stop, speed and reveal requests all go up through the callbacks. While
 * the slider is dragged, a local scrub value replaces the player's position until release, and two
 * private helpers format times and speed for the transport row.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InlinePlaybackState
import com.lanvotia.anyaudioguide.ui.common.formatPlaybackSpeed
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Step size in milliseconds for the skip buttons: sent negated to onSkip for skip back and
 * positive for skip forward.
 */
private const val SEEK_STEP_MS = 10_000L

/**
 * Media bar for the message loaded into the audio player.
 *
 * Layout: a progress slider along the top edge, a title row (guide title and current
 * chapter, plus a stop control), and a transport row (speed, current time, skip back,
 * play/pause, skip forward, total duration, chapters), all over a tour-texture backdrop.
 * Nothing is rendered when the message has no audio.
 *
 * Tapping the bar, its title or the chapters button reveals the playing message.
 */
@Composable
fun GuideMediaBar(
    message: ChatMessageItem,
    contextTitle: String,
    playback: InlinePlaybackState,
    playbackSpeed: Float,
    speedEnabled: Boolean,
    onToggle: () -> Unit,
    onSeek: (Long) -> Unit,
    onSkip: (Long) -> Unit,
    onStop: () -> Unit,
    onSpeedClick: () -> Unit,
    onRevealMessage: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The non-null path found here is also the key for the scrub state and the value compared
    // against the player's current path.
    val audioPath = message.audioPath ?: return
    // The player state only counts for this bar when it points at the same audio path. Otherwise
    // its position, playing flag and duration are ignored, and the bar shows a stopped clip at
    // 0:00.
    val isActive = playback.audioPath == audioPath
    val isPlaying = isActive && playback.isPlaying
    // Prefer the player's duration for the active message; otherwise fall back to the
    // message's stored duration.
    val durationMs = if (isActive && playback.durationMs > 0L) {
        playback.durationMs
    } else {
        // A null, zero or negative stored duration all become 0. That hides the slider and
        // disables skip forward: for example, a stored -1 fails takeIf and gives 0.
        message.durationMs?.takeIf { it > 0L } ?: 0L
    }
    val hasDuration = durationMs > 0L

    // Scrub position (0..1) is local while dragging; committed to the player on release.
    var isScrubbing by remember(audioPath) { mutableStateOf(false) }
    var scrubProgress by remember(audioPath) { mutableFloatStateOf(0f) }

    // Player position as a fraction of duration, clamped to 0..1. For example, 45,000 of 180,000
    // ms gives 0.25, and a position reported past the end gives 1.
    val playbackProgress = if (isActive && durationMs > 0L) {
        (playback.positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }
    // While dragging, the thumb follows the user's finger rather than the player's reports.
    val progress = if (isScrubbing) scrubProgress else playbackProgress
    // While scrubbing, the shown time follows the thumb, so the time label and chapter title
    // change during the drag before any seek is sent. For example, 0.5 of 180,000 ms shows 90,000
    // ms.
    val shownPositionMs = when {
        isScrubbing && hasDuration -> (scrubProgress * durationMs).toLong()
        isActive -> playback.positionMs
        else -> 0L
    }

    // The current chapter is the last one starting at or before the shown position.
    val chapters = message.audioChapters
    // indexOfLast returns -1 when the list is empty or no chapter starts at or before the
    // position. getOrNull then gives null and the title falls back to the message text. Example:
    // chapters starting at 0, 60,000 and 120,000 with a position of 90,000 give index 1.
    val currentChapterIndex = chapters.indexOfLast { shownPositionMs >= it.startMs }
    val currentChapter = chapters.getOrNull(currentChapterIndex)
    // Title = guide (context title) - chapter title, falling back to the message's first line.
    val chapterName = currentChapter?.title?.takeIf { it.isNotBlank() }
        ?: message.text.lineSequence().firstOrNull()?.trim().orEmpty()
    // Blank parts are dropped before joining, so an empty context title gives just the chapter
    // name with no leading separator. For example, "Old Town" and "Harbour" become "Old Town -
    // Harbour".
    val titleLine1 = listOf(contextTitle.trim(), chapterName.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" - ")
    // One flag controls both the icon before the title and whether the row ends with the chapters
    // button or a spacer.
    val moreThanOneChapter = chapters.size > 1
    val accentColor = BrandColors.gold
    val transportColor = BrandColors.cream
    // The slider is composed only when a duration exists, because its seek target is the scrub
    // fraction multiplied by durationMs.
    val hasSliderRange = durationMs > 0L
    val sliderColors = SliderDefaults.colors(
        activeTrackColor = accentColor,
        inactiveTrackColor = transportColor.copy(alpha = 0.20f),
    )
    // The stop control is dimmed to the same low alpha as the other disabled controls when this
    // message is inactive, matching its disabled click.
    val stopTint = if (isActive) transportColor.copy(alpha = 0.68f) else transportColor.copy(alpha = 0.32f)

    Box(
        modifier = modifier
            .fillMaxWidth()
            // Tapping the bar reveals the playing message.
            .clickable(
                onClickLabel = stringResource(R.string.chat_cd_reveal_playing_message),
                onClick = onRevealMessage,
            )
            .testTag("guide_media_bar"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Full-bar tour-texture backdrop with a translucent navy tint above it.
        Image(
            painter = painterResource(R.drawable.btn_create_tour_texture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // This tint layer sits between the texture image and the content Column, so it tints only
        // the backdrop and not the text or icons.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(BrandColors.navy.copy(alpha = 0.28f)),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Hairline gold rules bracket the bar's top and bottom edges.
                .drawBehind {
                    // The stroke is converted to pixels inside the draw scope, so each rule is 1
                    // dp thick at any screen density.
                    val stroke = 1.dp.toPx()
                    val lineColor = BrandColors.gold.copy(alpha = 0.35f)
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = stroke,
                    )
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = stroke,
                    )
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Draggable scrubber hugging the top edge. Dragging updates local UI state;
            // releasing commits the seek.
            if (hasSliderRange) {
                // Zeroing the minimum interactive size stops Material from padding the slider to
                // its touch-target size, so it keeps the 12 dp height set below.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    // The first drag callback sets isScrubbing, which switches progress to
                    // scrubProgress. On release, the seek is computed from scrubProgress in
                    // milliseconds before the flag is cleared, so the value sent is the last
                    // dragged one.
                    Slider(
                        value = progress,
                        onValueChange = {
                            isScrubbing = true
                            scrubProgress = it
                        },
                        onValueChangeFinished = {
                            onSeek((scrubProgress * durationMs).toLong())
                            isScrubbing = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(12.dp),
                        colors = sliderColors,
                        thumb = {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .background(BrandColors.gold, CircleShape),
                            )
                        },
                        // Slim track without stop indicator, ticks or thumb gap
                        track = { sliderState ->
                            SliderDefaults.Track(
                                sliderState = sliderState,
                                modifier = Modifier.height(3.dp),
                                enabled = true,
                                colors = sliderColors,
                                drawStopIndicator = {},
                                drawTick = { _, _ -> },
                                thumbTrackGapSize = 0.dp,
                            )
                        },
                    )
                }
            }

            // Title row: a left spacer, the centered title and the stop control on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Left spacer matches the stop control's width so the title stays centered
                Spacer(Modifier.width(64.dp))

                // Center: chapter icon + title; tapping reveals the playing message
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(30.dp)
                        .clickable(
                            onClickLabel = stringResource(R.string.chat_cd_reveal_playing_message),
                            onClick = onRevealMessage,
                        )
                        .testTag("guide_media_bar_title"),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon appears only with two or more chapters and is decorative, with a
                    // null content description.
                    if (moreThanOneChapter) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = transportColor,
                        )
                        Spacer(Modifier.width(5.dp))
                    }
                    // The title is kept to one ellipsized line, so long guide and chapter names
                    // never change the row's 30 dp height.
                    Text(
                        text = titleLine1,
                        style = MaterialTheme.typography.labelMedium,
                        color = transportColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Right: stop control, enabled only while this message is active
                Row(
                    modifier = Modifier
                        .width(64.dp)
                        .height(30.dp)
                        .clickable(enabled = isActive, onClick = onStop),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The visible label is the only accessible text for this control, because the
                    // close icon beside it has a null content description.
                    Text(
                        text = stringResource(R.string.chat_cd_stop),
                        color = stopTint,
                    )
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = stopTint,
                    )
                }
            }

            // Transport row: the two weighted spacers split the free space, which centers the
            // time, skip and play/pause cluster between the 48 dp speed button and the 40 dp end
            // slot.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Playback speed button
                TextButton(
                    onClick = onSpeedClick,
                    enabled = speedEnabled,
                    modifier = Modifier.width(48.dp),
                ) {
                    // The label takes the accent colour when speed changes are allowed and the
                    // dimmed colour otherwise, matching the button's enabled state.
                    Text(
                        text = formatGuideMediaSpeed(playbackSpeed),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (speedEnabled) accentColor else transportColor.copy(alpha = 0.32f),
                    )
                }

                Spacer(Modifier.weight(1f))

                // Current position
                Text(
                    text = formatGuideMediaDuration(shownPositionMs),
                    color = transportColor.copy(alpha = 0.68f),
                    style = MaterialTheme.typography.labelSmall,
                )
                // Skip back needs only this message to be active. Skip forward below also requires
                // a known duration.
                IconButton(
                    onClick = { onSkip(-SEEK_STEP_MS) },
                    enabled = isActive,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Replay10,
                        contentDescription = stringResource(R.string.chat_cd_replay_10),
                        modifier = Modifier.size(26.dp),
                        tint = if (isActive) accentColor else transportColor.copy(alpha = 0.32f),
                    )
                }
                // Centered play/pause
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.9f))
                        .padding(1.dp)
                        .background(transportColor, CircleShape)
                        .padding(3.dp)
                        .background(
                            Brush.linearGradient(
                                listOf(accentColor.copy(red = 0.89f, green = 0.75f), accentColor, BrandColors.goldDeep),
                            ),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Play/pause is never disabled, so it also responds for an inactive message.
                    // The icon shows Play unless this message is both active and playing.
                    IconButton(onClick = onToggle) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = stringResource(
                                if (isPlaying) R.string.chat_cd_pause else R.string.chat_cd_play,
                            ),
                            modifier = Modifier.size(27.dp),
                            tint = BrandColors.navyDeep,
                        )
                    }
                }
                // Right of center: skip forward
                IconButton(
                    onClick = { onSkip(SEEK_STEP_MS) },
                    enabled = isActive && hasDuration,
                ) {
                    // The tint uses the same condition as the button's enabled flag, so the icon
                    // dims exactly when forward skipping is unavailable.
                    Icon(
                        imageVector = Icons.Filled.Forward10,
                        contentDescription = stringResource(R.string.chat_cd_forward_10),
                        modifier = Modifier.size(26.dp),
                        tint = if (isActive && hasDuration) accentColor else transportColor.copy(alpha = 0.32f),
                    )
                }
                // Total duration
                Text(
                    text = formatGuideMediaDuration(durationMs),
                    color = transportColor.copy(alpha = 0.68f),
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.weight(1f))
                // The row ends with a 40.dp chapters button, or a spacer of the same width
                // when the clip has at most one chapter.
                if (moreThanOneChapter) {
                    // Chapters button: reveals the playing message
                    IconButton(
                        onClick = onRevealMessage,
                        modifier = Modifier
                            .size(40.dp)
                            .testTag("guide_media_bar_chapters"),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
                            contentDescription = null,
                            tint = BrandColors.gold,
                        )
                    }
                } else {
                    Spacer(Modifier.width(40.dp))
                }
            }
        }
    }
}

/**
 * Integer division drops leftover milliseconds and negative input is clamped to zero. Minutes
 * never roll over into hours: 3,725,400 ms becomes 3725 s and "62:05", and 59,999 ms becomes
 * "0:59".
 */
private fun formatGuideMediaDuration(ms: Long): String {
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    return "%d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * Passes the speed to formatPlaybackSpeed unchanged, so the speed button shows exactly what that
 * helper returns.
 */
private fun formatGuideMediaSpeed(speed: Float): String {
    return formatPlaybackSpeed(speed)
}
