/*
 * Holds a serializable tour draft as plain text fields plus a list of stop names. Every property
 * has a default, so an absent field decodes to an empty or preset value.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TourDraftDto(
    val title: String = "",
    val interests: String = "",
    val pace: String = "",
    val pace_note: String = "",
    val start_date: String = "",
    val end_date: String = "",
    val dates_notes: String = "",
    val stop_names: List<String> = emptyList(),
    val itinerary_schedule: String = "",
    val rolling_summary: String = "",
    val short_description: String = "",
    val notes: String = "",
    val start_time: String = "",
    val end_time: String = "",
    val transport_notes: String = "",
    val transport_plan_kind: String = "SINGLE",
    val transport_mode: String = "CAR",
    val max_hours_on_road: String = "",
    val itinerary_empty: Boolean = true,
)
