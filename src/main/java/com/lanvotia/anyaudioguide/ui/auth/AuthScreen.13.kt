package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * A faint track keeps the unfilled part of the gold bar visible on a dark background.
 */
private val AuthProgressTrack = Color.White.copy(alpha = 0.12f)

@Composable
private fun SocialCircle(
    iconRes: Int,
    label: String,
    iconSize: Dp = 22.dp,
    enabled: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Clip precedes background and clickable so the fill and the touch ripple stay inside the 52
    // dp circle instead of a square.
    Box(
        modifier =
            Modifier
                .size(52.dp)
                .alpha(if (enabled) 1f else 0.42f)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
                .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(iconSize),
        )
    }
}

@Composable
private fun AuthWordmark() {
    // These elements are emitted without their own container, so the caller's layout decides how
    // they stack.
    Spacer(Modifier.height(36.dp))
    Image(
        painter = painterResource(R.drawable.login_logo_column_dark),
        contentDescription = null,
        modifier = Modifier.size(width = 96.dp, height = 84.dp),
        contentScale = ContentScale.Fit,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = stringResource(R.string.app_name),
        color = Color.White,
        fontSize = 34.sp,
        fontFamily = cormorantGaramond,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(18.dp))
    Text(
        text = stringResource(R.string.brand_hero_line),
        modifier = Modifier.padding(horizontal = 12.dp),
        color = BrandColors.gold,
        fontSize = 14.sp,
        fontFamily = jost,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

@Composable
private fun AuthProgressBar(
    progressFraction: Float?,
    modifier: Modifier = Modifier,
) {
    // Without a known fraction, a fixed partial fill is shown.
    val fill = progressFraction?.coerceIn(0f, 1f) ?: 0.62f
    // Out-of-range fractions are clamped: 1.3 draws a full bar, -0.2 an empty one.
    LinearProgressIndicator(
        progress = { fill },
        modifier =
            modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
        color = BrandColors.gold,
        trackColor = AuthProgressTrack,
    )
}

/**
 * The only way out of this screen is signing out. The button reads as signing in again but invokes
 * onSignOut.
 */
@Composable
fun SignupReviewWaitScreen(onSignOut: () -> Unit) {
    DarkLoginScaffold {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = stringResource(R.string.auth_review_wait_title),
                color = Color.White,
                fontSize = 22.sp,
                fontFamily = jost,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = stringResource(R.string.auth_review_wait_body),
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 15.sp,
                fontFamily = jost,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(28.dp))
            AnyGuideGoldButton(
                text = stringResource(R.string.signed_out_sign_in_again),
                onClick = onSignOut,
            )
        }
    }
}
