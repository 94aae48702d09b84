/*
 * Supplies three private icon slots, for refresh, share and copy actions, as composable lambdas.
 * Each one draws a filled Material icon at its own fixed size.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

private val refreshIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = stringResource(R.string.share_invite_refresh),
        modifier = Modifier.size(21.dp),
        tint = BrandColors.navy,
    )
}

/**
 * The null description makes accessibility services skip this icon. With no tint set, it takes the
 * current content color from wherever it is placed.
 */
private val shareInviteLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
    )
}

/**
 * Unlike the share icon, this one sets its own gold-deep tint and carries a localized description.
 */
private val copyIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ContentCopy,
        contentDescription = stringResource(R.string.share_invite_copy),
        modifier = Modifier.size(18.dp),
        tint = BrandColors.goldDeep,
    )
}
