package com.lanvotia.anyaudioguide.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R

/** The brand's sans, for body text, labels and buttons. */
val jost = FontFamily(Font(R.font.jost))

/** The brand's serif, for display titles. */
val cormorantGaramond = FontFamily(Font(R.font.cormorant_garamond))

/** Map paddings in pixels, reserved around the overlays drawn over the map. */
object Dimens {
    const val mapPadTop = 120
    const val mapPadBottom = 40
}

/** Spacing steps of the layouts. */
object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
}
