package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R

// Apple, Google, Facebook and Microsoft sign-in buttons; each is disabled while busy.
@Composable
private fun SocialLoginRow(
    busy: Boolean,
    googleEnabled: Boolean,
    appleEnabled: Boolean,
    facebookEnabled: Boolean,
    microsoftEnabled: Boolean,
    onGoogleClick: () -> Unit,
    onAppleClick: () -> Unit,
    onFacebookClick: () -> Unit,
    onMicrosoftClick: () -> Unit,
) {
    // This Column holds just the one Row and centres it horizontally, so the buttons sit in the
    // middle of the screen.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The buttons are always shown in this order, which differs from the parameter order. A
        // provider whose flag is false still appears, only disabled.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the Apple button sets its own icon size; the other three use SocialCircle's
            // default.
            SocialCircle(
                iconRes = R.drawable.ic_social_apple,
                label = stringResource(R.string.login_apple_cd),
                iconSize = 32.dp,
                enabled = appleEnabled && !busy,
                onClick = onAppleClick,
            )
            SocialCircle(
                iconRes = R.drawable.ic_social_google,
                label = stringResource(R.string.login_google_cd),
                enabled = googleEnabled && !busy,
                onClick = onGoogleClick,
            )
            SocialCircle(
                iconRes = R.drawable.ic_social_facebook,
                label = stringResource(R.string.login_facebook_cd),
                enabled = facebookEnabled && !busy,
                onClick = onFacebookClick,
            )
            SocialCircle(
                iconRes = R.drawable.ic_social_microsoft,
                label = stringResource(R.string.login_microsoft_cd),
                enabled = microsoftEnabled && !busy,
                onClick = onMicrosoftClick,
            )
        }
    }
}
