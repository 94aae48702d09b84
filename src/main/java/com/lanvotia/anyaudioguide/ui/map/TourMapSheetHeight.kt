/*
 * Computes the sheet's middle height as 52% of min plus max, clamped between min plus 48 and max.
 */
package com.lanvotia.anyaudioguide.ui.map

import kotlin.math.max
import kotlin.math.min

fun tourMapSheetMidDp(sheetMinDp: Float, sheetMaxDp: Float): Float {
    val minMid = min(sheetMinDp + 48f, sheetMaxDp)
    val maxMid = max(minMid, sheetMaxDp)
    // For example, min 100 and max 400 give 260, which lies inside the range 148 to 400.
    val mid = (sheetMinDp + sheetMaxDp) * 0.52f
    return mid.coerceIn(minMid, maxMid)
}
