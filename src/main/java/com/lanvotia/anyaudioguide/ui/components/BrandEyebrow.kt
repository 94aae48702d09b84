/*
 * Draws small brand labels: BrandGoldEyebrow renders gold Jost text, uppercased by default, and
 * BrandSectionRule puts one such label before a thin gold line that fills the rest of the row.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/** Small gold Jost label, uppercased by default. */
@Composable
fun BrandGoldEyebrow(text: String, modifier: Modifier = Modifier, uppercase: Boolean = true) {
    // Uppercasing uses the app's formatting locale, so case mapping follows that locale's rules;
    // for example, a Turkish locale turns "i" into a dotted capital I.
    val locale = AppLocaleController.formattingLocale()
    Text(
        text = if (uppercase) text.uppercase(locale) else text,
        modifier = modifier,
        color = BrandColors.goldInk,
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = jost,
        letterSpacing = 0.2.em,
    )
}

/** Section divider: gold label followed by a hairline gold rule. */
@Composable
fun BrandSectionRule(title: String, modifier: Modifier = Modifier) {
    // fillMaxWidth gives the row a fixed width, so the weighted line can take whatever space is
    // left after the label and the 10dp gap.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandGoldEyebrow(title)
        // As the only weighted child, this 1dp line is measured after the label's natural width
        // and stretches across all remaining width.
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(BrandColors.hairlineGold),
        )
    }
}
