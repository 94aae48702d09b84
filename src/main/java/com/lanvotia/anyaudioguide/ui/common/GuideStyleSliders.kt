/*
 * Renders the settings sliders for guide style, guide and cue volume, approach lead times and
 * playback speed. Every slider holds a local draft keyed on the value the caller passes in.
 * Dragging updates only that draft and the label beside it. The caller hears the result once, from
 * onValueChangeFinished. Because the draft is keyed, a new value from the caller throws away any
 * unfinished draft. The guide style sliders turn each 0..1 value into a band index and show the
 * matching localized label, and GuideStyleSheet hosts them in a sheet with Reset and Done.
 */
package com.lanvotia.anyaudioguide.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.GuideStyleBandLabels
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import com.lanvotia.anyaudioguide.ui.components.BrandSlider
import com.lanvotia.anyaudioguide.ui.components.SliderLabelValueRow
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost
import kotlin.math.roundToInt

/**
 * Builds the four band-label lists from string-array resources. The lists are rebuilt whenever any
 * of the four arrays used as remember keys differs from the ones seen in the previous composition.
 */
@Composable
fun rememberGuideStyleBandLabels(): GuideStyleBandLabels {
    val lengths = stringArrayResource(R.array.settings_style_length_bands)
    val fun_ = stringArrayResource(R.array.settings_style_fun_bands)
    val history = stringArrayResource(R.array.settings_style_history_bands)
    val affirmation = stringArrayResource(R.array.settings_style_affirmation_bands)
    return remember(lengths, fun_, history, affirmation) {
        GuideStyleBandLabels(
            length = lengths.toList(),
            funFactor = fun_.toList(),
            historyDepth = history.toList(),
            affirmation = affirmation.toList(),
        )
    }
}

/** Four guide style sliders (length, fun, history depth, affirmation). */
@Composable
fun GuideStyleSliders(
    style: GuideStylePrefs,
    onStyleChange: (GuideStylePrefs) -> Unit,
    modifier: Modifier = Modifier,
    showDescription: Boolean = true,
) {
    // One label set is read here and shared by all four style sliders below.
    val bandLabels = rememberGuideStyleBandLabels()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The sheet variant passes false because the sheet shows its own body text.
        if (showDescription) {
            Text(
                stringResource(R.string.settings_style_description),
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.onCreamMuted,
            )
        }
        // Each onChange copies the style captured in this composition and replaces one field. The
        // caller must pass the updated style back in, or a later change on another slider would be
        // built from the stale copy and undo this one.
        StyleSlider(
            label = stringResource(R.string.settings_style_length),
            value = style.length,
            bandLabels = bandLabels.length,
            bandOf = { GuideStylePrefs.lengthBand(it) },
            onChange = { onStyleChange(style.copy(length = it)) },
        )
        StyleSlider(
            label = stringResource(R.string.settings_style_fun),
            value = style.funFactor,
            bandLabels = bandLabels.funFactor,
            bandOf = { GuideStylePrefs.funBand(it) },
            onChange = { onStyleChange(style.copy(funFactor = it)) },
        )
        StyleSlider(
            label = stringResource(R.string.settings_style_history),
            value = style.historyDepth,
            bandLabels = bandLabels.historyDepth,
            bandOf = { GuideStylePrefs.historyBand(it) },
            onChange = { onStyleChange(style.copy(historyDepth = it)) },
        )
        StyleSlider(
            label = stringResource(R.string.settings_style_affirmation),
            value = style.affirmation,
            bandLabels = bandLabels.affirmation,
            bandOf = { GuideStylePrefs.affirmationBand(it) },
            onChange = { onStyleChange(style.copy(affirmation = it)) },
        )
    }
}

/**
 * Reset sends GuideStylePrefs.DEFAULT through the same onStyleChange the sliders use, so the
 * caller handles it like any other edit. The sliders have already reported each change, so Done
 * only needs to call onDismiss.
 */
@Composable
fun GuideStyleSheet(
    style: GuideStylePrefs,
    onStyleChange: (GuideStylePrefs) -> Unit,
    onDismiss: () -> Unit,
) {
    AaSheet(
        title = stringResource(R.string.guide_style_dialog_title),
        body = stringResource(R.string.guide_style_sheet_body),
        onDismiss = onDismiss,
        titleAction = {
            Text(
                stringResource(R.string.guide_reset),
                modifier = Modifier.clickable { onStyleChange(GuideStylePrefs.DEFAULT) },
                color = BrandColors.goldInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = jost,
                textDecoration = TextDecoration.Underline,
            )
        },
        content = {
            GuideStyleSliders(
                style = style,
                onStyleChange = onStyleChange,
                showDescription = false,
            )
        },
        actions = {
            AaDialogPrimary(
                label = stringResource(R.string.guide_done),
                onClick = onDismiss,
            )
        },
    )
}

/**
 * Passes both callbacks straight to the VolumeSliders below, which report only snapped 0..2
 * values.
 */
@Composable
fun GuideVolumeSliders(
    guideVolume: Float,
    onGuideVolumeChange: (Float) -> Unit,
    cueVolume: Float,
    onCueVolumeChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        VolumeSlider(
            label = stringResource(R.string.settings_volume_guide),
            volume = guideVolume,
            onChange = onGuideVolumeChange,
        )
        VolumeSlider(
            label = stringResource(R.string.settings_volume_cues),
            volume = cueVolume,
            onChange = onCueVolumeChange,
        )
    }
}

/**
 * Both thresholds share the range 5..60 minutes. The flags let a screen show just one of them, and
 * only the stop slider carries the explanatory subtitle.
 */
@Composable
fun ApproachThresholdSliders(
    stopLeadMinutes: Int,
    onStopLeadMinutesChange: (Int) -> Unit,
    poiLeadMinutes: Int,
    onPoiLeadMinutesChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    showStop: Boolean = true,
    showPoi: Boolean = true,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (showStop) {
            MinutesSlider(
                label = stringResource(R.string.settings_approach_stop),
                subtitle = stringResource(R.string.settings_approach_description),
                minutes = stopLeadMinutes,
                range = 5..60,
                onChange = onStopLeadMinutesChange,
            )
        }
        if (showPoi) {
            MinutesSlider(
                label = stringResource(R.string.settings_approach_poi),
                minutes = poiLeadMinutes,
                range = 5..60,
                onChange = onPoiLeadMinutesChange,
            )
        }
    }
}

@Composable
private fun MinutesSlider(
    label: String,
    subtitle: String? = null,
    minutes: Int,
    range: IntRange,
    onChange: (Int) -> Unit,
) {
    // A float draft lets the slider move smoothly. It is reset whenever the caller supplies a
    // different minutes value.
    var draft by remember(minutes) { mutableFloatStateOf(minutes.toFloat()) }
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SliderLabelValueRow(
            label = label,
            value = stringResource(R.string.settings_minutes_short, draft.roundToInt()),
        )
        subtitle?.let {
            Text(
                it,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Light,
                fontFamily = jost,
                color = BrandColors.onCreamMuted,
                lineHeight = 18.sp,
            )
        }
        // Slider steps count the stops strictly between the endpoints, so last - first - 1 gives
        // one stop per whole minute. For 5..60 that is 54 steps and 56 positions. coerceAtLeast(0)
        // keeps a single-value range valid.
        BrandSlider(
            value = draft,
            onValueChange = { draft = it },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = (range.last - range.first - 1).coerceAtLeast(0),
            onValueChangeFinished = { onChange(draft.roundToInt()) },
        )
        // These end labels come from the range itself, so changing the range also updates them.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                stringResource(R.string.settings_minutes_short, range.first),
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.navy,
            )
            Text(
                stringResource(R.string.settings_minutes_short, range.last),
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.navy,
            )
        }
    }
}

/** Playback speed 0.5×–2× in 0.05 steps; non-linear so 1× is at the visual centre. */
@Composable
fun PlaybackSpeedSlider(
    speed: Float,
    onChange: (Float) -> Unit,
    enabled: Boolean = true,
) {
    // Before drawing, the incoming speed is clamped into the supported range. A value outside
    // 0.5..2 therefore shows at the nearest end, but it is not reported back until the user drags.
    val minSpeed = 0.5f
    val maxSpeed = 2.0f
    val neutralSpeed = 1.0f
    val clamped = speed.coerceIn(minSpeed, maxSpeed)
    // The draft holds a slider position from 0 to 1, not a speed. It is recomputed when the
    // clamped speed from the caller changes.
    var draftSliderPos by remember(clamped) {
        mutableFloatStateOf(speedToSliderPos(clamped, minSpeed, neutralSpeed, maxSpeed))
    }

    // The position is mapped to a speed and snapped to 0.05 by multiplying by 20, rounding, then
    // dividing by 20. For example, position 0.63 maps to 1.26, which becomes 25.2, rounds to 25,
    // and gives 1.25.
    val draftSpeed =
        ((sliderPosToSpeed(draftSliderPos, minSpeed, neutralSpeed, maxSpeed) * 20f).roundToInt() / 20f)
            .coerceIn(minSpeed, maxSpeed)
    val speedLabel = formatSpeed(draftSpeed)
    // When disabled, the speed is wrapped in a separate host-format string. The slider below is
    // disabled too.
    val labelText = if (enabled) {
        speedLabel
    } else {
        stringResource(R.string.settings_style_speed_host, speedLabel)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SliderLabelValueRow(
            label = stringResource(R.string.settings_style_speed),
            value = labelText,
        )
        BrandSlider(
            value = draftSliderPos,
            onValueChange = { draftSliderPos = it },
            valueRange = 0f..1f,
            enabled = enabled,
            onValueChangeFinished = {
                onChange(
                    ((sliderPosToSpeed(draftSliderPos, minSpeed, neutralSpeed, maxSpeed) * 20f).roundToInt() / 20f)
                        .coerceIn(minSpeed, maxSpeed),
                )
            },
        )
        // SpaceBetween places the three labels at positions 0, 0.5 and 1. These match the mapping
        // below, where 1× is the midpoint.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("0.5×", style = MaterialTheme.typography.labelSmall, color = BrandColors.navy)
            Text("1×", style = MaterialTheme.typography.labelSmall, color = BrandColors.navy)
            Text("2×", style = MaterialTheme.typography.labelSmall, color = BrandColors.navy)
        }
    }
}

/**
 * This is a piecewise-linear mapping. min..neutral fills positions 0..0.5 and neutral..max fills
 * 0.5..1, so each half has its own scale. For example, 0.75× maps to (0.25 / 0.5) * 0.5 = 0.25,
 * and 1.5× maps to (0.5 / 1.0) * 0.5 + 0.5 = 0.75.
 */
private fun speedToSliderPos(
    speed: Float,
    min: Float,
    neutral: Float,
    max: Float,
): Float {
    val pos = if (speed <= neutral) {
        val range = (neutral - min).coerceAtLeast(0.001f)
        ((speed - min) / range) * 0.5f
    } else {
        val range = (max - neutral).coerceAtLeast(0.001f)
        ((speed - neutral) / range) * 0.5f + 0.5f
    }
    return pos.coerceIn(0f, 1f)
}

/**
 * This is the inverse of speedToSliderPos. Both halves give neutral at p = 0.5, so the mapping has
 * no jump at the centre. For example, p = 0.25 gives 0.5 + 0.5 * 0.5 = 0.75.
 */
private fun sliderPosToSpeed(
    pos: Float,
    min: Float,
    neutral: Float,
    max: Float,
): Float {
    val p = pos.coerceIn(0f, 1f)
    return if (p <= 0.5f) {
        min + (p / 0.5f) * (neutral - min)
    } else {
        neutral + ((p - 0.5f) / 0.5f) * (max - neutral)
    }
}

@Composable
private fun VolumeSlider(
    label: String,
    volume: Float,
    onChange: (Float) -> Unit,
) {
    // The range 0..2 shows as 0% to 200%. The slider has no steps, so snapping to 0.05 (5%)
    // happens only in the label and in the reported value.
    val clamped = volume.coerceIn(0f, 2f)
    var draft by remember(clamped) { mutableFloatStateOf(clamped) }
    // Example: a draft of 1.237 becomes 24.74, rounds to 25, gives 1.25, and the label shows 125%.
    val snapped = ((draft * 20f).roundToInt() / 20f).coerceIn(0f, 2f)
    val percent = (snapped * 100f).roundToInt()
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SliderLabelValueRow(
            label = label,
            value = stringResource(R.string.settings_volume_percent, percent),
        )
        BrandSlider(
            value = draft,
            onValueChange = { draft = it },
            valueRange = 0f..2f,
            onValueChangeFinished = { onChange(((draft * 20f).roundToInt() / 20f).coerceIn(0f, 2f)) },
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                stringResource(R.string.settings_volume_off),
                fontSize = 11.sp,
                fontWeight = FontWeight.Light,
                fontFamily = jost,
                color = BrandColors.onCreamMuted,
            )
            Text(
                stringResource(R.string.settings_volume_max),
                fontSize = 11.sp,
                fontWeight = FontWeight.Light,
                fontFamily = jost,
                color = BrandColors.onCreamMuted,
            )
        }
    }
}

/**
 * Style values stay unsnapped in 0..1. bandOf turns the draft into an index into bandLabels. That
 * is recomputed on every drag frame so the label follows the thumb.
 */
@Composable
private fun StyleSlider(
    label: String,
    value: Float,
    bandLabels: List<String>,
    bandOf: (Float) -> Int,
    onChange: (Float) -> Unit,
) {
    var draft by remember(value) { mutableFloatStateOf(value) }
    val band = bandOf(draft)
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SliderLabelValueRow(
            label = label,
            value = bandLabels.getOrElse(band) { bandLabels.lastOrNull().orEmpty() },
        )
        BrandSlider(
            value = draft,
            onValueChange = { draft = it },
            valueRange = 0f..1f,
            onValueChangeFinished = { onChange(draft) },
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The end captions are the first and last band labels, so the two ends always read the
            // same words the label shows there.
            Text(
                bandLabels.firstOrNull().orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.navy,
            )
            Text(
                bandLabels.lastOrNull().orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.navy,
            )
        }
    }
}

/**
 * Every speed label in this file goes through this one formatter.
 */
private fun formatSpeed(speed: Float): String = formatPlaybackSpeed(speed)
