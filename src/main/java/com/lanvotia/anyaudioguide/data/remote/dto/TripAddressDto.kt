/*
 * Models one trip address for kotlinx.serialization, with every field defaulting to null so absent
 * keys still decode.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names are used unchanged as the serialized keys.
 */
@Serializable
data class TripAddressDto(
    val id: Long? = null,
    val trip_id: Long? = null,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val maps_place_id: String? = null,
    val maps_place_search_term: String? = null
)
