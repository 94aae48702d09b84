/*
 * Draws the Tours tab's full-width cream header. Two stacked texts on the left take the spare
 * width, and a settings icon button sits at the right end, all centred vertically. It holds no
 * state: a tap on the icon only calls onOpenSettings. The caller's modifier is applied first,
 * before the bar's own width, background and padding.
 */
package com.lanvotia.anyaudioguide.ui.trip.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond

/** The Tours tab's top bar: the brand name and tagline, with the settings button. */
@Composable
fun ToursStickyTopBar(
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background comes before statusBarsPadding, so the cream also fills the strip under the
    // status bar while the texts and icon start below it; swapping the two would leave that strip
    // uncoloured.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(BrandColors.cream)
            .statusBarsPadding()
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all the width the IconButton leaves, which keeps the button
        // at the right end however long the brand name or tagline is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.tours_brand_name),
                fontFamily = cormorantGaramond,
                fontWeight = FontWeight.SemiBold,
                fontSize = 26.sp,
                color = BrandColors.navy,
            )
            Text(
                text = stringResource(R.string.tours_tagline_subtitle),
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.mutedText,
            )
        }
        IconButton(onClick = onOpenSettings) {
            // The icon has no visible label, so this content description is what TalkBack and
            // semantics-based tests read for the button.
            Icon(
                Icons.Filled.Settings,
                contentDescription = stringResource(R.string.tours_settings_cd),
                tint = BrandColors.navy,
            )
        }
    }
}
