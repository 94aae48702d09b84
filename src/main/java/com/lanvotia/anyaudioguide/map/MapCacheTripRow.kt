/*
 * Holds a trip's cached routes and byte total, plus an optional tile record with its freshness.
 */
package com.lanvotia.anyaudioguide.map

data class MapCacheTripRow(
    val tripId: Long,
    val tripTitle: String,
    val routeLines: List<MapCacheRouteLine>,
    val routeBytes: Long,
    val tileRecord: MapTileCacheRecord?,
    val tileFreshness: MapCacheFreshness?,
)
