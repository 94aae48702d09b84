/*
 * Holds one place record in a serializable form, with one property per field and a nested location
 * object; property names are used as the serialized keys as written.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding works when any key is absent: for example, a missing
 * name becomes an empty string, type becomes STOP, priority becomes 50, remove becomes false, and
 * nullable fields become null.
 */
@Serializable
data class PlaceDto(
    val id: Long? = null,
    val trip_id: Long? = null,
    val type: String = "STOP",
    val sort_order: Int = 0,
    val name: String = "",
    val maps_place_id: String? = null,
    val maps_place_search_term: String? = null,
    val worth_looking_up_on_maps: Boolean = true,
    val lat: Double? = null,
    val lng: Double? = null,
    val arrive_date: String? = null,
    val arrive_time: String? = null,
    val leave_date: String? = null,
    val leave_time: String? = null,
    val datetime_note: String? = null,
    val day_number: Int? = null,
    val priority: Int = 50,
    val status: String? = null,
    val dwell_minutes: Int? = null,
    val travel_there_using_transport_mode: String? = null,
    val travel_duration_s: Double? = null,
    val travel_distance_m: Double? = null,
    val detour_meters: Int? = null,
    val address: String? = null,
    val address_id: Long? = null,
    val location: PlaceLocationDto? = null,
    val note: String? = null,
    val remove: Boolean = false
)
