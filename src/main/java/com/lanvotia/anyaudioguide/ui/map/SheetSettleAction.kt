/*
 * Settles the bottom sheet height: the first call snaps it to the middle height and marks it
 * settled, and later calls only clamp the current height into the min–max range.
 */
package com.lanvotia.anyaudioguide.ui.map

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class SheetSettleAction(
    private val sheetMidDp: Float,
    private val sheetMinDp: Float,
    private val sheetMaxDp: Float,
    private val sheetSettledOnce: MutableState<Boolean>,
    private val sheetHeightDp: MutableFloatState,
) {
    operator fun invoke() {
        if (!sheetSettledOnce.value) {
            sheetHeightDp.floatValue = sheetMidDp
            sheetSettledOnce.value = true
        } else {
            // For example, a height of 900 with a max of 600 becomes 600.
            sheetHeightDp.floatValue = sheetHeightDp.floatValue.coerceIn(sheetMinDp, sheetMaxDp)
        }
    }
}
