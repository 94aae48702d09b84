package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost

private val LoginButtonShape = RoundedCornerShape(14.dp)

/**
 * This panel has no container of its own and adds its children straight into the caller's layout.
 * The caller must stack them vertically, since the fixed Spacer heights assume that.
 */
@Composable
private fun VerifyPendingPanel(
    email: String,
    reviewPending: Boolean,
    mailHint: String?,
    error: String?,
    busy: Boolean,
    onResend: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    Spacer(Modifier.height(48.dp))
    Text(
        text = stringResource(R.string.auth_verify_title),
        color = Color.White,
        fontSize = 28.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = cormorantGaramond,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        text = stringResource(R.string.auth_verify_body, email),
        color = BrandColors.gold,
        fontSize = 14.sp,
        fontFamily = jost,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
        modifier = Modifier.padding(horizontal = 8.dp),
    )
    // Each optional line brings its own 12dp spacer, so a hidden line leaves no gap.
    if (reviewPending) {
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.auth_verify_then_review),
            color = BrandColors.gold,
            fontSize = 14.sp,
            fontFamily = jost,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
    // isNullOrBlank skips both null and whitespace-only hints, and it lets mailHint be used as a
    // non-null String below.
    if (!mailHint.isNullOrBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(
            text = mailHint,
            color = BrandColors.errorSoft,
            fontSize = 14.sp,
            fontFamily = jost,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
    // The error is not repeated when it is the same text as the mail hint.
    if (error != null && error != mailHint) {
        Spacer(Modifier.height(12.dp))
        // The error uses the theme's bodySmall style, not the 14sp jost used by the hint.
        Text(
            text = error,
            color = BrandColors.errorSoft,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
    Spacer(Modifier.height(24.dp))
    Button(
        onClick = onResend,
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = LoginButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandColors.gold,
            contentColor = Color.White,
        ),
    ) {
        // While busy, a 22dp spinner replaces the label and the button is disabled, so a second
        // resend cannot start before the first one finishes.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                stringResource(R.string.auth_verify_resend),
                fontWeight = FontWeight.Medium,
                fontFamily = jost,
            )
        }
    }
    // This button is also disabled while busy, so the user cannot leave the screen during a
    // resend.
    TextButton(
        onClick = onBackToLogin,
        enabled = !busy,
    ) {
        Text(stringResource(R.string.auth_verify_back_to_login))
    }
}
