package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import com.lanvotia.anyaudioguide.map.ItineraryDay
import java.time.LocalDate
import java.util.Locale

/** Parse arrive time for sorting (clock time, "morning", "afternoon", etc.). */
fun arriveTimeSortMinutes(raw: String?): Int {
    val t = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // Blank or missing times sort after every recognised time, so position falls back to list
    // order.
    if (t.isEmpty()) return Int.MAX_VALUE - 1

    // A clock time anywhere in the text wins over words, so "morning 8:30" gives 510.
    val clock = CLOCK_IN_TEXT.find(t)
    if (clock != null) {
        // Out-of-range values are clamped, so "25:99" gives 23*60+59 = 1439.
        val h = clock.groupValues[1].toInt().coerceIn(0, 23)
        val m = clock.groupValues[2].toInt().coerceIn(0, 59)
        return h * 60 + m
    }

    // "afternoon" contains "noon", so it must be checked first.
    return when {
        "morning" in t -> 9 * 60
        "afternoon" in t -> 15 * 60
        "noon" in t || "midday" in t -> 12 * 60
        "evening" in t -> 18 * 60
        "night" in t || "late" in t -> 22 * 60
        else -> Int.MAX_VALUE - 1
    }
}

/**
 * An explicit arrive date wins over the day number; entries with neither sort last.
 */
private fun planEntrySortDate(entry: PlanEntry, tripStartDate: String): LocalDate {
    TourDateFormats.parseLocalDate(entry.arriveDate)?.let { return it }
    return dayNumberToDate(tripStartDate, entry.day) ?: LocalDate.MAX
}

private fun dayNumberToDate(startDate: String, day: Int?): LocalDate? {
    // Day 1 is the start date itself, so day 3 is the start plus two days.
    if (day == null || day < 1 || startDate.isBlank()) return null
    val start = TourDateFormats.parseLocalDate(startDate) ?: return null
    return start.plusDays((day - 1).toLong())
}

/** Sort itinerary for review: day 1 before day 7, then arrive time, then list order. */
fun List<PlanEntry>.sortedForReviewItinerary(tripStartDate: String): List<PlanEntry> {
    // The original index is the final key, so entries that tie otherwise keep their list order.
    return withIndex()
        .sortedWith(
            compareBy(
                { planEntrySortDate(it.value, tripStartDate) },
                { arriveTimeSortMinutes(it.value.arriveTime) },
                { it.index },
            ),
        )
        .map { it.value }
}

/** Sort saved draft stops for a trip (by visit date / day, then arrive time). */
fun List<DraftStop>.sortedForSavedItinerary(tripStartDate: String?): List<DraftStop> {
    return withIndex()
        .sortedWith(
            compareBy(
                { draftStopSortDate(it.value, tripStartDate) },
                { arriveTimeSortMinutes(it.value.timeHint) },
                { it.index },
            ),
        )
        .map { it.value }
}

private fun draftStopSortDate(stop: DraftStop, tripStartDate: String?): LocalDate {
    TourDateFormats.parseLocalDate(stop.visitDate)?.let { return it }
    return dayNumberToDate(tripStartDate ?: "", stop.day) ?: LocalDate.MAX
}

/** Map/list order for POIs: trip date, then arrive time, then sort order, then list order. */
fun List<PlaceEntity>.sortedForMapDisplay(tripStartDate: String?): List<PlaceEntity> {
    return withIndex()
        .sortedWith(
            compareBy(
                { placeSortDate(it.value, tripStartDate) },
                { arriveTimeSortMinutes(it.value.arriveTime) },
                { it.value.sortOrder },
                { it.index },
            ),
        )
        .map { it.value }
}

/**
 * Trip-wide stop numbers (1, 2, 3…) keyed by place id.
 * When [selectedDay] > 0, only stops on that day are numbered (still 1-based).
 */
fun tripWideStopNumbers(
    stops: List<PlaceEntity>,
    tripStartDate: String?,
    selectedDay: Int = 0,
): Map<Long, Int> {
    // Numbers follow map display order, and a day filter restarts numbering at 1.
    val ordered = stops.sortedForMapDisplay(tripStartDate)
    val filtered =
        if (selectedDay <= 0) {
            ordered
        } else {
            ordered.filter { ItineraryDay.resolve(it.day, it.arriveDate, tripStartDate) == selectedDay }
        }
    // If ids repeat, toMap keeps the later entry's number.
    return filtered.mapIndexed { index, p -> p.id to index + 1 }.toMap()
}

private fun placeSortDate(stop: PlaceEntity, tripStartDate: String?): LocalDate {
    TourDateFormats.parseLocalDate(stop.arriveDate)?.let { return it }
    return dayNumberToDate(tripStartDate ?: "", stop.day) ?: LocalDate.MAX
}

/**
 * One or two hour digits and exactly two minute digits, matched anywhere in the text.
 */
private val CLOCK_IN_TEXT = Regex("""(\d{1,2}):(\d{2})""")
