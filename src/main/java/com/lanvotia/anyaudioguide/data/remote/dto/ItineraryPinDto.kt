/*
 * Holds one itinerary pin, encoded to or decoded from JSON with kotlinx.serialization.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode; day falls back to 1.
 */
@Serializable
data class ItineraryPinDto(
    val id: String = "",
    val day: Int = 1,
    val label: String = "",
    val time_hint: String? = null,
    val stop_name: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val dwell_minutes: Int? = null,
)
