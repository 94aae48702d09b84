/*
 * Renders a one-row status strip for the guide's request queue, showing how many items wait and
 * whether the in-flight one is stuck, with Skip and Clear buttons. All state comes from the
 * caller's GuideQueueStripUi, and the buttons only invoke the supplied callbacks.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.pipeline.GuideQueueStripUi
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

@Composable
fun GuideQueueStrip(
    strip: GuideQueueStripUi,
    onSkip: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When hidden the composable emits nothing, so the strip takes no layout space.
    if (!strip.visible) return
    // For example, queuedCount 3 with inFlightStuck true joins the waiting text for 3 and the
    // stuck text with " · ". With nothing queued, the label falls to the stuck text whatever
    // inFlightStuck is.
    val label =
        when {
            strip.queuedCount > 0 && strip.inFlightStuck ->
                stringResource(R.string.chat_queue_waiting, strip.queuedCount) +
                    " · " +
                    stringResource(R.string.chat_queue_stuck)
            strip.queuedCount > 0 -> stringResource(R.string.chat_queue_waiting, strip.queuedCount)
            else -> stringResource(R.string.chat_queue_stuck)
        }
    Surface(
        modifier = modifier.fillMaxWidth().height(32.dp),
        shape = RoundedCornerShape(8.dp),
        color = BrandColors.ivory,
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.navy,
                maxLines = 1,
            )
            // Both buttons appear whenever the strip is visible, whichever label is chosen.
            QueueStripAction(
                stringResource(R.string.chat_queue_skip),
                onSkip,
            )
            QueueStripAction(
                stringResource(R.string.chat_queue_clear),
                onClear,
            )
        }
    }
}

@Composable
private fun QueueStripAction(
    label: String,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.height(28.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = BrandColors.navy,
            maxLines = 1,
        )
    }
}
