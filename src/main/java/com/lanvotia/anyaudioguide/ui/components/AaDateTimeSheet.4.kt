package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged

private val ROW = 58.dp

/** "No time" (-1) before 00 then 00..23 (hour) / 00..55 by 5s (minute). */
internal val HOUR_VALUES = listOf(-1) + (0..23).toList()
internal val MINUTE_VALUES: List<Int> = listOf(-1) + (0..55).step(5).toList()

/** Hour and minute wheels; reports the chosen time, or null when either wheel is on "no time". */
@Composable
fun TimeDial(
    initialHour: Int?,
    initialMinute: Int?,
    noTimeLabel: String = "No time",
    onTimeChange: (LocalTime?) -> Unit,
) {
    // The latest callback is read at call time, so a new lambda from the caller is used without
    // resetting the wheels.
    val onTimeChangeLatest by rememberUpdatedState(onTimeChange)
    var hour by rememberSaveable { mutableIntStateOf(initialHour ?: -1) }
    var minute by rememberSaveable { mutableIntStateOf(initialMinute ?: -1) }

    // Store both halves, resolve a sentinel pair to a null time, and hand it to the caller.
    fun commit(h: Int, m: Int) {
        hour = h
        minute = m
        // Both values come from the lists, so LocalTime.of only sees hours 0..23 and minutes
        // 0..55.
        onTimeChangeLatest(if (h == -1 || m == -1) null else LocalTime.of(h, m))
    }

    // indexOf gives -1 for a value not in the list, such as minute 7. The wheel then starts on the
    // "no time" row, while the state keeps 7 until the wheel settles.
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
    val haptics = LocalHapticFeedback.current
    val onSettleLatest by rememberUpdatedState(onSettle)

    /** Index of the visible item whose centre is nearest the viewport centre. */
    fun centredIndex(): Int {
        val info = state.layoutInfo
        if (info.visibleItemsInfo.isEmpty()) return 0
        val mid = (info.viewportStartOffset + info.viewportEndOffset) / 2
        return info.visibleItemsInfo
            .minByOrNull { abs(it.offset + it.size / 2 - mid) }
            ?.index ?: 0
    }

    // Derived, so rows recompose only when the centred index changes, not on every scrolled pixel.
    val centre by remember { derivedStateOf { centredIndex() } }
    // Tick as each row passes the centre.
    LaunchedEffect(state) {
        snapshotFlow { centredIndex() }
            .distinctUntilChanged()
            .collect { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
    }
    // When scrolling stops, hand the centred value to the caller.
    LaunchedEffect(state) {
        // The first value seen is false, so the centred value is also reported once when this
        // effect starts, not only after a scroll.
        snapshotFlow { state.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (!scrolling) {
                    // centredIndex falls back to 0 when nothing is visible, and getOrElse keeps
                    // any out-of-range index from throwing.
                    onSettleLatest(values.getOrElse(centredIndex()) { values.first() })
                }
            }
    }
    // Seven rows tall, with three rows of padding above and below, so the first and last values
    // can still scroll to the middle row: 7 × 58dp = 406dp, with 174dp of padding on each side.
    LazyColumn(
        modifier = modifier.height(ROW * 7),
        state = state,
        contentPadding = PaddingValues(vertical = ROW * 3),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = rememberSnapFlingBehavior(state),
    ) {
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
