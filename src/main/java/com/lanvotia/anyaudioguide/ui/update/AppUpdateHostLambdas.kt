/*
 * Holds a composable content lambda that shows the update-required explanation string in the brand
 * gold colour and Jost font.
 */
package com.lanvotia.anyaudioguide.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * As a RowScope receiver lambda, it fits wherever a row content slot is expected.
 */
internal val updateRequiredWhyLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.update_required_why),
        color = BrandColors.gold,
        fontFamily = jost,
    )
}
