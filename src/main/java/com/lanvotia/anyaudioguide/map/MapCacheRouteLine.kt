/*
 * Describes one cached route by day and mode, with its byte size, modification time, freshness and
 * optional timestamps.
 */
package com.lanvotia.anyaudioguide.map

data class MapCacheRouteLine(
    val day: String,
    val mode: String,
    val bytes: Long,
    val lastModifiedMs: Long,
    val freshness: MapCacheFreshness,
    val computedAt: String?,
    val expiresAt: String?,
)
