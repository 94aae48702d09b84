package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * Stateless row: the caller owns the checked state and opens URLs. Only the checkbox honours
 * enabled, so the links stay clickable while it is disabled.
 */
@Composable
private fun TermsCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    termsUrl: String,
    privacyUrl: String,
    onOpenUrl: (String) -> Unit,
    enabled: Boolean,
    error: String? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = authCheckboxColors()
            )
            
            // Keyed on the URL and callback so a changed URL rebuilds the listener instead of
            // opening the old one.
            val termsListener = remember(termsUrl, onOpenUrl) {
                LinkInteractionListener {
                    // A blank terms URL leaves the link inert.
                    if (termsUrl.isNotBlank()) onOpenUrl(termsUrl)
                }
            }
            val privacyListener = remember(privacyUrl, onOpenUrl) {
                LinkInteractionListener {
                    onOpenUrl(privacyUrl)
                }
            }

            val annotated = buildAnnotatedString {
                append(stringResource(R.string.auth_terms_prefix))
                // Spaces are added here, so the string resources should not carry their own edge
                // spaces or the sentence gets doubled gaps.
                append(" ")
                // The link wraps the styled span so the whole gold underlined text is the click
                // target.
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "terms",
                        linkInteractionListener = termsListener
                    )
                ) {
                    withStyle(
                        SpanStyle(
                            color = BrandColors.gold,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(stringResource(R.string.auth_terms_link))
                    }
                }
                append(" ")
                append(stringResource(R.string.auth_terms_and))
                append(" ")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "privacy",
                        linkInteractionListener = privacyListener
                    )
                ) {
                    withStyle(
                        SpanStyle(
                            color = BrandColors.gold,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(stringResource(R.string.auth_privacy_link))
                    }
                }
            }

            // weight(1f) gives the text the width left after the checkbox so it wraps.
            Text(
                text = annotated,
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 12.dp),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                fontFamily = jost,
                lineHeight = 18.sp,
                textAlign = TextAlign.Start
            )
        }
        
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, end = 4.dp, bottom = 4.dp),
                color = BrandColors.errorSoft,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Start
            )
        }
    }
}
