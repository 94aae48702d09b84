/*
 * Holds two stateless composable lambdas for the chat composer. One is empty and draws nothing;
 * the other draws a navy add-photo icon.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

object ComposableSingletonsChatComposer {
    // Empty slot content
    internal val `lambda$_1490598587`: @Composable () -> Unit = {
    }

    /**
     * The content description is resolved with stringResource during composition, so screen
     * readers get the text for the current locale.
     */
    internal val `lambda$_1591415666`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddAPhoto,
            contentDescription = stringResource(R.string.guide_cd_add_photo),
            tint = BrandColors.navy,
        )
    }
}
