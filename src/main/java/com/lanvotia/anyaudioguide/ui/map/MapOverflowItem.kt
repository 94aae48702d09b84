package com.lanvotia.anyaudioguide.ui.map

import androidx.annotation.DrawableRes

/**
 * An entry in the map's overflow menu.
 */
internal data class MapOverflowItem(
    val label: String,
    @DrawableRes val iconRes: Int,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
