package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

/**
 * Combines pinned trips with the list of saved trips.
 */
object SavedToursRail {
    /** Number of trips shown when not expanded. */
    const val PAGE: Int = 8

    /** Pinned trips (as found in [saved]) first, then the other saved trips; capped at [PAGE] unless expanded. */
    fun apply(
        pinned: List<TripEntity>,
        saved: List<TripEntity>,
        expanded: Boolean,
    ): List<TripEntity> {
        if (expanded) {
            val pinnedIds = pinned.map { it.id }.toSet()
            // Pinned trips missing from saved are dropped; pinned order is kept.
            return pinned.mapNotNull { p -> saved.firstOrNull { it.id == p.id } } +
                saved.filterNot { it.id in pinnedIds }
        }
        if (pinned.isEmpty()) return saved.take(PAGE)
        val pinnedLive = pinned.mapNotNull { p -> saved.firstOrNull { it.id == p.id } }
        if (pinnedLive.size >= PAGE) return pinnedLive.take(PAGE)
        val pinnedLiveIds = pinnedLive.map { it.id }.toSet()
        // With 3 live pinned trips, 5 other saved trips fill the page of 8.
        val backfill = saved.filterNot { it.id in pinnedLiveIds }.take(PAGE - pinnedLive.size)
        return pinnedLive + backfill
    }

    /**
     * Never negative: total 5, loaded 8 gives 0.
     */
    fun moreCount(total: Int, loaded: Int): Int = (total - loaded).coerceAtLeast(0)
}
