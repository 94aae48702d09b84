package com.lanvotia.anyaudioguide.data.local.dao

/** Latest message timestamp per trip. */
data class TripLastMessageAt(
    val tripId: Long,
    val lastCreatedAt: Long,
)
