/*
 * Picks the default 1-based map day for today within a trip's dates, or 0 when today falls outside
 * them or the start date is missing.
 */
package com.lanvotia.anyaudioguide.map

import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object MapDayDefault {
    fun selectedDay(
        today: LocalDate,
        tripStart: String?,
        tripEnd: String?,
        maxDay: Int,
    ): Int {
        val start = TourDateFormats.parseLocalDate(tripStart) ?: return 0
        // A missing end date makes a one-day trip.
        val end = TourDateFormats.parseLocalDate(tripEnd) ?: start
        if (today.isBefore(start) || today.isAfter(end)) return 0
        // The start date itself is day 1, so two days after the start gives 3.
        val dayIndex = ChronoUnit.DAYS.between(start, today).toInt() + 1
        return dayIndex.coerceIn(1, maxDay.coerceAtLeast(1))
    }
}
