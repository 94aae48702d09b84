package com.lanvotia.anyaudioguide.map

import com.lanvotia.anyaudioguide.domain.model.dayNumberFromArrive

/**
 * Resolves itinerary map day for routing — prefers trip date math from [plannedArrival].
 */
object ItineraryDay {
    /**
     * Falls back to [day], then to a "Day N" hint in [plannedArrival], then to day 1.
     */
    fun resolve(
        day: Int?,
        plannedArrival: String?,
        tripStartDate: String? = null,
    ): Int {
        // Trip date math wins even when an explicit day is given; the explicit day is used only
        // when that math yields null.
        dayNumberFromArrive(tripStartDate, plannedArrival)?.let { return it }
        day?.let { return it }
        val hint = plannedArrival?.let {
            Regex("""[Dd]ay\s+(\d+)""").find(it)?.groupValues?.getOrNull(1)?.toIntOrNull()
        }
        // A zero hint, or digits too large for Int, falls through to day 1.
        if (hint != null && hint > 0) return hint
        return 1
    }
}
