/*
 * Serializable cache of destinations with coordinates and save time; absent keys decode to zero or
 * empty.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

const val BROWSE_DESTINATIONS_CACHE_FILE = "browse_destinations.json"

@Serializable
data class BrowseLocalCache(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val savedAtMs: Long = 0,
    val destinations: List<BrowseDestinationDto> = emptyList(),
)
