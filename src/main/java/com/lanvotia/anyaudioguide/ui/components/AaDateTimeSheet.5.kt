package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

// Calendar card with a header row and a body that switches between the
// day, month and year views kept in remembered state.
@Composable
private fun MonthGrid(
    month: YearMonth,
    selected: LocalDate,
    onSelect: (LocalDate) -> Unit,
    onMonthChange: (YearMonth) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Which of the three views is showing, and the in-progress month / year
    // the user is drilling through. Drafts are kept separate from `month` so
    // browsing the picker never moves anything until a value is committed.
    var mode by remember { mutableStateOf(CalendarMode.DAYS) }
    // Keyed on `month`, so the drafts reseed whenever the shown month changes from outside. `mode`
    // is not keyed and survives such changes.
    var draftMonth by remember(month) { mutableIntStateOf(month.monthValue) }
    var draftYear by remember(month) { mutableIntStateOf(month.year) }

    val yearLabel = stringResource(R.string.datetime_year)
    val backLabel = stringResource(R.string.datetime_back_to_months)
    // Monday-first order, handed to DayGrid as is.
    val weekdays = listOf(
        stringResource(R.string.datetime_weekday_mon),
        stringResource(R.string.datetime_weekday_tue),
        stringResource(R.string.datetime_weekday_wed),
        stringResource(R.string.datetime_weekday_thu),
        stringResource(R.string.datetime_weekday_fri),
        stringResource(R.string.datetime_weekday_sat),
        stringResource(R.string.datetime_weekday_sun),
    )

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, BrandColors.hairline, RoundedCornerShape(12.dp))
            .padding(start = 10.dp, top = 12.dp, end = 10.dp, bottom = 14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (mode) {
                CalendarMode.DAYS -> {
                    // Day view arrows commit straight away. minusMonths/plusMonths roll over the
                    // year, so January 2024 minus one gives December 2023.
                    MonthArrow(R.drawable.ic_chev_left) { onMonthChange(month.minusMonths(1)) }
                    Text(
                        text = "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
                        modifier = Modifier
                            .weight(1f)
                            .clickable { draftMonth = month.monthValue; draftYear = month.year; mode = CalendarMode.MONTHS },
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = BrandColors.navy,
                        textAlign = TextAlign.Center,
                    )
                    MonthArrow(R.drawable.ic_chev) { onMonthChange(month.plusMonths(1)) }
                }
                CalendarMode.MONTHS -> {
                    // In this view the arrows step the draft year only. Nothing is reported until
                    // a year is chosen below.
                    MonthArrow(R.drawable.ic_chev_left) { draftYear -= 1 }
                    Text(
                        text = draftYear.toString(),
                        modifier = Modifier
                            .weight(1f)
                            .clickable { mode = CalendarMode.YEARS },
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = BrandColors.navy,
                        textAlign = TextAlign.Center,
                    )
                    MonthArrow(R.drawable.ic_chev) { draftYear += 1 }
                }
                CalendarMode.YEARS -> {
                    // Nowhere further out to go — keep the row balanced and
                    // offer an explicit way back to months.
                    Spacer(Modifier.size(34.dp))
                    Text(
                        text = yearLabel,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = BrandColors.navy,
                        textAlign = TextAlign.Center,
                    )
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .border(1.dp, BrandColors.navy.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
                            .clickable { mode = CalendarMode.MONTHS },
                        contentAlignment = Alignment.Center,
                    ) {
                        // This returns to the month view and keeps `draftYear`. It does not close
                        // the card.
                        Icon(painterResource(R.drawable.ic_close), backLabel, Modifier.size(14.dp), BrandColors.navy)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        when (mode) {
            CalendarMode.DAYS -> DayGrid(month, selected, onSelect, weekdays)
            // Picking a month does not commit. It only records the draft and moves on to the year
            // view. Only choosing a year reaches the callbacks.
            CalendarMode.MONTHS -> MonthPickerGrid(draftMonth) { draftMonth = it; mode = CalendarMode.YEARS }
            CalendarMode.YEARS -> YearPickerList(draftYear) { year ->
                // Settling the year commits the drafted month in that year,
                // with the day restored so the selection carries over.
                val anchor = YearMonth.of(year, draftMonth)
                // atDay throws for a day past the month's end, so cap it first: the 31st moved
                // into a 28-day February becomes the 28th, while the 15th stays the 15th.
                val clamped = minOf(selected.dayOfMonth, anchor.lengthOfMonth())
                // Both callbacks fire, the month first and then the day within it.
                onMonthChange(anchor)
                onSelect(anchor.atDay(clamped))
                mode = CalendarMode.DAYS
            }
        }
    }
}
