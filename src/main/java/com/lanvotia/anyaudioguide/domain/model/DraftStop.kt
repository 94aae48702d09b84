/*
 * Holds one draft stop as an immutable value: its name plus optional scheduling, coordinates, maps
 * lookup, travel and address details.
 */
package com.lanvotia.anyaudioguide.domain.model

/**
 * Only name is required; day defaults to 1, priority to 50, worthLookingUpOnMaps to true, note to
 * empty, and the rest to null, so a stop can be built from a name and refined with named arguments
 * or copy().
 */
data class DraftStop(
    val name: String,
    val day: Int? = 1,
    val priority: Int = 50,
    val dwellMinutes: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val visitDate: String? = null,
    val visitEndDate: String? = null,
    val timeHint: String? = null,
    val serverPlaceId: Long? = null,
    val mapsPlaceId: String? = null,
    val mapsPlaceSearchTerm: String? = null,
    val worthLookingUpOnMaps: Boolean = true,
    val leaveTime: String? = null,
    val datetimeNote: String? = null,
    val status: String? = null,
    val travelThereUsingTransportMode: String? = null,
    val travelDurationS: Double? = null,
    val travelDistanceM: Double? = null,
    val detourMeters: Int? = null,
    val address: String? = null,
    val addressId: Long? = null,
    val note: String = ""
)
