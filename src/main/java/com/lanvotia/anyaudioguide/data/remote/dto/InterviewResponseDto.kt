/*
 * Holds one interview turn's reply as a kotlinx.serialization data class: the spoken text, status
 * flags, optional trip details and the user and assistant message objects.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InterviewResponseDto(
    val spoken_text: String,
    val interview_complete: Boolean = false,
    val awaiting_confirm: Boolean = false,
    val extend_answer_cap: Boolean = false,
    val title: String? = null,
    val interests: String? = null,
    val pace: String? = null,
    val pace_note: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val dates_notes: String? = null,
    val tour_scope: String? = null,
    val stop_names: List<String> = emptyList(),
    val places: List<PlaceDto> = emptyList(),
    val addresses: List<TripAddressDto>? = null,
    val transport_legs: List<InterviewTransportLegDto> = emptyList(),
    val itinerary_schedule: String? = null,
    val rolling_summary: String? = null,
    val short_description: String? = null,
    val notes: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val transport_notes: String? = null,
    val transport_plan_kind: String? = null,
    val transport_mode: String? = null,
    val max_hours_on_road: String? = null,
    val invalid_answer: Boolean = false,
    val end_reason: String? = null,
    val interview_incomplete_rationale: String? = null,
    val transport_mode_rationale: String? = null,
    val client_actions: List<String> = emptyList(),
    val user_message: ServerMessageDto? = null,
    val assistant_message: ServerMessageDto? = null,
)
