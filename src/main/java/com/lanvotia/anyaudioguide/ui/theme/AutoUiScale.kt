/*
 * Returns 1 when the system font scale is below 1; otherwise returns 0.85 for narrow or
 * display-zoomed screens, else 1.
 */
package com.lanvotia.anyaudioguide.ui.theme

object AutoUiScale {
    const val NARROW_MAX_WIDTH_DP = 360

    fun forScreen(
        widthDp: Int,
        densityDpi: Int,
        stableDensityDpi: Int,
        systemFontScale: Float,
    ): Float {
        if (systemFontScale < 1f) return 1f
        // Starting the range at 1 keeps a width of 0 from counting as narrow; 360 counts, 361 does
        // not.
        val isNarrow = widthDp in 1..NARROW_MAX_WIDTH_DP
        val isZoomed =
            stableDensityDpi > 0 &&
                densityDpi > stableDensityDpi
        return if (isNarrow || isZoomed) 0.85f else 1f
    }
}
