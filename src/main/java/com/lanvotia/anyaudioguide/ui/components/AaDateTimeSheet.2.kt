package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import java.time.LocalDate
import java.time.LocalTime

/**
 * Fixed width for the time column, so the month grid's weighted share of the row is whatever is
 * left after this and the 10 dp gap.
 */
private val DIAL_W = 210.dp

/**
 * Body of the date and time sheet: the month grid ([MonthGrid]) beside a column holding
 * the time dial ([TimeDial]) and its "Clear time" button, with an optional "Clear date"
 * row underneath when the date can be cleared and one is set.
 */
@Composable
private fun ColumnScope.aaDateTimeSheetBody(
    dateClearable: Boolean,
    fieldHasDate: Boolean,
    onClearDate: (() -> Unit)?,
    month: java.time.YearMonth,
    date: LocalDate?,
    onDateChange: (LocalDate?) -> Unit,
    onMonthChange: (java.time.YearMonth) -> Unit,
    time: LocalTime?,
    onTimeChange: (LocalTime?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MonthGrid(month, date, onDateChange, onMonthChange, Modifier.weight(1f))
            Column(
                modifier = Modifier.width(DIAL_W).height(IntrinsicSize.Max),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The column's height is bounded by IntrinsicSize.Max, so the weighted dial gets
                // the height left after the Clear button and the 8 dp gap.
                TimeDial(time, onTimeChange, Modifier.weight(1f))
                // Disabled while no time is set; clearing sets the time to null rather than to a
                // default time.
                ClearButton(enabled = time != null, onClick = { onTimeChange(null) })
            }
        }
        // All three conditions must hold, so a null callback hides the row even when the date is
        // clearable and set.
        if (dateClearable && fieldHasDate && onClearDate != null) {
            // The 44 dp minimum height gives the text-only row a tap target larger than its text.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onClearDate),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.datetime_clear_date),
                    color = BrandColors.goldDeep,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Actions row of the sheet: Cancel ([AaDialogSecondary]) and Set ([AaDialogPrimary]).
 */
@Composable
private fun RowScope.aaDateTimeSheetActions(onDismiss: () -> Unit, onSet: () -> Unit) {
    AaDialogSecondary(stringResource(R.string.datetime_cancel), onDismiss)
    AaDialogPrimary(stringResource(R.string.datetime_set), onSet)
}
