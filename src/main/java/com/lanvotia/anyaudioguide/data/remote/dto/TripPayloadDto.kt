/*
 * Holds a trip's serializable data: an optional tour plan and draft, places, transport legs, a
 * rolling summary and trip settings.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when JSON omits any of these keys.
 */
@Serializable
data class TripPayloadDto(
    val tour_plan: TourPlanDto? = null,
    val draft: TourDraftDto? = null,
    val rolling_summary: String = "",
    val places: List<PlaceDto> = emptyList(),
    val transport_legs: List<TransportLegDto> = emptyList(),
    val title: String = "",
    val interests: String = "",
    val pace: String = "",
)
