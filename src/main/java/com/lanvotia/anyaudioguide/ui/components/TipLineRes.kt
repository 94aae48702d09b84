/*
 * One tip line: a vector icon plus its text's string resource id.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class TipLineRes(
    val icon: ImageVector,
    @StringRes val textRes: Int,
)
