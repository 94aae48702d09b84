package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Place coordinates, address, and optional maps place id / search term.
 * All fields are optional and default to null.
 */
@Serializable
data class PlaceLocationDto(
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val maps_place_id: String? = null,
    val maps_place_search_term: String? = null,
)
