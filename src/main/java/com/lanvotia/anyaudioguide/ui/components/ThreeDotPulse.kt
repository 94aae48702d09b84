package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import kotlinx.coroutines.delay

/**
 * Three dots pulsing in a staggered wave.
 *
 * @param modifier Applied to the row container.
 * @param dotSize Diameter of each dot.
 * @param spacing Gap between adjacent dots.
 * @param color Tint of the dots; the animation modulates their alpha.
 */
@Composable
fun ThreeDotPulse(
    modifier: Modifier = Modifier,
    dotSize: Dp = 6.dp,
    spacing: Dp = 4.dp,
    color: Color = BrandColors.goldDeep,
) {
    // One shared transition drives all three dots, so their animations run on a common clock.
    val transition = rememberInfiniteTransition(label = "preparing_dots")
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Dot starts are staggered by index * 160 ms (0, 160 and 320 ms), which produces the wave.
        repeat(3) { index ->
            val alpha by transition.animateFloat(
                initialValue = 0.28f,
                targetValue = 0.9f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 600),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(index * 160),
                    ),
                label = "preparing_dot_$index",
            )
            // This replaces any alpha already in color, so the dots always pulse between 0.28 and
            // 0.9.
            val animatedColor = color.copy(alpha = alpha)
            Box(
                Modifier
                    .size(dotSize)
                    .background(animatedColor, CircleShape),
            )
        }
    }
}

/**
 * Cycles "." -> ".." -> "..." while [active] is true.
 *
 * When [active] is false the result is empty and the frame index resets.
 *
 * @param active Whether the cycler loop runs.
 * @param tickMs Delay between frame advances.
 */
@Composable
fun rememberCyclingEllipsis(
    active: Boolean,
    tickMs: Long = 400L,
): String {
    var frame by remember { mutableIntStateOf(2) }
    // Keyed on active and tickMs, so changing either cancels the running loop and restarts it.
    LaunchedEffect(active, tickMs) {
        if (!active) {
            frame = 2
            return@LaunchedEffect
        }
        // Restarting at 0 makes every activation begin at "." rather than where the last run
        // stopped.
        frame = 0
        while (true) {
            delay(tickMs)
            // Modulo 3 keeps frame in 0..2, so the text goes from "..." back to ".".
            frame = (frame + 1) % 3
        }
    }
    // Before the effect first runs, frame still holds 2, so an initially active caller briefly
    // sees "...".
    return if (active) ".".repeat(frame + 1) else ""
}
