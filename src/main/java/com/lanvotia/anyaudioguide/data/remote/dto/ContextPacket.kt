/*
 * Bundles a tour plan with stops, schedule, conversation summary, recent turns, the user's message
 * and location into one serializable packet.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only tourPlan is required; with kotlinx.serialization's default settings, the other properties
 * may be absent from input and then take their empty or null defaults.
 */
@Serializable
data class ContextPacket(
    val tourPlan: TourPlanDto,
    val committedStops: List<PlaceDto> = emptyList(),
    val itinerarySchedule: String = "",
    val rollingSummary: String = "",
    val recentTurns: List<TurnDto> = emptyList(),
    val userMessage: String = "",
    val hasImage: Boolean = false,
    val currentStop: PlaceDto? = null,
    val nextStop: PlaceDto? = null,
    val userLocation: UserLocationDto? = null,
)
