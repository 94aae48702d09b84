package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth

// Marker value for "no selection".
private const val OFF = -1
/**
 * ROW, DIAL_W and PILL_H are private, so changing them affects only layouts in this file.
 */
private val ROW = 26.dp
/**
 * CELL is internal rather than private, so other files in this module can read it, and changing
 * its value affects them as well as this sheet.
 */
internal val CELL = 34.dp
private val DIAL_W = 122.dp
private val PILL_H = 32.dp

/**
 * Date + time picker, shown as a bottom sheet via [AaSheet]. Set commits the choice.
 *
 * [month] is the month the calendar starts on (defaults to `date`'s month).
 */
@Composable
fun AaDateTimeSheet(
    date: LocalDate,
    time: LocalTime?,
    month: YearMonth = YearMonth.from(date),   // start month — defaults to `date`'s month, but can differ
    onDateChange: (LocalDate) -> Unit,
    onTimeChange: (LocalTime) -> Unit,
    onMonthChange: (YearMonth) -> Unit,
    onDismiss: () -> Unit,
    onSet: () -> Unit,
    dateClearable: Boolean = false,          // whether the date may be cleared
    fieldHasDate: Boolean = false,           // whether the field already has a date
    onClearDate: (() -> Unit)? = null,       // clears the date; paired with dateClearable
) {
    // The body and footer content live in their own helpers.
    AaSheet(
        title = "",
        onDismiss = onDismiss,
        body = {
            dateTimeSheetBody(
                dateClearable = dateClearable,
                fieldHasDate = fieldHasDate,
                onClearDate = onClearDate,
                month = month,
                date = date,
                onDateChange = onDateChange,
                onMonthChange = onMonthChange,
                time = time,
                onTimeChange = onTimeChange,
            )
        },
        footer = { dateTimeFooter(onDismiss = onDismiss, onSet = onSet) },
    )
}
