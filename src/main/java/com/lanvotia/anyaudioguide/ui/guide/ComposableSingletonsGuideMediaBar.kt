/*
 * Holds two stateless composable lambdas for the guide media bar. The slider-thumb lambda receives
 * the SliderState but ignores it and draws a zero-size Spacer, so the slider shows only its track.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

object ComposableSingletonsGuideMediaBar {
    // Invisible slider thumb
    internal val `lambda$_393740641`: @Composable (SliderState) -> Unit = {
        Spacer(Modifier.size(0.dp))
    }

    /**
     * The icon is fixed at 21 dp instead of the default icon size. The AutoMirrored variant flips
     * in right-to-left layouts.
     */
    internal val `lambda$_598015742`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.PlaylistAdd,
            contentDescription = stringResource(R.string.chat_cd_reveal_playing_message),
            modifier = Modifier.size(21.dp),
            tint = BrandColors.gold,
        )
    }
}
