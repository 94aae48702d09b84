/*
 * Describes one trip as the server sends it, as a kotlinx.serialization data class that decodes a
 * JSON object into typed fields and nested place, address and transport-leg lists. The payload is
 * kept as an undecoded JsonElement, and dates and times stay as plain strings.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ServerTripDto(
    val id: Long,
    val title: String = "",
    val client_uuid: String? = null,
    val payload: JsonElement? = null,
    val revision: Int = 0,
    val graphic_id: Long? = null,
    val graphic_url: String? = null,
    val graphic_name: String? = null,
    val graphic_description: String? = null,
    val owner_id: Long? = null,
    val role: String? = null,
    val shared: Boolean = false,
    val tour_start_intro_played: Boolean = false,
    val show_stop_advance_bar: Boolean = true,
    val short_description: String = "",
    val rolling_summary: String = "",
    val interests: String = "",
    val pace: String = "",
    val start_date: String? = null,
    val end_date: String? = null,
    val transport_notes: String? = null,
    val transport_plan_kind: String? = null,
    val transport_mode: String? = null,
    val max_hours_on_road: String? = null,
    val pace_note: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val dates_notes: String? = null,
    val notes: String? = null,
    val tour_scope: String = "TRIP",
    val places: List<PlaceDto> = emptyList(),
    val addresses: List<TripAddressDto> = emptyList(),
    val transport_legs: List<TransportLegDto> = emptyList(),
    val itinerary_schedule_text: String? = null,
    val updated_at: String? = null,
    val last_opened_at: String? = null,
)
