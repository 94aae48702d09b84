/*
 * Shows a full-screen loading state, with an indeterminate spinner centered on a cream background.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

@Composable
fun BrandScreenLoading(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any size limits it sets still bound the
    // area that fillMaxSize fills.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BrandColors.cream),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = BrandColors.goldDeep)
    }
}
