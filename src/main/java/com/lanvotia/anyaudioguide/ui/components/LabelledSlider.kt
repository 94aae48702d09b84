/*
 * Draws a slider with an optional value caption above it and a row of range captions below it,
 * using BrandSlider and the brand colours and font. LabelledSlider chooses what goes above the
 * slider: nothing, a lone gold caption, or a SliderLabelValueRow. It then passes the value, range,
 * steps and both callbacks unchanged to BrandSlider. The captions below sit in a Box, aligned to
 * its start, centre and end. Nothing here holds state, so the position shown comes only from the
 * caller's value.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * A labelled slider. A value label top-left in the brand gold ([valueLabel]),
 * the [BrandSlider] in the middle, and a row of small labels — [startLabel],
 * optional [middleLabel], [endLabel].
 *
 * [showValueLabel] lets a caller omit the top value label. An
 * optional [label] renders a value label row ([label] left, [valueLabel]
 * right) instead of the lone [valueLabel].
 */
@Composable
fun LabelledSlider(
    value: Float,
    valueLabel: String,
    startLabel: String,
    endLabel: String,
    onChange: (Float) -> Unit,
    onChangeFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    showValueLabel: Boolean = true,
    middleLabel: String? = null,
    label: String? = null
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // When showValueLabel is false, both label and valueLabel are dropped, so passing a label
        // has no visible effect.
        if (showValueLabel) {
            // A non-null label switches to the two-sided row, which moves valueLabel from the left
            // edge to the right edge.
            if (label != null) {
                SliderLabelValueRow(
                    label = label,
                    value = valueLabel,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
            } else {
                Text(
                    text = valueLabel,
                    color = BrandColors.goldInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = jost,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
            }
        }
        // The callbacks go straight through, so onChangeFinished may stay null when the caller
        // only needs live updates.
        BrandSlider(
            value = value,
            onValueChange = onChange,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onChangeFinished
        )
        // A Box is used instead of a Row, so each caption is placed only by its own alignment. The
        // middle caption is therefore centred on the full width, whatever the widths of the side
        // captions.
        Box(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = startLabel,
                color = BrandColors.onCreamMuted,
                style = MaterialTheme.typography.bodySmall
                    .copy(fontSize = 13.sp, fontWeight = FontWeight.Light),
                modifier = Modifier.align(Alignment.CenterStart)
            )
            // The centre caption is composed only when middleLabel is given, so two-point scales
            // show just the end captions.
            if (middleLabel != null) {
                Text(
                    text = middleLabel,
                    color = BrandColors.onCreamMuted,
                    style = MaterialTheme.typography.bodySmall
                        .copy(fontSize = 13.sp, fontWeight = FontWeight.Light),
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            Text(
                text = endLabel,
                color = BrandColors.onCreamMuted,
                style = MaterialTheme.typography.bodySmall
                    .copy(fontSize = 13.sp, fontWeight = FontWeight.Light),
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
    }
}

/**
 * A label/value pair on one row: [label] at the left (navy), [value] at
 * the right (brand gold). Used with a slider's `label` override.
 */
@Composable
fun SliderLabelValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Alignment.Bottom lines up the 15 sp navy label and the 13 sp gold value along their bottom
    // edges instead of their tops.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            text = label,
            color = BrandColors.navy,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = jost
        )
        // The weighted Spacer takes all leftover width, which pushes the value to the right edge
        // even though the arrangement is Start.
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = BrandColors.goldInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = jost
        )
    }
}
