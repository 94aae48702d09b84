package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.PlaceEntity

/** Determines the number of itinerary day chips by finding the max itineraryDay, at least 1. */
private class DayChipCounter {
    /**
     * The fold starts at 1, so an empty list still gives one chip. Days 2 and 3 give 3.
     */
    suspend operator fun invoke(rows: List<PlaceEntity>, start: String): Int =
        rows.fold(1) { acc, place ->
            maxOf(acc, TourMapViewModel.itineraryDay(place, start))
        }
}
