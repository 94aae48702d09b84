/*
 * Keeps the profile hub screen's fixed icons and retry label as shared composable values, so call
 * sites reuse one lambda each instead of building new ones. Gold icons get localized descriptions
 * from string resources.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Each property is created once, when the object is first accessed, and every caller then shares
 * it.
 */
internal object `ComposableSingletons$ProfileHubScreenKt` {
    // Back arrow icon for the top bar
    internal val `lambda$1913001026`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.profile_back),
            tint = BrandColors.gold
        )
    }

    // Settings cog icon
    internal val `lambda$632712303`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_cog),
            stringResource(R.string.profile_open_settings),
            Modifier.size(22.dp),
            tint = BrandColors.gold
        )
    }

    /**
     * Fingerprint image in a 27 dp box, scaled with Fit so it fits whole without cropping; the
     * null description makes screen readers skip it.
     */
    internal val `lambda$1137208648`: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.profile_icon_fingerprint),
            null,
            Modifier.size(27.dp),
            contentScale = ContentScale.Fit
        )
    }

    /**
     * Passkey image, drawn like the fingerprint image at the same 27 dp, so the two line up.
     */
    internal val `lambda$_19004016`: @Composable () -> Unit = {
        Image(
            painterResource(R.drawable.profile_icon_passkey),
            null,
            Modifier.size(27.dp),
            contentScale = ContentScale.Fit
        )
    }

    // Label of the retry button
    internal val `lambda$1956033631`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_retry))
    }
}
