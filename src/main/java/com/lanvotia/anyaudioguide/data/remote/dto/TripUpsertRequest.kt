package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Trip upsert request body. [payload] and the child lists are left out of the output when null. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TripUpsertRequest(
    val client_uuid: String,
    val title: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val payload: TripPayloadDto? = null,
    val short_description: String? = null,
    val rolling_summary: String? = null,
    val interests: String? = null,
    val pace: String? = null,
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
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val places: List<PlaceDto>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val addresses: List<TripAddressDto>? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val transport_legs: List<TransportLegDto>? = null,
    val revision: Int = 0,
)
