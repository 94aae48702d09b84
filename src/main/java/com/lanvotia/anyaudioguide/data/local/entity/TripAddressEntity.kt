/*
 * Holds one address linked to a trip, with optional coordinates and map place lookup data.
 */
package com.lanvotia.anyaudioguide.data.local.entity

/**
 * Only tripId is required; every other value may stay null.
 */
data class TripAddressEntity(
    val id: Long = 0,
    val tripId: Long,
    val serverAddressId: Long? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val mapsPlaceId: String? = null,
    val mapsPlaceSearchTerm: String? = null
)
