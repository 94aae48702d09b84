package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth

// Month grid helpers of the date-time sheet: reading and writing the mode and
// draft month/year state, applying a chosen year and month, and the click
// handlers for moving between months, years and view modes.

private fun readMode(modeDelegate: MutableState<CalendarMode>) = modeDelegate.value

private fun writeMode(modeDelegate: MutableState<CalendarMode>, value: CalendarMode) {
    modeDelegate.value = value
}

private fun readDraftMonth(draftMonthDelegate: MutableIntState) = draftMonthDelegate.intValue

private fun writeDraftMonth(draftMonthDelegate: MutableIntState, value: Int) {
    draftMonthDelegate.intValue = value
}

private fun readDraftYear(draftYearDelegate: MutableIntState) = draftYearDelegate.intValue

private fun writeDraftYear(draftYearDelegate: MutableIntState, value: Int) {
    draftYearDelegate.intValue = value
}

private fun applyYearMonth(
    selected: LocalDate,
    onMonthChange: (YearMonth) -> Unit,
    onSelect: (LocalDate) -> Unit,
    modeDelegate: MutableState<CalendarMode>,
    year: Int,
    monthValue: Int,
) {
    // YearMonth.of throws DateTimeException for a month outside 1..12 or an unsupported year.
    // Example: 31 January moved to February 2023 gives 28 February, and to February 2024 gives 29
    // February.
    val ym = YearMonth.of(year, monthValue)
    // Keep the selected day, clamped to the length of the new month
    val day = selected.dayOfMonth.coerceAtMost(ym.lengthOfMonth())
    // The new month is reported before the day inside it is selected, and then the grid goes back
    // to day view.
    onMonthChange(ym)
    onSelect(ym.atDay(day))
    writeMode(modeDelegate, CalendarMode.DAYS)
}

private fun showPreviousMonth(onMonthChange: (YearMonth) -> Unit, month: YearMonth) {
    // The year rolls over, so January 2024 becomes December 2023.
    onMonthChange(month.minusMonths(1L))
}

// Seeds the draft month and year from the shown month and opens the month picker
private fun openMonthPicker(
    month: YearMonth,
    draftMonthDelegate: MutableIntState,
    draftYearDelegate: MutableIntState,
    modeDelegate: MutableState<CalendarMode>,
) {
    writeDraftMonth(draftMonthDelegate, month.monthValue)
    writeDraftYear(draftYearDelegate, month.year)
    writeMode(modeDelegate, CalendarMode.MONTHS)
}

private fun showNextMonth(onMonthChange: (YearMonth) -> Unit, month: YearMonth) {
    onMonthChange(month.plusMonths(1L))
}

/**
 * The draft year has no bound here. A year out of range only fails once YearMonth.of runs.
 */
private fun previousDraftYear(draftYearDelegate: MutableIntState) {
    writeDraftYear(draftYearDelegate, readDraftYear(draftYearDelegate) - 1)
}

private fun showYears(modeDelegate: MutableState<CalendarMode>) {
    writeMode(modeDelegate, CalendarMode.YEARS)
}

private fun nextDraftYear(draftYearDelegate: MutableIntState) {
    writeDraftYear(draftYearDelegate, readDraftYear(draftYearDelegate) + 1)
}

private fun showMonths(modeDelegate: MutableState<CalendarMode>) {
    writeMode(modeDelegate, CalendarMode.MONTHS)
}

private fun pickMonth(
    draftMonthDelegate: MutableIntState,
    modeDelegate: MutableState<CalendarMode>,
    month: Int,
) {
    // Only the draft changes here. The shown month and the selection stay as they are until
    // pickYear runs.
    writeDraftMonth(draftMonthDelegate, month)
    writeMode(modeDelegate, CalendarMode.YEARS)
}

private fun pickYear(
    draftMonthDelegate: MutableIntState,
    selected: LocalDate,
    onMonthChange: (YearMonth) -> Unit,
    onSelect: (LocalDate) -> Unit,
    modeDelegate: MutableState<CalendarMode>,
    year: Int,
) {
    // The month comes from the draft that pickMonth wrote, so the month is picked before the year.
    applyYearMonth(selected, onMonthChange, onSelect, modeDelegate, year, readDraftMonth(draftMonthDelegate))
}
