/*
 * Scrolls the leg into view through its requester, but only when that leg is selected.
 */
package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal class BringLegIntoView(
    private val isSelected: Boolean,
    private val legBring: BringIntoViewRequester,
) {
    suspend fun bring() {
        if (isSelected) legBring.bringIntoView()
    }
}
