/*
 * Supplies a stateless composable lambda that draws the top decoration of a sheet: a full-width,
 * half-transparent gold line with a small rounded handle bar centered below it. The Column stacks
 * the two Boxes from top to bottom. The handle's outer Box spans the full width, so its
 * contentAlignment can center the fixed-size bar horizontally.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

object ComposableSingletonsGuestActionsSheet {
    /**
     * The padding of 10 dp above and 2 dp below the handle row sets the gap between the gold line
     * and the handle, and between the handle and whatever follows.
     */
    internal val `lambda$1093355291`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Gold top border
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(BrandColors.gold.copy(alpha = 0.5f)),
            )
            // Handle
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A corner radius of 2 dp is half the 4 dp height, so the 42 dp bar gets fully
                // rounded ends; at 0.22 alpha the navy stays faint.
                Box(
                    modifier = Modifier
                        .width(42.dp)
                        .height(4.dp)
                        .background(BrandColors.navy.copy(alpha = 0.22f), RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}
