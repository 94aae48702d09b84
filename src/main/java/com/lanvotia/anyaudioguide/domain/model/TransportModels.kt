package com.lanvotia.anyaudioguide.domain.model

import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Trip days (1..N) not covered by any transport leg; only for multiple-leg plans. */
fun uncoveredDays(
    planKind: TransportPlanKind,
    startDate: String?,
    endDate: String?,
    stops: List<DraftStop>,
    legs: List<DraftTransportLeg>,
): List<Int> {
    if (planKind != TransportPlanKind.MULTIPLE) return emptyList()
    val start = TourDateFormats.parseLocalDate(startDate) ?: return emptyList()
    val end = TourDateFormats.parseLocalDate(endDate) ?: return emptyList()
    if (end.isBefore(start)) return emptyList()
    // The range is inclusive, so a trip starting and ending on the same date has 1 day, and three
    // days apart gives 4.
    val tripDays = ChronoUnit.DAYS.between(start, end).toInt() + 1
    if (tripDays < 1) return emptyList()

    val coveredDays = mutableSetOf<Int>()
    fun dayOf(stop: DraftStop?): Int? {
        if (stop == null) return null
        stop.visitDate?.let { v ->
            TourDateFormats.parseLocalDate(v)?.let { d ->
                val n = ChronoUnit.DAYS.between(start, d).toInt() + 1
                // A visit date that parses but falls before the trip start returns null here and
                // does not fall back to stop.day.
                return n.takeIf { it >= 1 }
            }
        }
        stop.day?.takeIf { it >= 1 }?.let { return it }
        return null
    }
    fun findStop(legFromId: Long?, legFromName: String?): DraftStop? {
        // An id match wins over a name match. Names compare trimmed and case-insensitive, and the
        // first matching stop is used.
        if (legFromId != null) stops.find { it.serverPlaceId == legFromId }?.let { return it }
        val nn = legFromName?.trim()?.lowercase().orEmpty()
        if (nn.isNotEmpty()) stops.find { it.name?.trim()?.lowercase() == nn }?.let { return it }
        return null
    }
    for (leg in legs) {
        val window = leg.normalizedDateWindow()
        // A leg's own date window takes precedence over its stops' days. Dates outside the trip
        // range are ignored.
        if (window != null) {
            val (s, e) = window
            var d = s
            while (!d.isAfter(e)) {
                val n = ChronoUnit.DAYS.between(start, d).toInt() + 1
                if (n in 1..tripDays) coveredDays.add(n)
                d = d.plusDays(1)
            }
            continue
        }
        val fromStop = findStop(leg.fromServerPlaceId, leg.fromStopName)
        val toStop = findStop(leg.toServerPlaceId, leg.toStopName)
        val a = dayOf(fromStop)
        val b = dayOf(toStop)
        // Both endpoints must resolve to a day. The span is inclusive and order-independent, so
        // day 3 to day 1 covers 1, 2 and 3.
        if (a != null && b != null) {
            val lo = minOf(a, b)
            val hi = maxOf(a, b)
            for (d in lo..hi) coveredDays.add(d)
        }
    }
    return (1..tripDays).filter { it !in coveredDays }
}

/**
 * Map travel mode for rendering the route.
 *
 * For multiple-leg trips with a [selectedDay], a leg whose calendar window
 * covers that day wins; otherwise a leg bridging the first and last stop of
 * that day is used. Failing both (or without a selected day), the last leg's
 * mode is returned.
 */
fun resolveMapTravelMode(
    planKind: TransportPlanKind,
    singleMode: TransportMode,
    legs: List<DraftTransportLeg>,
    stops: List<DraftStop> = emptyList(),
    selectedDay: Int? = null,
    tripStartDate: String? = null,
): String {
    if (planKind != TransportPlanKind.MULTIPLE || legs.isEmpty()) {
        return singleMode.toMapTravelMode()
    }
    if (selectedDay != null && selectedDay > 0) {
        // Strongest signal: a leg whose calendar window covers the selected day.
        val start = tripStartDate?.trim()?.take(10)?.let {
            // Keeps only the first ten characters so a date-time value with a yyyy-MM-dd prefix
            // still parses.
            runCatching { LocalDate.parse(it) }.getOrNull()
        }
        if (start != null) {
            val date = start.plusDays((selectedDay - 1).toLong())
            // When windows overlap, the latest leg in the list wins.
            val covering = legs.lastOrNull { it.coversCalendarDate(date) }
            if (covering != null) return covering.mode.toMapTravelMode()
        }
        // Fallback: derive the route from the selected day's stops and find the
        // leg bridging them.
        if (stops.isNotEmpty()) {
            val dayStops = stops.filter {
                (dayNumberFromArrive(tripStartDate, it.visitDate) ?: it.day ?: 1) == selectedDay
            }
            if (dayStops.size >= 2) {
                val from = dayStops.first()
                val to = dayStops.last()
                val match = legs.lastOrNull { leg ->
                    val fromMatch = (leg.fromServerPlaceId != null && leg.fromServerPlaceId == from.serverPlaceId) ||
                        leg.fromStopName?.equals(from.name, ignoreCase = true) == true
                    val toMatch = (leg.toServerPlaceId != null && leg.toServerPlaceId == to.serverPlaceId) ||
                        leg.toStopName?.equals(to.name, ignoreCase = true) == true
                    fromMatch && toMatch
                }
                if (match != null) return match.mode.toMapTravelMode()
            }
        }
    }
    // No day selected (or no leg for it): show the last leg's mode.
    return legs.last().mode.toMapTravelMode()
}

/**
 * Modes that parse to the same TransportMode agree, such as "driving" and "CAR". Otherwise the
 * strings are compared case-insensitively, for example "none" and "NONE".
 */
fun mapRouteModeAgrees(requested: String, routeMode: String): Boolean {
    val requestedMode = TransportMode.fromRaw(requested)
    val effectiveMode = TransportMode.fromRaw(routeMode)
    if (requestedMode != null && effectiveMode != null) return requestedMode == effectiveMode
    return requested.equals(routeMode, ignoreCase = true)
}

/** Keeps legs whose endpoints are unset or still match one of [remainingStops] by id or name. */
fun pruneTransportLegsForStops(
    legs: List<DraftTransportLeg>,
    remainingStops: List<DraftStop>,
): List<DraftTransportLeg> {
    val ids = remainingStops.mapNotNull { it.serverPlaceId }.toSet()
    val names = remainingStops.mapNotNull { stop ->
        stop.name?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }.toSet()
    return legs.filter { leg ->
        fun matchesStop(id: Long?, name: String?): Boolean {
            // An endpoint with neither id nor name is kept, so unset legs survive pruning.
            if (id == null && (name == null || name.isBlank())) return true
            return (id != null && id in ids) ||
                name?.trim()?.lowercase()?.let { it.isNotEmpty() && it in names } == true
        }
        matchesStop(leg.fromServerPlaceId, leg.fromStopName) &&
            matchesStop(leg.toServerPlaceId, leg.toStopName)
    }
}
