package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/** `GET v1/trips?limit&offset`: one page of trips, the account's active trip and the full count. */
@Serializable
data class ServerTripsResponse(
    val trips: List<ServerTripDto> = emptyList(),
    val active_trip_id: Long? = null,
    val total: Int? = null,
)
