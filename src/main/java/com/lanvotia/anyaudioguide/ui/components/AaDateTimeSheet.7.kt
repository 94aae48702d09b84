package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvotia.anyaudioguide.ui.theme.BrandColors

import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

private val CELL = 44.dp

@Composable
private fun DayGrid(visibleMonth: YearMonth, selected: LocalDate?, onSelect: (LocalDate) -> Unit) {
    // DayOfWeek.value runs Monday 1 to Sunday 7, so a month starting on Wednesday gets 3 leading
    // blank cells.
    val firstDow = visibleMonth.atDay(1).dayOfWeek.value % 7 // Sunday = 0
    val daysInMonth = visibleMonth.lengthOfMonth()
    // Latest selectable day, two years from today; later days are disabled.
    val cells = LocalDate.now().plusYears(2)

    @Composable
    fun RowScope.Cell(index: Int) {
        // With 3 leading blanks, index 3 is day 1 and index 0..2 give day numbers below 1.
        val dayNum = index - firstDow + 1
        // The cell range ends at firstDow + daysInMonth, so only the leading blanks take this
        // branch; the Spacer keeps the weekday columns aligned.
        if (dayNum !in 1..daysInMonth) {
            Spacer(Modifier.height(CELL).weight(1f))
            return
        }
        val day = visibleMonth.atDay(dayNum)
        val isSelected = selected == day
        val isCurrent = day == LocalDate.now()
        val isPast = day.isBefore(LocalDate.now())
        val isFuture = day.isAfter(cells)
        // Today counts as neither past nor beyond the limit, and the limit day itself stays
        // selectable because isAfter is strict.
        val disabled = isPast || isFuture
        Box(
            modifier = Modifier
                .weight(1f)
                .height(CELL)
                .clip(RoundedCornerShape(10.dp))
                .then(
                    when {
                        // A selected day takes the filled background, which hides the today
                        // border.
                        isSelected -> Modifier.background(BrandColors.navy)
                        isCurrent -> Modifier.border(1.5.dp, BrandColors.navy, RoundedCornerShape(10.dp))
                        else -> Modifier
                    },
                )
                .clickable(enabled = !disabled) { onSelect(day) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                dayNum.toString(),
                fontSize = 15.sp,
                color = when {
                    isSelected -> BrandColors.cream
                    disabled -> BrandColors.mutedText.copy(alpha = 0.4f)
                    else -> Color.Black
                },
            )
        }
    }

    (0 until firstDow + daysInMonth).chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            week.forEach { i -> Cell(i) }
        }
    }
}

@Composable
private fun MonthPickerGrid(selectedMonth: Int, onPick: (Int) -> Unit) {
    // Computed once with the locale at first composition; a later locale change does not refresh
    // the labels while this stays composed.
    val months = remember {
        Month.values().map { it.getDisplayName(TextStyle.SHORT, Locale.getDefault()) }
    }
    months.chunked(3).forEachIndexed { r, row ->
        Row(Modifier.fillMaxWidth()) {
            row.forEachIndexed { c, label ->
                val m = r * 3 + c + 1
                val selected = m == selectedMonth
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(CELL + 8.dp)
                        .padding(2.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .then(if (selected) Modifier.background(BrandColors.navy) else Modifier)
                        .clickable { onPick(m) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        color = if (selected) BrandColors.cream else BrandColors.navy,
                    )
                }
            }
        }
    }
}

@Composable
private fun YearPickerList(selectedYear: Int, onPick: (Int) -> Unit) {
    // Always 81 years with selectedYear at index 40; the list is rebuilt when the selection
    // changes.
    val years = remember(selectedYear) { ((selectedYear - 40)..(selectedYear + 40)).toList() }
    // Starting two rows above places the selected year third from the top; this only applies when
    // the list state is first created.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        initialFirstVisibleItemIndex = (years.indexOf(selectedYear) - 2).coerceAtLeast(0),
    )
    LazyColumn(
        modifier = Modifier.fillMaxWidth().height(6 * CELL),
        state = listState,
    ) {
        items(years, key = { it }) { year ->
            val selected = year == selectedYear
            Box(
                modifier = Modifier.fillMaxWidth().height(CELL).clickable { onPick(year) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    year.toString(),
                    fontSize = 17.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) BrandColors.navy else Color.Black,
                )
            }
        }
    }
}
