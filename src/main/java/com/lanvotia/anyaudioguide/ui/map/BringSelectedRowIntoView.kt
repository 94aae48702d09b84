package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Brings the row behind [rowBring] into view when [isSelected] is true.
 */
internal suspend fun bringSelectedRowIntoView(
    isSelected: Boolean,
    rowBring: BringIntoViewRequester,
) {
    // Unselected rows do nothing, so only the selected row scrolls.
    if (isSelected) rowBring.bringIntoView()
}
