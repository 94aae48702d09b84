/*
 * Combines per-trip cache rows with a route byte total and a tile record count.
 */
package com.lanvotia.anyaudioguide.map

data class MapCacheSnapshot(
    val trips: List<MapCacheTripRow>,
    val totalRouteBytes: Long,
    val tileRecordCount: Int,
)
