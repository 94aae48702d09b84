package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Same as [bringSelectedRowIntoView], used for the inner row list.
 */
internal suspend fun bringSelectedInnerRowIntoView(
    isSelected: Boolean,
    rowBring: BringIntoViewRequester,
) {
    // Called for every row; only the selected one requests scrolling.
    if (isSelected) rowBring.bringIntoView()
}
