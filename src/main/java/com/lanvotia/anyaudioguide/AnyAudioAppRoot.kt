package com.lanvotia.anyaudioguide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvotia.anyaudioguide.ui.navigation.AppNavGraph
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.ui.update.AppUpdateHost

/** Navy, gold and cream over Material 3; the rest of the scheme keeps its light defaults. */
private val AppColors = lightColorScheme(
    primary = BrandColors.navy,
    onPrimary = BrandColors.cream,
    secondary = BrandColors.gold,
    onSecondary = BrandColors.navy,
    background = BrandColors.cream,
    onBackground = BrandColors.ink,
    surface = BrandColors.cream,
    onSurface = BrandColors.ink,
    error = BrandColors.errorSoft,
)

/** Display and headline styles in the brand serif, everything else in the brand sans. */
private val AppTypography = Typography().run {
    Typography(
        displayLarge = displayLarge.copy(fontFamily = cormorantGaramond),
        displayMedium = displayMedium.copy(fontFamily = cormorantGaramond),
        displaySmall = displaySmall.copy(fontFamily = cormorantGaramond),
        headlineLarge = headlineLarge.copy(fontFamily = cormorantGaramond),
        headlineMedium = headlineMedium.copy(fontFamily = cormorantGaramond),
        headlineSmall = headlineSmall.copy(fontFamily = cormorantGaramond),
        titleLarge = titleLarge.copy(fontFamily = jost),
        titleMedium = titleMedium.copy(fontFamily = jost),
        titleSmall = titleSmall.copy(fontFamily = jost),
        bodyLarge = bodyLarge.copy(fontFamily = jost),
        bodyMedium = bodyMedium.copy(fontFamily = jost),
        bodySmall = bodySmall.copy(fontFamily = jost),
        labelLarge = labelLarge.copy(fontFamily = jost),
        labelMedium = labelMedium.copy(fontFamily = jost),
        labelSmall = labelSmall.copy(fontFamily = jost),
    )
}

/**
 * The app's root: the brand theme around the navigation graph (gate, bottom bar, every route),
 * with the update prompts drawn above it. MainActivity provides the UI scale around this.
 */
@Composable
fun AnyAudioAppRoot() {
    MaterialTheme(colorScheme = AppColors, typography = AppTypography) {
        Box(modifier = Modifier.fillMaxSize()) {
            AppNavGraph()
            AppUpdateHost()
        }
    }
}
