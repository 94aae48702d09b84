/*
 * Draws a dimmed navy layer over the whole screen with a centered title and, below it, either a
 * spinner with a resuming label or a tap-to-resume hint. The caller owns the busy flag. Setting it
 * true both swaps that lower content and removes the click handler, so further taps can't fire
 * onUnpause again until busy is false.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * Full-screen overlay shown while the account is paused. Tapping it
 * calls [onUnpause] unless a resume is already in progress ([busy]).
 */
@Composable
fun AccountPausedOverlay(
    onUnpause: () -> Unit,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: the background and clickable come before padding, so the tinted area
    // and the tap target cover the full screen, including the 28dp margin.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BrandColors.navy.copy(alpha = 0.92f))
            .then(if (busy) Modifier else Modifier.clickable(onClick = onUnpause))
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The Box centers the Column as a whole, and Top arrangement stacks its children with only
        // their top padding as gaps.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.account_paused_title),
                color = BrandColors.cream,
                fontSize = 28.sp,
                fontFamily = cormorantGaramond,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // Only one of the two branches renders, so the hint and the spinner never appear
            // together.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(top = 18.dp).size(28.dp),
                    color = BrandColors.gold,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = stringResource(R.string.account_paused_resuming),
                    modifier = Modifier.padding(top = 12.dp),
                    color = BrandColors.gold,
                    fontSize = 14.sp,
                    fontFamily = jost,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Idle hint, shown only when the overlay is tappable.
                Text(
                    text = stringResource(R.string.account_paused_tap_resume),
                    modifier = Modifier.padding(top = 14.dp),
                    color = BrandColors.gold,
                    fontSize = 15.sp,
                    fontFamily = jost,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
