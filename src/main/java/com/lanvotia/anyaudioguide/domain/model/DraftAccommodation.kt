package com.lanvotia.anyaudioguide.domain.model

/** Hotel / Airbnb / hostel. */
data class DraftAccommodation(
    val name: String,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val checkInDate: String? = null,
    val checkOutDate: String? = null,
    val notes: String? = null,
    val isCurrent: Boolean = false,
    val serverAccommodationId: Long? = null,
    val mapsPlaceId: String? = null,
    val mapsPlaceSearchTerm: String? = null,
    val worthLookingUpOnMaps: Boolean = true,
    val arriveTime: String? = null,
    val leaveTime: String? = null,
    val datetimeNote: String? = null,
    val day: Int? = null,
    val priority: Int = 50,
    val status: String? = null,
    val dwellMinutes: Int? = null,
    val travelThereUsingTransportMode: String? = null,
    val travelDurationS: Double? = null,
    val travelDistanceM: Double? = null,
    val detourMeters: Int? = null,
    val addressId: Long? = null
)
