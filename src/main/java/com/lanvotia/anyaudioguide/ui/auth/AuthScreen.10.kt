package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R

// Dark login scaffold: a navy background with two parallax-shifted images,
// and a scrollable column for the login content that is laid out above the
// on-screen keyboard.
@Composable
private fun DarkLoginScaffold(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Max displacement is used in full for the bottom image; the top image
    // moves less (parallax) so the levels read as depth.
    val tilt by rememberLoginTiltOffset()
    val density = LocalDensity.current
    // Converted once per composition; graphicsLayer translations are in pixels, not dp.
    val maxPx = with(density) { LoginParallaxMax.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LoginNavy),
    ) {
        // TOP: artwork filling the width and anchored to the top.
        Image(
            painter = painterResource(R.drawable.login_bg_top),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .graphicsLayer {
                    // Reading tilt inside the graphicsLayer block means tilt changes only redo
                    // this layer instead of recomposing the scaffold.
                    val (dx, dy) = tilt
                    // The top layer moves at about half the bottom's rate. For example, with maxPx
                    // = 40 and dx = 1 it shifts 22 px, against 40 px for the bottom layer.
                    translationX = dx * maxPx * 0.55f
                    translationY = dy * maxPx * 0.45f
                    // Faint zoom so the parallax doesn't reveal the navy
                    // background on the opposite edge when the tilt swings.
                    scaleX = 1.08f
                    // Scaling is about the centre, so a 1080 px wide image gains about 43 px of
                    // overhang on each side to cover the shift.
                    scaleY = 1.08f
                },
            contentScale = ContentScale.FillWidth,
            alignment = Alignment.TopCenter,
        )

        // BOTTOM: artwork filling the width and anchored to the bottom.
        // It moves the most of the two layers so there's definite depth
        // between the layer behind and the one in front.
        Image(
            painter = painterResource(R.drawable.login_bg_bottom),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .graphicsLayer {
                    val (dx, dy) = tilt
                    translationX = dx * maxPx
                    translationY = dy * maxPx * 0.85f
                    // The zoom is larger than the top layer's 1.08 because this layer moves
                    // further. At 1080 px wide that gives 54 px of overhang per side.
                    scaleX = 1.10f
                    scaleY = 1.10f
                },
            contentScale = ContentScale.FillWidth,
            alignment = Alignment.BottomCenter,
        )

        // All layout goes through BoxWithConstraints so the form column can
        // read the parent's `maxHeight` for `heightIn(min = maxHeight)`. That
        // constraint lets the column expand to fill the available space, so
        // its vertical arrangement takes effect.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                // `imePadding` trims the layout bottom when the on-screen
                // keyboard animates in, which forces the column below to
                // re-measure and (with `heightIn(min = maxHeight)`) fit
                // the new smaller available height.
                .imePadding(),
        ) {
            // When the keyboard is open, anchor content to the BOTTOM so the
            // form lands just above the IME and the upper content scrolls
            // out of view via the verticalScroll viewport. With the keyboard
            // closed the content stays vertically centered.
            val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
            // This flips as soon as the keyboard inset is non-zero, on the first frame of its
            // animation.
            val imeOpen = imeBottom > 0

            // heightIn comes before verticalScroll, so the column is at least the viewport's
            // height and taller content still scrolls. The padding sits inside the scroll and
            // moves with the content.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = if (imeOpen) Arrangement.Bottom else Arrangement.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp)
                    .padding(vertical = 16.dp),
            ) {
                content()
            }
        }
    }
}
