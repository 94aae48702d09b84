/*
 * Maps priority scores and dwell minutes to localized labels. Also builds the linger step list,
 * and snaps any duration to the index of its nearest step.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.lanvotia.anyaudioguide.R

/**
 * Bands are tested in ascending order and the first match wins, so 10 or below (negatives too) is
 * the lowest label and 70 gives the nice label.
 */
@Composable
fun priorityLabel(priority: Int): String = when {
    priority <= 10 -> stringResource(R.string.plan_entry_priority_dont_want)
    priority <= 25 -> stringResource(R.string.plan_entry_priority_not_interested)
    priority <= 50 -> stringResource(R.string.plan_entry_priority_optional)
    priority <= 65 -> stringResource(R.string.plan_entry_priority_maybe)
    priority <= 80 -> stringResource(R.string.plan_entry_priority_nice)
    priority <= 90 -> stringResource(R.string.plan_entry_priority_worth)
    else -> stringResource(R.string.plan_entry_priority_must_see)
}

@Composable
fun dwellLabel(minutes: Int): String = when {
    minutes <= 20 -> stringResource(R.string.plan_entry_dwell_quick, minutes)
    minutes <= 60 -> stringResource(R.string.plan_entry_dwell_solid, minutes)
    else -> {
        // Past an hour, the minutes split into hours and remainder: 150 gives 2 and 30, while 120
        // uses the hours-only string.
        val h = minutes / 60
        val m = minutes % 60
        if (m == 0) stringResource(R.string.plan_entry_dwell_linger_h, h)
        else stringResource(R.string.plan_entry_dwell_linger_hm, h, m)
    }
}

/** Linger duration steps in minutes (10 min … 8 h, coarser past 2 h). */
fun lingerMinutesSteps(): List<Int> = buildList {
    for (m in 10..120 step 10) add(m)
    for (m in 135..240 step 15) add(m)
    for (m in 270..480 step 30) add(m)
}

/**
 * Only a strictly smaller distance replaces the best index, so ties keep the lower step (15 gives
 * index 0) and an empty list gives 0.
 */
fun nearestLingerIndex(minutes: Int, steps: List<Int>): Int {
    var best = 0
    var bestDist = Int.MAX_VALUE
    steps.forEachIndexed { i, m ->
        val d = kotlin.math.abs(m - minutes)
        if (d < bestDist) {
            bestDist = d
            best = i
        }
    }
    return best
}
