package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/** Thumb: 24dp ivory circle with a 2dp gold-deep border and a navy drop shadow. */
val brandSliderLambda: @Composable (SliderState) -> Unit = {
    Box(
        Modifier
            .size(24.dp)
            .shadow(4.dp, CircleShape, ambientColor = BrandColors.navy.copy(alpha = 0.28f), spotColor = BrandColors.navy.copy(alpha = 0.28f))
            .background(BrandColors.ivory, CircleShape)
            .border(2.dp, BrandColors.goldDeep, CircleShape),
    )
}
