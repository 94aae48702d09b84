package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import java.time.LocalTime

private val PILL_H = 40.dp // the selection pill
private const val NO_TIME = -1 // sentinel: value row "No time set"

// ── Time dial: two scrolling columns (hour / 10-minutes) over a centered selection pill.
@Composable
private fun TimeDial(
    time: LocalTime?,
    onTimeChange: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
) {
    // NO_TIME is appended last, so the placeholder is index 24 for hours and index 6 for minutes.
    val items = remember { List(24) { it } + NO_TIME }
    val minutes = remember { (0..50 step 10).toList() + NO_TIME }

    // The column selection is local. When no time is set nothing is picked —
    // the columns show the "No time set" placeholder instead of a default hour/minute.
    var hour by remember { mutableIntStateOf(time?.hour ?: NO_TIME) }
    // Rounds down to the 10-minute step so the value matches an entry in `minutes`, e.g. 14:37
    // gives 30.
    var minute by remember { mutableIntStateOf(time?.let { it.minute / 10 * 10 } ?: NO_TIME) }

    // indexOf returns -1 for a value not in the list, and the coercion falls back to the first
    // row.
    val hourState = rememberLazyListState(items.indexOf(hour).coerceAtLeast(0))
    val minState = rememberLazyListState(minutes.indexOf(minute).coerceAtLeast(0))

    // The column callbacks read `onTimeChange` through this state, so they always call the latest
    // callback passed in.
    val onTimeChangeState = rememberUpdatedState(onTimeChange)
    val noTimeLabel = stringResource(R.string.datetime_no_time_set)

    // Mirror external changes of `time` into the columns.
    LaunchedEffect(time) {
        if (time == null) {
            // Skip when the dial is already clear.
            if (hour == NO_TIME && minute == NO_TIME) return@LaunchedEffect
            hour = NO_TIME
            minute = NO_TIME
            hourState.scrollToItem(items.indexOf(NO_TIME).coerceAtLeast(0))
            minState.scrollToItem(minutes.indexOf(NO_TIME).coerceAtLeast(0))
        } else {
            val h = time.hour
            val m = time.minute / 10 * 10
            // When the new time equals the dial's own pick (the parent echoing back a value the
            // dial just emitted), skipping avoids a needless scroll of the columns.
            if (h == hour && m == minute) return@LaunchedEffect
            hour = h
            minute = m
            hourState.scrollToItem(items.indexOf(h).coerceAtLeast(0))
            minState.scrollToItem(minutes.indexOf(m).coerceAtLeast(0))
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, BrandColors.hairline, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the columns so the text rows sit on top of the navy pills.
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
                // LocalTime.of rejects NO_TIME (-1), so no time is emitted while either column
                // rests on "No time set".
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
            DialColumn(minutes, minState, noTimeLabel, Modifier.weight(1f)) { v ->
                minute = v
                // Same guard as the hour column. Picking "No time set" here only clears the local
                // minute and emits nothing.
                if (hour != NO_TIME && v != NO_TIME) onTimeChangeState.value(LocalTime.of(hour, v))
            }
        }
    }
}
