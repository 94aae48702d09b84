/*
 * Shared Compose pieces for settings screens: text styles for a block's title, its explanatory
 * subline and a status message, a hairline divider, and a full-width outlined action button. Each
 * one sets the brand font, colours and sizes itself, so callers only supply text, callbacks and
 * layout. Where a modifier is accepted, the caller's modifier comes first and the function's own
 * padding or sizing is chained after it. None of them holds state or needs calls in a particular
 * order.
 */
package com.lanvotia.anyaudioguide.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/** Block title — Jost, normal weight, navy. */
@Composable
internal fun SettingsBlockTitle(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is used unchanged, with no added padding, so the title sits exactly
    // where the caller places it.
    Text(
        text,
        modifier = modifier,
        color = BrandColors.navy,
        fontFamily = jost,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
    )
}

/** Subline — muted light, wrapped below the title. */
@Composable
internal fun SettingsBlockSubline(text: String, modifier: Modifier = Modifier) {
    // Top padding is chained onto the caller's modifier, so 3dp always separates the subline from
    // what sits above it, and the 18sp line height keeps wrapped lines evenly spaced.
    Text(
        text,
        modifier = modifier.padding(top = 3.dp),
        color = BrandColors.onCreamMuted,
        fontFamily = jost,
        fontWeight = FontWeight.Light,
        fontSize = 12.5.sp,
        lineHeight = 18.sp,
    )
}

/** Status/feedback line (done / error / ongoing) — light, gold ink. */
@Composable
internal fun SettingsStatusLine(text: String, modifier: Modifier = Modifier) {
    // Same 12.5sp light style as the subline, but in gold ink with 4dp of top padding, so feedback
    // stands apart from the explanatory text.
    Text(
        text,
        modifier = modifier.padding(top = 4.dp),
        color = BrandColors.goldInk,
        fontFamily = jost,
        fontWeight = FontWeight.Light,
        fontSize = 12.5.sp,
    )
}

/** Separator between blocks — 1dp hairline, navy at 9 % alpha. */
@Composable
internal fun SettingsBlockDivider() {
    // Takes no modifier, so the 16dp horizontal inset is fixed and the line always stops short of
    // both edges.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = BrandColors.navy.copy(alpha = 0.09f),
    )
}

/**
 * Full-width outlined action button. [destructive] switches to the error ink and
 * the soft error border.
 */
@Composable
internal fun SettingsActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // One tint serves as both the enabled and the disabled content colour, so disabling never
    // changes the colour and only the alpha below marks it.
    val tint = if (destructive) BrandColors.errorInk else BrandColors.navy
    // The border is navy at 28% alpha, or the soft error colour when destructive; full width, a
    // 48dp minimum height and the fade are chained after the caller's modifier.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(
            1.dp,
            if (destructive) BrandColors.errorSoft else BrandColors.navy.copy(alpha = 0.28f),
        ),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = tint,
            disabledContentColor = tint,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            // Disabled keeps the normal tint; the whole button is faded instead.
            .alpha(if (enabled) 1f else 0.45f),
        content = content,
    )
}
