/*
 * Carries a partial trip-plan update decoded with kotlinx.serialization, where a blank string,
 * empty list or null addresses reads as no value for that field. hasChanges reports whether at
 * least one content field holds something.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that omits any key still decodes, with keys
 * matching these snake_case names as written. In hasChanges, isNotBlank ignores whitespace-only
 * strings, so a pace of "  " counts as no change. Addresses are unset when null or an empty list.
 * A payload holding only an action such as "restore" and a snapshot id returns false.
 */
@Serializable
data class PlanUpdateDto(
    val action: String = "none",
    val title: String = "",
    val interests: String = "",
    val pace: String = "",
    val pace_note: String = "",
    val start_date: String = "",
    val end_date: String = "",
    val dates_notes: String = "",
    val short_description: String = "",
    val stop_names: List<String> = emptyList(),
    val places: List<PlaceDto> = emptyList(),
    val addresses: List<TripAddressDto>? = null,
    val itinerary_schedule: String = "",
    val rolling_summary: String = "",
    val notes: String = "",
    val start_time: String = "",
    val end_time: String = "",
    val transport_notes: String = "",
    val transport_plan_kind: String = "",
    val transport_mode: String = "",
    val max_hours_on_road: String = "",
    val transport_legs: List<TransportLegDto> = emptyList(),
    val places_reason: String = "",
    val restore_snapshot_id: Long? = null,
) {
    /** action, places_reason and restore_snapshot_id are not counted as changes. */
    fun hasChanges(): Boolean =
        title.isNotBlank() ||
            interests.isNotBlank() ||
            pace.isNotBlank() ||
            pace_note.isNotBlank() ||
            start_date.isNotBlank() ||
            end_date.isNotBlank() ||
            dates_notes.isNotBlank() ||
            short_description.isNotBlank() ||
            stop_names.isNotEmpty() ||
            itinerary_schedule.isNotBlank() ||
            rolling_summary.isNotBlank() ||
            notes.isNotBlank() ||
            start_time.isNotBlank() ||
            end_time.isNotBlank() ||
            transport_notes.isNotBlank() ||
            transport_plan_kind.isNotBlank() ||
            transport_mode.isNotBlank() ||
            max_hours_on_road.isNotBlank() ||
            places.isNotEmpty() ||
            !addresses.isNullOrEmpty() ||
            transport_legs.isNotEmpty()
}
