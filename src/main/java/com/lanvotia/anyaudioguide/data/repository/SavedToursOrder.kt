package com.lanvotia.anyaudioguide.data.repository

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity

/**
 * Ordering for saved tours: user opens first, server
 * [TripEntity.serverUpdatedAt] as fallback, then local [TripEntity.updatedAt].
 */
object SavedToursOrder {

    /**
     * Sorts by listOrderAt, newest first, so last open time outranks server time; equal timestamps
     * put the higher id first. A null or zero timestamp falls through to the next field.
     */
    fun byServerUpdatedAt(trips: List<TripEntity>): List<TripEntity> =
        trips.sortedWith(
            compareByDescending<TripEntity> { listOrderAt(it) }
                .thenByDescending { it.id },
        )

    /** Tours not stuck in interview; the one with the latest [TripEntity.updatedAt] (then highest id). */
    fun activeFrom(trips: List<TripEntity>): TripEntity? =
        trips
            .filter { !it.interviewIncomplete }
            .maxWithOrNull(compareBy<TripEntity> { it.updatedAt }.thenBy { it.id })

    /** Sort timestamp: last opened, else server update time, else local [TripEntity.updatedAt]. */
    fun listOrderAt(trip: TripEntity): Long =
        trip.lastOpenedAt?.takeIf { it > 0L }
            ?: trip.serverUpdatedAt?.takeIf { it > 0L }
            ?: trip.updatedAt
}
