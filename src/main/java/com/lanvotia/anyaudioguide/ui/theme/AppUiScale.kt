/*
 * Supplies a UI scale to Compose: rememberAutoUiScale picks a scale from the current
 * configuration, and ProvideAppUiScale applies a scale to the content's text through LocalDensity.
 */
package com.lanvotia.anyaudioguide.ui.theme

import android.util.DisplayMetrics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import kotlin.ranges.coerceIn

/** Scales the font scale of [LocalDensity] by the normalized [scale] for [content]. */
@Composable
fun ProvideAppUiScale(scale: Float, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val normalized = AppSettingsRepository.normalizeUiScale(scale)
    // Only fontScale is changed, so sp text resizes while dp sizes stay as they were; the product
    // is clamped to 0.5–2.5, so base 2.0 times 1.5 gives 3.0, which becomes 2.5.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = base.density,
            fontScale = (base.fontScale * normalized).coerceIn(0.5f, 2.5f),
        ),
        content = content,
    )
}

@Composable
fun rememberAutoUiScale(): Float {
    val configuration = LocalConfiguration.current
    return AutoUiScale.forScreen(
        widthDp = configuration.smallestScreenWidthDp,
        densityDpi = configuration.densityDpi,
        stableDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE,
        systemFontScale = configuration.fontScale,
    )
}
