/*
 * Keeps the safety list screen's gold back-arrow icon as one shared composable value, with its
 * accessibility label taken from the profile back string resource.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Created once, on first access, so every use shares this lambda.
 */
internal object ComposableSingletonsSafetyListScreen {
    // Back arrow icon for the top bar
    internal val `lambda$2094907397`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.profile_back),
            tint = BrandColors.gold
        )
    }
}
