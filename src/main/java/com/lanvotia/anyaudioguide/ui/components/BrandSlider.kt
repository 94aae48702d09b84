/*
 * Wraps the Material 3 slider in brand colours with custom thumb and track slots. BrandSlider
 * passes the caller's value, range, steps and callbacks straight through and fixes the slider at
 * full width and 44dp high. It draws a thin ivory bar as the thumb. The track slot stacks the
 * default track, with its stop dot and ticks turned off, under a faint navy centre mark.
 * brandSliderColors supplies one colour set to both the Slider and the inner track.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Branded slider. Draws a flat track without stop indicator or tick marks,
 * with a small navy mark at its centre.
 */
@Composable
fun BrandSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // Remembered so the same instance is kept across recompositions and shared with the Slider.
    val interactionSource = remember { MutableInteractionSource() }
    // Passed to the Slider and to SliderDefaults.Track too, because Track otherwise falls back to
    // its own default colours.
    val colors = brandSliderColors()
    Slider(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        modifier = modifier.fillMaxWidth().height(44.dp),
        interactionSource = interactionSource,
        colors = colors,
        thumb = {
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(18.dp)
                    .background(BrandColors.ivory, RoundedCornerShape(1.dp)),
            )
        },
        track = { sliderState ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A zero gap lets the active and inactive segments meet under the thumb. The
                // remembered no-op lambdas draw no end dot and no step ticks, even when steps > 0.
                SliderDefaults.Track(
                    sliderState = sliderState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    enabled = enabled,
                    colors = colors,
                    drawStopIndicator = remember { {} },
                    drawTick = remember { { _, _ -> } },
                    thumbTrackGapSize = 0.dp,
                )
                // Drawn after the track in a centre-aligned Box, so it marks the track's middle
                // whatever valueRange is: 0.5 for 0f..1f, 50 for 0f..100f.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(12.dp)
                        .background(BrandColors.navy.copy(alpha = 0.22f), RoundedCornerShape(1.dp)),
                )
            }
        },
    )
}

/**
 * Slider colour preset used by [BrandSlider].
 */
@Composable
fun brandSliderColors() = SliderDefaults.colors(
    thumbColor = BrandColors.ivory,
    activeTrackColor = BrandColors.gold,
    inactiveTrackColor = BrandColors.navy.copy(alpha = 0.13f),
    disabledThumbColor = BrandColors.ivory.copy(alpha = 0.72f),
    disabledActiveTrackColor = BrandColors.gold.copy(alpha = 0.4f),
    disabledInactiveTrackColor = BrandColors.navy.copy(alpha = 0.08f),
)
