/*
 * Renders a full-width offline notice in the brand error colour while the device is offline, and
 * emits nothing while online. The notice text comes from GuideServiceUnavailable using the current
 * Android context.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Status banner for the on-site interview. Shows the offline notice while the
 * device is offline; renders nothing when online.
 */
@Composable
fun InterviewStatusBanner(
    state: InterviewPipelineState,
    isOnline: Boolean,
    handsFreeEnabled: Boolean,
    queueState: InterviewQueueState,
    recordingProgress: RecordingProgress?,
    hideIdleHints: Boolean = false,
    handsFreeSilenceSec: Int = 4,
    tapToSpeakSilenceSec: Int = 5,
    modifier: Modifier = Modifier,
) {
    // Returning early means no node is composed at all when online, so the layout gives the banner
    // no space.
    if (isOnline) return
    val context = LocalContext.current
    // With no keys, remember keeps this text across recompositions until the banner leaves
    // composition.
    val offlineText = remember { GuideServiceUnavailable.interviewOffline(context) }
    Text(
        text = offlineText,
        style = MaterialTheme.typography.bodyMedium,
        color = BrandColors.errorInk,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
    )
}
