/*
 * Builds a Compose bottom sheet for picking a date and an optional time, with every value held by
 * the caller. AaDateTimeSheet gives AaSheet a body that puts a calendar card beside a snapping
 * time dial, plus Cancel and Set actions. The sheet keeps no date or time of its own: each pick
 * goes out through onDateChange, onTimeChange or onMonthChange and comes back as new parameters.
 * The calendar switches between day, month and year views, and a drafted month and year are
 * committed together when a year is picked. Alongside these sit a second public wheel pair with
 * 5-minute steps, a day grid that disables past days and days more than two years ahead, and state
 * helpers that repeat the month grid's click handling.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.painterResource
import java.time.format.TextStyle
import java.util.Locale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.lazy.items
import java.time.Month
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.State
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Marker value for "no selection".
private const val OFF = -1
/**
 * Height of one calendar cell and one year row. It is also the base for month cells (CELL + 8 dp =
 * 42 dp) and for the year list height (6 × CELL = 204 dp).
 */
internal val CELL = 34.dp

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
    onTimeChange: (LocalTime?) -> Unit,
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
        content = {
            aaDateTimeSheetBody(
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
        actions = { aaDateTimeSheetActions(onDismiss = onDismiss, onSet = onSet) },
    )
}
/**
 * Fixed width for the time column, so the month grid's weighted share of the row is whatever is
 * left after this and the 10 dp gap.
 *
 * ROW, DIAL_W and PILL_H are private, so changing them affects only layouts in this file.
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
    date: LocalDate,
    onDateChange: (LocalDate) -> Unit,
    onMonthChange: (java.time.YearMonth) -> Unit,
    time: LocalTime?,
    onTimeChange: (LocalTime?) -> Unit,
) {
    // The outer column stacks the picker row and the optional clear-date row 4 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The month grid takes weight 1f, so it gets the row width left after DIAL_W and the 10 dp
        // gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MonthGrid(month, date, onDateChange, onMonthChange, Modifier.weight(1f))
            // IntrinsicSize.Max sizes this column to its tallest child's intrinsic height, so the
            // weighted TimeDial fills the height the Clear button and the 8 dp gap leave.
            Column(
                modifier = Modifier.width(DIAL_W).height(IntrinsicSize.Max),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TimeDial(time, onTimeChange, Modifier.weight(1f))
                // Clearing sends null to the caller. Once the caller passes the null back as
                // `time`, TimeDial's LaunchedEffect resets both columns to the "No time set" row.
                ClearButton(enabled = time != null, onClick = { onTimeChange(null) })
            }
        }
        // All three must hold: clearing is allowed, a date is already set, and a handler exists.
        // If any one is false, the row is not composed at all.
        if (dateClearable && fieldHasDate && onClearDate != null) {
            // The 44 dp minimum height keeps the text-only row large enough to tap.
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
    // Cancel goes through onDismiss, the same path as dismissing the sheet. Set only calls onSet,
    // so the caller commits the values it has already received through the change callbacks.
    AaDialogSecondary(stringResource(R.string.datetime_cancel), onDismiss)
    AaDialogPrimary(stringResource(R.string.datetime_set), onSet)
}
private val PILL_H = 40.dp // the selection pill
private const val NO_TIME = -1 // sentinel: value row "No time set"

// ── Time dial: two scrolling columns (hour / 10-minutes) over a centered selection pill.
@Composable
private fun TimeDial(
    time: LocalTime?,
    onTimeChange: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hours 0..23 followed by NO_TIME, so the placeholder sits at index 24, below 23.
    val items = remember { List(24) { it } + NO_TIME }
    // Minutes 0, 10, …, 50 followed by NO_TIME at index 6. Any incoming minute is rounded down to
    // one of these steps.
    val minutes = remember { (0..50 step 10).toList() + NO_TIME }

    // The column selection is local. When no time is set nothing is picked —
    // the columns show the "No time set" placeholder instead of a default hour/minute.
    var hour by remember { mutableIntStateOf(time?.hour ?: NO_TIME) }
    // Integer division rounds down to the 10-minute step. For example, 09:47 gives 47 / 10 * 10 =
    // 40.
    var minute by remember { mutableIntStateOf(time?.let { it.minute / 10 * 10 } ?: NO_TIME) }

    // Opens the list with the chosen row first. coerceAtLeast(0) turns a missing value (indexOf
    // returning -1) into index 0.
    val hourState = rememberLazyListState(items.indexOf(hour).coerceAtLeast(0))
    val minState = rememberLazyListState(minutes.indexOf(minute).coerceAtLeast(0))

    // The column lambdas below call onTimeChange through this state, so they always reach the
    // newest callback passed in.
    val onTimeChangeState = rememberUpdatedState(onTimeChange)
    val noTimeLabel = stringResource(R.string.datetime_no_time_set)

    // Mirror external changes of `time` into the columns.
    LaunchedEffect(time) {
        // A null time moves both columns to their placeholder rows. The early return avoids
        // scrolling when the dial already shows no time.
        if (time == null) {
            // Skip when the dial is already clear.
            if (hour == NO_TIME && minute == NO_TIME) return@LaunchedEffect
            hour = NO_TIME
            minute = NO_TIME
            // scrollToItem is a suspend call and runs inside this effect, which restarts whenever
            // `time` changes.
            hourState.scrollToItem(items.indexOf(NO_TIME).coerceAtLeast(0))
            minState.scrollToItem(minutes.indexOf(NO_TIME).coerceAtLeast(0))
        } else {
            val h = time.hour
            val m = time.minute / 10 * 10
            // If the rounded external time already matches the columns, nothing scrolls. For
            // example, a report of 14:30 coming back from the caller does not cause a second
            // scroll.
            if (h == hour && m == minute) return@LaunchedEffect
            hour = h
            minute = m
            hourState.scrollToItem(items.indexOf(h).coerceAtLeast(0))
            minState.scrollToItem(minutes.indexOf(m).coerceAtLeast(0))
        }
    }

    // Rounded white card with a hairline border. Its children are centred, so the pill row below
    // lines up with the dial's middle row.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, BrandColors.hairline, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Two navy pills of height PILL_H are drawn first and sit under the text columns. Each has
        // weight 1f with a 10 dp gap, the same split as the two columns and the 10 dp ":" between
        // them, so each pill sits behind its column's centred row.
        Row(Modifier.height(PILL_H).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .background(BrandColors.navy, RoundedCornerShape(9.dp)),
            )
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .background(BrandColors.navy, RoundedCornerShape(9.dp)),
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Emit a time only once both hour and minute are picked.
            DialColumn(items, hourState, noTimeLabel, Modifier.weight(1f)) { v ->
                hour = v
                // A time is emitted only when both columns hold real values, using the minute
                // already in state. For example, with minute 30, settling the hour on 14 emits
                // 14:30. Settling on NO_TIME updates local state but emits nothing.
                if (minute != NO_TIME && v != NO_TIME) onTimeChangeState.value(LocalTime.of(v, minute))
            }
            // Column separator between hours and minutes.
            Text(
                ":",
                Modifier.width(10.dp),
                color = BrandColors.goldDeep,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // Mirror of the hour column: a settled minute is combined with the current hour, and
            // nothing is emitted while the hour is NO_TIME.
            DialColumn(minutes, minState, noTimeLabel, Modifier.weight(1f)) { v ->
                minute = v
                if (hour != NO_TIME && v != NO_TIME) onTimeChangeState.value(LocalTime.of(hour, v))
            }
        }
    }
}
/**
 * Row height of a DialColumn item. The column is seven rows tall, with three rows of padding above
 * and below, so the first and last values can still reach the middle row.
 */
private val ROW = 58.dp

/** "No time" (-1) before 00 then 00..23 (hour) / 00..55 by 5s (minute). */
internal val HOUR_VALUES = listOf(-1) + (0..23).toList()
/**
 * Thirteen entries: -1 followed by 0, 5, …, 55. Here the "no time" entry comes first, unlike the
 * private dial's lists, where it comes last.
 */
internal val MINUTE_VALUES: List<Int> = listOf(-1) + (0..55).step(5).toList()

/** Hour and minute wheels; reports the chosen time, or null when either wheel is on "no time". */
@Composable
fun TimeDial(
    initialHour: Int?,
    initialMinute: Int?,
    noTimeLabel: String = "No time",
    onTimeChange: (LocalTime?) -> Unit,
) {
    // Read through a delegate, so commit always calls the newest onTimeChange passed in.
    val onTimeChangeLatest by rememberUpdatedState(onTimeChange)
    // rememberSaveable keeps the chosen hour and minute across activity recreation. A null initial
    // value starts as -1, the "no time" entry.
    var hour by rememberSaveable { mutableIntStateOf(initialHour ?: -1) }
    var minute by rememberSaveable { mutableIntStateOf(initialMinute ?: -1) }

    // Store both halves, resolve a sentinel pair to a null time, and hand it to the caller.
    fun commit(h: Int, m: Int) {
        hour = h
        minute = m
        // Either wheel on -1 yields null, so a time is reported only when both wheels hold real
        // values. For example, commit(9, 35) reports 09:35, and commit(-1, 35) reports null.
        onTimeChangeLatest(if (h == -1 || m == -1) null else LocalTime.of(h, m))
    }

    // A value missing from the list makes indexOf return -1, which is coerced to index 0. An
    // initialMinute such as 37, which is not a multiple of 5, therefore opens the wheel at its
    // first entry.
    val hourListState = rememberLazyListState(HOUR_VALUES.indexOf(hour).coerceAtLeast(0))
    val minuteListState = rememberLazyListState(MINUTE_VALUES.indexOf(minute).coerceAtLeast(0))
    Row {
        DialColumn(HOUR_VALUES, hourListState, noTimeLabel, Modifier.weight(1f)) { v ->
            commit(v, minute)
        }
        DialColumn(MINUTE_VALUES, minuteListState, noTimeLabel, Modifier.weight(1f)) { v ->
            commit(hour, v)
        }
    }
}

/** Scroll-snap number column: settle REPORTS the chosen value. */
@Composable
private fun DialColumn(
    values: List<Int>,
    state: LazyListState,
    noTimeLabel: String,
    modifier: Modifier = Modifier,
    onSettle: (Int) -> Unit,
) {
    // Haptics are read from the composition here, because the effects below run outside a
    // composable context.
    val haptics = LocalHapticFeedback.current
    val onSettleLatest by rememberUpdatedState(onSettle)

    /** Index of the visible item whose centre is nearest the viewport centre. */
    fun centredIndex(): Int {
        val info = state.layoutInfo
        // Before the first layout no items are visible, so index 0 is used.
        if (info.visibleItemsInfo.isEmpty()) return 0
        // The midpoint of the viewport's start and end offsets. The item whose centre (offset +
        // size / 2) lies closest to it counts as centred.
        val mid = (info.viewportStartOffset + info.viewportEndOffset) / 2
        return info.visibleItemsInfo
            .minByOrNull { abs(it.offset + it.size / 2 - mid) }
            ?.index ?: 0
    }

    // derivedStateOf recomputes the centred index from layoutInfo while the list scrolls, so only
    // rows whose bold state changes are recomposed.
    val centre by remember { derivedStateOf { centredIndex() } }
    // Tick as each row passes the centre.
    LaunchedEffect(state) {
        // Each change of centred index gives one tick. distinctUntilChanged drops repeats while a
        // row stays in the middle, and the first collected index also ticks once.
        snapshotFlow { centredIndex() }
            .distinctUntilChanged()
            .collect { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
    }
    // When scrolling stops, hand the centred value to the caller.
    LaunchedEffect(state) {
        // Fires on each transition of isScrollInProgress. The first collected value is false, so
        // the column can report once even without a scroll.
        snapshotFlow { state.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (!scrolling) {
                    // getOrElse falls back to the first value if the index is outside the list.
                    onSettleLatest(values.getOrElse(centredIndex()) { values.first() })
                }
            }
    }
    // A height of ROW × 7 (406 dp) with ROW × 3 (174 dp) of vertical padding. The snap fling
    // behaviour lands each fling on an item boundary, so a row settles in the middle.
    LazyColumn(
        modifier = modifier.height(ROW * 7),
        state = state,
        contentPadding = PaddingValues(vertical = ROW * 3),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = rememberSnapFlingBehavior(state),
    ) {
        // A value of -1 shows the placeholder label; any other value is padded to two digits, so 5
        // shows as "05".
        items(values.size) { i ->
            val v = values[i]
            Box(Modifier.height(ROW), contentAlignment = Alignment.Center) {
                Text(
                    text = if (v == -1) noTimeLabel else "%02d".format(v),
                    fontWeight = if (i == centre) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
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
    // Both drafts are keyed on `month`, so they reset whenever the caller passes a new month, for
    // example after an arrow press.
    var draftMonth by remember(month) { mutableIntStateOf(month.monthValue) }
    var draftYear by remember(month) { mutableIntStateOf(month.year) }

    val yearLabel = stringResource(R.string.datetime_year)
    val backLabel = stringResource(R.string.datetime_back_to_months)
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
        // The header changes with the mode: month arrows and title in the day view, year arrows
        // and title in the month view, and a plain label with a close button in the year view.
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (mode) {
                CalendarMode.DAYS -> {
                    // In the day view the arrows move the real month through the caller. Only a
                    // new `month` parameter changes what the grid shows.
                    MonthArrow(R.drawable.ic_chev_left) { onMonthChange(month.minusMonths(1)) }
                    // Tapping the title copies the shown month into the drafts before opening the
                    // month view. Without this, drafts left from an earlier drill-down would be
                    // shown.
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
                    // In the month view the arrows change only the draft year, so nothing reaches
                    // the caller yet.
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
                    // The 34 dp spacer before this label matches the size of the close box after
                    // it, keeping the label centred.
                    Text(
                        text = yearLabel,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = BrandColors.navy,
                        textAlign = TextAlign.Center,
                    )
                    // Same 34 dp rounded, outlined box as MonthArrow. Here it returns to the month
                    // view and keeps the drafts.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .border(1.dp, BrandColors.navy.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
                            .clickable { mode = CalendarMode.MONTHS },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(painterResource(R.drawable.ic_close), backLabel, Modifier.size(14.dp), BrandColors.navy)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Drill-down order: title → months → pick a month → years → pick a year → back to days.
        when (mode) {
            CalendarMode.DAYS -> DayGrid(month, selected, onSelect, weekdays)
            // Picking a month only stores it as a draft and moves on to choosing the year.
            CalendarMode.MONTHS -> MonthPickerGrid(draftMonth) { draftMonth = it; mode = CalendarMode.YEARS }
            CalendarMode.YEARS -> YearPickerList(draftYear) { year ->
                // Settling the year commits the drafted month in that year,
                // with the day restored so the selection carries over.
                val anchor = YearMonth.of(year, draftMonth)
                // The selected day is clamped to the new month's length. For example, a selection
                // on the 31st moved to February 2023 becomes the 28th.
                val clamped = minOf(selected.dayOfMonth, anchor.lengthOfMonth())
                // The month is reported before the date, then the view returns to days, which show
                // the new month once the caller passes it back.
                onMonthChange(anchor)
                onSelect(anchor.atDay(clamped))
                mode = CalendarMode.DAYS
            }
        }
    }
}
/**
 * Monday-first month grid. Leading days from the previous month fill the first week, and days
 * outside `month` are drawn faded but can still be tapped.
 */
@Composable
private fun DayGrid(
    month: YearMonth,
    selected: LocalDate,
    onSelect: (LocalDate) -> Unit,
    weekdayLabels: List<String>,
) {
    // Single-letter headers are shown on screen, while the matching weekdayLabels entry is set as
    // each header's content description.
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
    // DayOfWeek.value runs from Monday = 1 to Sunday = 7, so this gives the number of leading
    // cells. A month starting on a Wednesday has lead 2.
    val lead = first.dayOfWeek.value - 1 // Mon=0
    val days = buildList {
        // Fills the leading cells with the previous month's last days in order. With lead 2, these
        // are first − 2 days, then first − 1 day.
        for (i in 0 until lead) add(first.minusDays((lead - i).toLong()))
        for (d in 0 until month.lengthOfMonth()) add(month.atDay(d + 1))
    }
    // Only the last chunk can be shorter than 7, because the list holds just the leading days and
    // the month's own days.
    days.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            week.forEach { day ->
                val isSel = day == selected
                // Any day whose year-month differs from `month`, which here means the leading
                // days, is shown faded.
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
            // Pads a short last week with weighted spacers, so its cells keep a seventh of the
            // width each.
            repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Sunday-first month grid that disables past days and days more than two years ahead. It offers no
 * leading or trailing days from other months.
 */
@Composable
private fun DayGrid(visibleMonth: YearMonth, selected: LocalDate?, onSelect: (LocalDate) -> Unit) {
    // value % 7 maps Sunday (7) to 0 and leaves Monday to Saturday as 1 to 6, so a month starting
    // on Wednesday has 3 empty leading cells.
    val firstDow = visibleMonth.atDay(1).dayOfWeek.value % 7 // Sunday = 0
    val daysInMonth = visibleMonth.lengthOfMonth()
    // Latest date that can be selected: today plus two years. Days after it are disabled.
    val cells = LocalDate.now().plusYears(2)

    @Composable
    fun RowScope.Cell(index: Int) {
        // Converts a cell index to a day number. With firstDow 3, index 0 gives −2, so the cell
        // becomes a blank spacer, and index 3 gives day 1.
        val dayNum = index - firstDow + 1
        if (dayNum !in 1..daysInMonth) {
            Spacer(Modifier.height(CELL).weight(1f))
            return
        }
        val day = visibleMonth.atDay(dayNum)
        val isSelected = selected == day
        val isCurrent = day == LocalDate.now()
        val isPast = day.isBefore(LocalDate.now())
        // A day counts as disabled when it lies before today or after `cells`. Today itself stays
        // enabled.
        val isFuture = day.isAfter(cells)
        val disabled = isPast || isFuture
        Box(
            modifier = Modifier
                .weight(1f)
                .height(CELL)
                .clip(RoundedCornerShape(10.dp))
                .then(
                    when {
                        isSelected -> Modifier.background(BrandColors.navy)
                        // The selected fill takes precedence over the outlined border marking
                        // today.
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

/**
 * Three-column grid of the twelve months, using short names in the default locale.
 */
@Composable
private fun MonthPickerGrid(selectedMonth: Int, onPick: (Int) -> Unit) {
    // The names are built once, while this grid stays in the composition, using the locale at that
    // moment.
    val months = remember {
        Month.values().map { it.getDisplayName(TextStyle.SHORT, Locale.getDefault()) }
    }
    // Four rows of three months. The month number is r * 3 + c + 1, so row 2, column 1 is 8
    // (August).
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

/**
 * Scrollable list of 81 years centred on selectedYear. Tapping a year reports it.
 */
@Composable
private fun YearPickerList(selectedYear: Int, onPick: (Int) -> Unit) {
    // Spans selectedYear − 40 to selectedYear + 40 and is rebuilt whenever the draft year changes.
    val years = remember(selectedYear) { ((selectedYear - 40)..(selectedYear + 40)).toList() }
    // The selected year is at index 40, so opening at index 38 places it as the third visible row.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(
        initialFirstVisibleItemIndex = (years.indexOf(selectedYear) - 2).coerceAtLeast(0),
    )
    LazyColumn(
        modifier = Modifier.fillMaxWidth().height(6 * CELL),
        state = listState,
    ) {
        // Keyed by the year value, so rows keep their identity when the range is rebuilt around a
        // new year.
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
/** Small rounded, outlined square button showing a navy month-navigation icon. */
@Composable
private fun MonthArrow(icon: Int, onClick: () -> Unit) {
    Box(
        Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, BrandColors.navy.copy(alpha = 0.14f), RoundedCornerShape(9.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Passes a null content description, so the arrow icon itself gives screen readers no
        // label.
        Icon(painterResource(icon), contentDescription = null, Modifier.size(15.dp), tint = BrandColors.navy)
    }
}
// The date and time sheet's dial column and its clear button.
// The dial row height is ROW; the centred row is read through dialColumnCentre.

/** Index of the centred row of a dial column. */
private fun dialColumnCentre(centre: State<Int>): Int = centre.value

/**
 * Dial row whose opacity and weight fade with its distance from the centred row. The centred row
 * uses cream text, which stands out on the navy pill behind it.
 */
@Composable
private fun LazyItemScope.dialColumnItem(
    values: List<Int>,
    centre: State<Int>,
    noTimeLabel: String,
    i: Int,
) {
    // A value of -1 is drawn as a dash, and noTimeLabel is given to screen readers as its content
    // description.
    val v = values[i]
    // Distance of this row from the centred row; drives emphasis and fading.
    val d = abs(i - dialColumnCentre(centre))
    Box(Modifier.height(ROW).fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = if (v == -1) "–" else "%02d".format(v),
            modifier = Modifier.alpha(
                when (d) {
                    // Opacity steps by distance from the centre. For example, a row two rows away
                    // gets 0.42, and rows three or more away get 0.16.
                    0 -> 1f
                    1 -> 0.72f
                    2 -> 0.42f
                    else -> 0.16f
                },
            ).semantics(properties = remember<SemanticsPropertyReceiver.() -> Unit>(v, noTimeLabel) {
                {
                    // The semantics block is remembered per value and label, so the same lambda
                    // instance is reused across recompositions.
                    if (v == -1) contentDescription = noTimeLabel
                }
            }),
            fontSize = 14.sp,
            fontWeight = if (d == 0) FontWeight.Medium else FontWeight.Normal,
            color = if (d == 0) BrandColors.cream else BrandColors.navy,
        )
    }
}

/** Outlined, full-width clear button. */
@Composable
private fun ClearButton(enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    val ring = BorderStroke(1.dp, BrandColors.navy.copy(alpha = 0.18f))
    val buttonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = Color.White,
        contentColor = BrandColors.navy,
    )
    // Full-width outlined button with a white container and a 46 dp minimum height. When disabled,
    // its colours come from the outlinedButtonColors defaults.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        border = ring,
    ) {
        Text("Clear")
    }
}
// Month grid helpers of the date-time sheet: reading and writing the mode and
// draft month/year state, applying a chosen year and month, and the click
// handlers for moving between months, years and view modes.

private fun readMode(modeDelegate: MutableState<CalendarMode>) = modeDelegate.value

/**
 * Each read/write helper goes straight to the given state holder's value, so the caller owns the
 * state these helpers change.
 */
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

/**
 * Same commit as the year view's callback in MonthGrid: build the year-month, clamp the day,
 * report the month and then the date, and return to days.
 */
private fun applyYearMonth(
    selected: LocalDate,
    onMonthChange: (YearMonth) -> Unit,
    onSelect: (LocalDate) -> Unit,
    modeDelegate: MutableState<CalendarMode>,
    year: Int,
    monthValue: Int,
) {
    // YearMonth.of throws DateTimeException if monthValue is outside 1 to 12.
    val ym = YearMonth.of(year, monthValue)
    // Keep the selected day, clamped to the length of the new month
    val day = selected.dayOfMonth.coerceAtMost(ym.lengthOfMonth())
    onMonthChange(ym)
    onSelect(ym.atDay(day))
    writeMode(modeDelegate, CalendarMode.DAYS)
}

/**
 * Moves the shown month through the caller. minusMonths also rolls the year, so January 2024
 * becomes December 2023.
 */
private fun showPreviousMonth(onMonthChange: (YearMonth) -> Unit, month: YearMonth) {
    onMonthChange(month.minusMonths(1L))
}

// Seeds the draft month and year from the shown month and opens the month picker
private fun openMonthPicker(
    month: YearMonth,
    draftMonthDelegate: MutableIntState,
    draftYearDelegate: MutableIntState,
    modeDelegate: MutableState<CalendarMode>,
) {
    // The drafts are seeded from the shown month before the mode changes, so the month view opens
    // on the current month and year.
    writeDraftMonth(draftMonthDelegate, month.monthValue)
    writeDraftYear(draftYearDelegate, month.year)
    writeMode(modeDelegate, CalendarMode.MONTHS)
}

private fun showNextMonth(onMonthChange: (YearMonth) -> Unit, month: YearMonth) {
    onMonthChange(month.plusMonths(1L))
}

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

/**
 * Stores the chosen month as the draft and opens the year view. Nothing is reported to the caller
 * until a year is picked.
 */
private fun pickMonth(
    draftMonthDelegate: MutableIntState,
    modeDelegate: MutableState<CalendarMode>,
    month: Int,
) {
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
    // Combines the picked year with the drafted month and commits both through applyYearMonth.
    applyYearMonth(selected, onMonthChange, onSelect, modeDelegate, year, readDraftMonth(draftMonthDelegate))
}
