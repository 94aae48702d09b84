/*
 * Provides one stateless composable lambda that draws a white close icon with a localized content
 * description.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.lanvotia.anyaudioguide.R

object `ComposableSingletons$FullScreenImageViewerKt` {
    /**
     * It takes no parameters and reads no state, so one shared instance can fill any slot that
     * needs this close icon.
     */
    internal val `lambda$443037355`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.chat_cd_close),
            tint = Color.White,
        )
    }
}
