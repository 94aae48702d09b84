package com.lanvotia.anyaudioguide.domain.model

import java.time.LocalDate
import java.util.UUID

/**
 * One planned segment: mode from a place (POI) to another, with optional date and time strings.
 *
 * @param serverTransportLegId Id returned by the server for this leg, if any.
 */
data class DraftTransportLeg(
    val mode: TransportMode = TransportMode.CAR,
    val fromServerPlaceId: Long? = null,
    val toServerPlaceId: Long? = null,
    val fromStopName: String? = null,
    val toStopName: String? = null,

    /** Expected as `yyyy-MM-dd`. */
    val fromDate: String? = null,
    val toDate: String? = null,
    val fromTime: String? = null,
    val toTime: String? = null,

    val notes: String? = null,

    /** Server leg id after the leg is stored remotely. */
    val serverTransportLegId: Long? = null,

    /** Local identity of the leg. */
    val localId: String = UUID.randomUUID().toString(),
) {
    /**
     * Inclusive calendar-date bounds from [fromDate] and [toDate] (`yyyy-MM-dd`), if both parse.
     * The bounds are ordered so that the earlier date comes first.
     */
    fun normalizedDateWindow(): Pair<LocalDate, LocalDate>? {
        // Only the first 10 characters are kept, so trailing text such as a time part is ignored.
        val a = fromDate?.trim()?.take(10)
        if (a.isNullOrEmpty() || !DATE_RE.matches(a)) return null
        val b = toDate?.trim()?.take(10)
        if (b.isNullOrEmpty() || !DATE_RE.matches(b)) return null
        // The pattern only checks the digit layout, so an impossible month or day still fails here
        // and yields null instead of throwing.
        val fd = runCatching { LocalDate.parse(a) }.getOrNull() ?: return null
        val td = runCatching { LocalDate.parse(b) }.getOrNull() ?: return null
        // Bounds entered in reverse are swapped, so a backwards window still covers its days.
        return if (td.isBefore(fd)) td to fd else fd to td
    }

    /** True when [day] falls inside this leg's date window (inclusive). */
    fun coversCalendarDate(day: LocalDate): Boolean {
        // A missing or unparsable bound means no day is covered.
        val w = normalizedDateWindow() ?: return false
        // Both ends are inclusive.
        return !day.isBefore(w.first) && !day.isAfter(w.second)
    }

    companion object {
        private val DATE_RE = Regex("""\d{4}-\d{2}-\d{2}""")
    }
}
