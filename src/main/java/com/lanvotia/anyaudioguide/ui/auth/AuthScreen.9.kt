package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

// Analytics opt-in checkbox row with a tappable "more info" link.
@Composable
private fun AnalyticsOptInCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    moreInfoUrl: String,
    onOpenUrl: (String) -> Unit,
    enabled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = authCheckboxColors(),
            enabled = enabled
        )
        // Keyed on both the URL and the callback, so the listener is rebuilt when either changes
        // instead of keeping the first ones it captured.
        val moreInfoListener = remember(moreInfoUrl, onOpenUrl) {
            LinkInteractionListener {
                // A blank URL makes the tap do nothing, though the link text is still styled and
                // shown.
                if (moreInfoUrl.isNotBlank()) onOpenUrl(moreInfoUrl)
            }
        }
        val annotatedText = buildAnnotatedString {
            append(stringResource(R.string.auth_analytics_opt_in))
            append(" ")
            // Only this span reacts to taps. Tapping the label text does not toggle the checkbox,
            // and the link still works when `enabled` is false.
            withLink(LinkAnnotation.Clickable(tag = "more", linkInteractionListener = moreInfoListener)) {
                withStyle(
                    SpanStyle(
                        color = BrandColors.gold,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append(stringResource(R.string.auth_product_improvement_more_info))
                }
            }
        }
        // `weight(1f)` lets long text wrap in the width left beside the checkbox. The top padding
        // lowers it to sit level with the checkbox, since the row aligns to the top.
        Text(
            text = annotatedText,
            modifier = Modifier
                .weight(1f)
                .padding(top = 12.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            fontFamily = jost,
            lineHeight = 18.sp
        )
    }
}

/**
 * Unchecked boxes use gold at 60% alpha, so they look dimmer than checked ones.
 */
@Composable
private fun authCheckboxColors(): CheckboxColors = CheckboxDefaults.colors(
    checkedColor = BrandColors.gold,
    uncheckedColor = BrandColors.gold.copy(alpha = 0.6f),
    checkmarkColor = BrandColors.navy
)
