package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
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

@Composable
private fun MarketingCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    // The 44dp minimum height keeps the row a comfortable tap target even when the label is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = authCheckboxColors(),
        )
        // Weight gives the label the width left after the checkbox, so long text wraps instead of
        // overflowing.
        Text(
            text = stringResource(R.string.auth_marketing_opt_in),
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            fontFamily = jost,
        )
    }
}

/**
 * Opt-in checkbox for product improvement, with a clickable "more info" link
 * that opens [moreInfoUrl] when it is not blank.
 */
@Composable
private fun ProductImprovementCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    moreInfoUrl: String,
    onOpenUrl: (String) -> Unit,
    enabled: Boolean,
) {
    // Top alignment keeps the checkbox beside the first line when the label wraps. The 12dp top
    // padding on the text moves it down to sit level with the checkbox.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = authCheckboxColors(),
        )
        // Keyed on both the URL and the callback so the listener is rebuilt when either changes;
        // otherwise a click would still use the old values.
        val onMoreInfoClick = remember(moreInfoUrl, onOpenUrl) {
            LinkInteractionListener {
                // A blank URL makes the link do nothing rather than open an empty address.
                if (moreInfoUrl.isNotBlank()) onOpenUrl(moreInfoUrl)
            }
        }
        val label = buildAnnotatedString {
            append(stringResource(R.string.auth_product_improvement_opt_in))
            // The space keeps the link text from running into the label.
            append(" ")
            // Only the "more info" text is clickable; tapping the rest of the label does nothing.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "more",
                    linkInteractionListener = onMoreInfoClick,
                ),
            ) {
                withStyle(
                    SpanStyle(
                        color = BrandColors.gold,
                        textDecoration = TextDecoration.Underline,
                    ),
                ) {
                    append(stringResource(R.string.auth_product_improvement_more_info))
                }
            }
        }
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(top = 12.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            fontFamily = jost,
            lineHeight = 18.sp,
        )
    }
}
