/*
 * Serializable tour plan in which only profile is required; the other fields decode to empty when
 * absent from input.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TourPlanDto(
    val profile: TripProfileDto,
    val committed_stops: List<PlaceDto> = emptyList(),
    val itinerary_schedule: String = "",
    val rolling_summary: String = ""
)
