/*
 * Shows a blocking progress overlay while a trip opens. A see-through navy scrim fills the screen,
 * with a card in the centre holding a spinner or a progress bar and optional detail text. All of
 * it is read from the TripOpenProgress passed in on each recomposition. The only state the overlay
 * keeps is the scrim's interaction source. The overlay goes away as soon as the caller passes null
 * or a progress whose active flag is false.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.TripOpenProgress

/**
 * Covers the screen while a trip is being opened: the progress detail, with a bar once a
 * fraction is known. Shows nothing when [progress] is null or inactive.
 */
@Composable
fun TripOpenOverlay(
    progress: TripOpenProgress?,
    modifier: Modifier = Modifier,
) {
    // Because this returns before remember, the interaction source leaves composition whenever the
    // overlay hides and is created again the next time it shows.
    if (progress == null || !progress.active) return
    // A separate interaction source with no indication lets the scrim take taps without drawing a
    // ripple over the whole screen.
    val scrim = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BrandColors.navy.copy(alpha = 0.55f))
            // Taps on the scrim don't reach the screen below while the trip opens.
            .clickable(interactionSource = scrim, indication = null) { },
        contentAlignment = Alignment.Center,
    ) {
        BrandCard(modifier = Modifier.padding(horizontal = 32.dp)) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Copying fraction into a local keeps its non-null smart cast valid inside the
                // lambda passed to LinearProgressIndicator.
                val fraction = progress.fraction
                // A null fraction means the amount is unknown, so a spinner runs. Any value fills
                // the bar in proportion, for example 0.4f fills 40 percent.
                if (fraction == null) {
                    CircularProgressIndicator(color = BrandColors.goldDeep)
                } else {
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(),
                        color = BrandColors.goldDeep,
                        trackColor = BrandColors.creamWarm,
                    )
                }
                // With no detail text, the card shows only the indicator.
                progress.detail?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = BrandColors.navy)
                }
            }
        }
    }
}
