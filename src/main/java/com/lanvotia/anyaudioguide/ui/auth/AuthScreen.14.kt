package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * Emits its children straight into the caller's layout with no container of its own, so it must be
 * called inside a vertically stacked parent; the spacers assume that stacking.
 */
@Composable
private fun SignupReviewWaitScreenContent(
    onSignOut: () -> Unit,
) {
    Spacer(Modifier.height(48.dp))
    Text(
        text = stringResource(R.string.auth_signup_review_title),
        color = Color.White,
        fontSize = 28.sp,
        fontFamily = cormorantGaramond,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(
        text = stringResource(R.string.auth_signup_review_body),
        modifier = Modifier.padding(horizontal = 8.dp),
        color = BrandColors.gold,
        fontSize = 14.sp,
        fontFamily = jost,
        lineHeight = 20.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(28.dp))
    // The bar gets a fixed fraction rather than a live value, so it never advances while this
    // screen is shown.
    AuthProgressBar(progressFraction = 0.62f)
    Spacer(Modifier.height(24.dp))
    TextButton(onClick = onSignOut) {
        Text(
            stringResource(R.string.auth_signup_review_sign_out),
            color = Color.White,
            fontFamily = jost,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
        )
    }
}

/** Full-screen loading screen with the logo, a progress bar and optional message, detail and footnote. */
@Composable
fun AuthLoadingScreen(
    message: String? = null,
    detail: String? = null,
    footnote: String? = null,
    progressFraction: Float? = null,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginNavy),
        contentAlignment = Alignment.Center,
    ) {
        // The column only fills the width, so its height wraps the content and the Box centres the
        // whole stack vertically; Top arrangement just keeps the items packed together.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description marks the image as decorative, so accessibility services skip it
            // and read the app name below.
            Image(
                painter = painterResource(R.drawable.ic_column_mark),
                contentDescription = null,
                modifier = Modifier.size(88.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = Color.White,
                fontSize = 28.sp,
                fontFamily = cormorantGaramond,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            AuthProgressBar(progressFraction = progressFraction)
            // Null, empty and whitespace-only text are all skipped together with the spacer, so a
            // missing line leaves no gap. The isNullOrBlank contract smart-casts the value to a
            // non-null String inside the block.
            if (!message.isNullOrBlank()) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = message,
                    color = BrandColors.gold,
                    fontSize = 14.sp,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
            }
            // Detail is drawn at 0.72 alpha and the footnote at 0.55, so each line is dimmer than
            // the one above it.
            if (!detail.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = detail,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 12.sp,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
            }
            if (!footnote.isNullOrBlank()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = footnote,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
