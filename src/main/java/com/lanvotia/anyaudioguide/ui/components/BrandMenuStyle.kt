package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/** Brand menu treatment: ivory panel with navy text and a faint navy border. */
internal object BrandMenuStyle {
    val container: Color = BrandColors.ivory
    /**
     * Text and border share navy and differ only in alpha: 0.88 for readable text, 0.18 for a
     * faint edge.
     */
    val itemText: Color = BrandColors.navy.copy(alpha = 0.88f)
    val border: Color = BrandColors.navy.copy(alpha = 0.18f)
    val shape = RoundedCornerShape(12.dp)
}
