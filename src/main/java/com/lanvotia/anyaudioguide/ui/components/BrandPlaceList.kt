/*
 * Shows a list of places the user can pick, inside a brand card. BrandPlaceListCard gives the
 * full-width card and a plain column, and the caller puts BrandPlaceListRow items in it. Each row
 * has its own background, tap target and screen reader label. The caller keeps which row is
 * selected and handles taps, passing selected and onClick for each row.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/** A flat brand card holding a column of [BrandPlaceListRow]s. */
@Composable
fun BrandPlaceListCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    BrandCard(modifier = modifier.fillMaxWidth()) {
        // The column adds no spacing or padding, so rows sit edge to edge and each row's own
        // padding sets the gaps between them.
        Column { content() }
    }
}

/** One tappable place: name and subtitle on the left, distance on the right; gold tint when selected. */
@Composable
fun BrandPlaceListRow(
    name: String,
    subtitle: String,
    distance: String,
    selected: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Order matters here: background comes before clickable, so the tap ripple draws over the
    // tint. Padding comes last, so the whole padded area takes taps and shows the tint, not only
    // the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (selected) BrandColors.gold.copy(alpha = 0.18f) else BrandColors.cream)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the distance label, so a long
        // name ends in an ellipsis instead of pushing the distance off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = BrandColors.navy,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle, including one that is only whitespace, is skipped, so the row
            // shows just the name line.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = BrandColors.mutedText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Text(distance, color = BrandColors.goldInk, style = MaterialTheme.typography.labelMedium)
    }
}
