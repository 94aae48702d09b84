/*
 * Models a trip profile as a data class that kotlinx.serialization can encode and decode, mostly
 * as optional text fields.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names are used as keys exactly as written, snake_case included; fields defaulting to
 * null may be absent when decoding, but title, interests and pace must be present.
 */
@Serializable
data class TripProfileDto(
    val title: String,
    val interests: String,
    val pace: String,
    val pace_note: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val dates: String? = null,
    val dates_notes: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val transport_notes: String? = null,
    val transport_plan_kind: String? = null,
    val transport_mode: String? = null,
    val max_hours_on_road: String? = null
)
