package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import java.time.LocalDate
import java.time.YearMonth

@Composable
private fun DayGrid(
    month: YearMonth,
    selected: LocalDate,
    onSelect: (LocalDate) -> Unit,
    weekdayLabels: List<String>,
) {
    val dow = listOf("M", "T", "W", "T", "F", "S", "S")
    // Weekday header
    Row(Modifier.fillMaxWidth()) {
        dow.forEachIndexed { i, label ->
            Text(
                label,
                modifier = Modifier.weight(1f).semantics { contentDescription = weekdayLabels[i] },
                textAlign = TextAlign.Center,
                fontSize = 10.5.sp,
                letterSpacing = 0.6.sp,
                color = BrandColors.onCreamMuted,
            )
        }
    }

    val first = month.atDay(1)
    // ISO weekday values run Monday=1 to Sunday=7, so lead is 0..6. A month starting on a
    // Wednesday gets lead 2, meaning two cells from the previous month.
    val lead = first.dayOfWeek.value - 1 // Mon=0
    val days = buildList {
        // i=0 subtracts the most days, so the leading dates are added in ascending order and end
        // the day before the first of the month.
        for (i in 0 until lead) add(first.minusDays((lead - i).toLong()))
        for (d in 0 until month.lengthOfMonth()) add(month.atDay(d + 1))
    }
    days.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            week.forEach { day ->
                val isSel = day == selected
                // Leading dates from the previous month are dimmed, but they stay clickable and
                // select that earlier date.
                val out = YearMonth.from(day) != month
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(CELL)
                        .clip(RoundedCornerShape(9.dp))
                        .then(if (isSel) Modifier.background(BrandColors.navy) else Modifier)
                        .clickable { onSelect(day) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        day.dayOfMonth.toString(),
                        fontSize = 14.sp,
                        color = when {
                            isSel -> BrandColors.cream
                            out -> BrandColors.navy.copy(alpha = 0.26f)
                            else -> BrandColors.navy
                        },
                        fontWeight = if (isSel) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
            // Only the last week can be short. Spacers keep its cells aligned to the header
            // columns, and no next-month dates are shown.
            repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
