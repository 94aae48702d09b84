package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import kotlin.math.abs

// This file holds part of a larger class: the date and time sheet's dial column and its clear button.
// Members used here but declared in other parts:
//   private fun dialColumnCentre(centre: State<Int>): Int
//   private val ROW: Dp (the height of one dial row; its value is set there)

@Composable
private fun LazyItemScope.dialColumnItem(
    values: List<Int>,
    centre: State<Int>,
    noTimeLabel: String,
    i: Int,
) {
    // i must be a valid index into values, or this throws.
    val v = values[i]
    // Distance of this row from the centred row; drives emphasis and fading.
    val d = abs(i - dialColumnCentre(centre))
    // Every row has the same height, ROW.
    Box(Modifier.height(ROW).fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Numbers are zero-padded to two digits, e.g. 7 shows as "07" and 12 stays "12".
        Text(
            text = if (v == -1) "–" else "%02d".format(v),
            modifier = Modifier.alpha(
                when (d) {
                    // Opacity steps down with distance: centred row 1, neighbours 0.72, two away
                    // 0.42, three or more 0.16.
                    0 -> 1f
                    1 -> 0.72f
                    2 -> 0.42f
                    else -> 0.16f
                },
            ).semantics(properties = remember<SemanticsPropertyReceiver.() -> Unit>(v, noTimeLabel) {
                {
                    // A value of -1 is drawn as a dash, so screen readers get noTimeLabel instead;
                    // other rows keep the text as their description. The lambda is remembered per
                    // value and label, so it is rebuilt only when either changes.
                    if (v == -1) contentDescription = noTimeLabel
                }
            }),
            fontSize = 14.sp,
            fontWeight = if (d == 0) FontWeight.Medium else FontWeight.Normal,
            color = if (d == 0) BrandColors.cream else BrandColors.navy,
        )
    }
}

/** Outlined, full-width clear button. */
@Composable
private fun ClearButton(enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    val ring = BorderStroke(1.dp, BrandColors.navy.copy(alpha = 0.18f))
    val buttonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = Color.White,
        contentColor = BrandColors.navy,
    )
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        border = ring,
    ) {
        Text("Clear")
    }
}
