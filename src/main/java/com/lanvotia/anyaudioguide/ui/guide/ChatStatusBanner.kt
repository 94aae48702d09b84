/*
 * Kotlin overload resolution on the state type picks the banner. A GuidePipelineState goes to the
 * guide banner, which has retry and cancel callbacks. An InterviewPipelineState goes to the
 * interview banner, which takes hands-free, queue and recording data. Both overloads pass every
 * argument through by name and keep no state of their own, so layout and behaviour come from the
 * delegate.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.domain.pipeline.GuidePipelineState
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.trip.InterviewStatusBanner

// "Chat" entry points that delegate to GuideStatusBanner / InterviewStatusBanner.

@Composable
fun ChatStatusBanner(
    state: GuidePipelineState,
    isOnline: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit = {},
    itineraryEmpty: Boolean = false,
    hasQueuedOfflineMessage: Boolean = false,
    hideIdleHints: Boolean = false,
    modifier: Modifier = Modifier,
) = GuideStatusBanner(
    state = state,
    isOnline = isOnline,
    onRetry = onRetry,
    onCancel = onCancel,
    itineraryEmpty = itineraryEmpty,
    hasQueuedOfflineMessage = hasQueuedOfflineMessage,
    hideIdleHints = hideIdleHints,
    modifier = modifier,
)

/**
 * Apart from hideIdleHints, this overload's parameters have no defaults, so callers must supply
 * the silence durations and queue state. hideIdleHints comes before arguments that have no
 * defaults, so a caller that leaves it out must name the arguments after it.
 */
@Composable
fun ChatStatusBanner(
    state: InterviewPipelineState,
    isOnline: Boolean,
    handsFreeEnabled: Boolean,
    queueState: InterviewQueueState,
    recordingProgress: RecordingProgress?,
    hideIdleHints: Boolean = false,
    handsFreeSilenceSec: Int,
    tapToSpeakSilenceSec: Int,
    modifier: Modifier = Modifier,
) = InterviewStatusBanner(
    state = state,
    isOnline = isOnline,
    handsFreeEnabled = handsFreeEnabled,
    queueState = queueState,
    recordingProgress = recordingProgress,
    hideIdleHints = hideIdleHints,
    handsFreeSilenceSec = handsFreeSilenceSec,
    tapToSpeakSilenceSec = tapToSpeakSilenceSec,
    modifier = modifier,
)
