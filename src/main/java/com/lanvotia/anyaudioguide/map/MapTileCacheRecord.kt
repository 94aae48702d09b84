/*
 * Serializable record of a trip's tile cache time, stop count and the trip's update time.
 */
package com.lanvotia.anyaudioguide.map

import kotlinx.serialization.Serializable

@Serializable
data class MapTileCacheRecord(
    val tripId: Long,
    val tripTitle: String,
    val stopCount: Int,
    val cachedAtMs: Long,
    val tripUpdatedAtMs: Long,
)
