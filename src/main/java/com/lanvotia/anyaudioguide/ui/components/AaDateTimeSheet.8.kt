package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/** Small rounded, outlined square button showing a navy month-navigation icon. */
@Composable
private fun MonthArrow(icon: Int, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners, and the
    // border reuses the same 9dp shape so the outline follows the clipped edge.
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, BrandColors.navy.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon argument must be a drawable resource id for painterResource to load.
        Icon(painterResource(icon), contentDescription = null, Modifier.size(15.dp), tint = BrandColors.navy)
    }
}
