package com.lanvotia.anyaudioguide.domain.model

/**
 * A candidate point of interest for a draft trip.
 */
data class DraftCandidatePoi(
    val name: String,

    val description: String = "",

    val latitude: Double? = null,

    val longitude: Double? = null,

    val serverPoiId: Long? = null,

    val mapsPlaceId: String? = null,

    val mapsPlaceSearchTerm: String? = null,

    val worthLookingUpOnMaps: Boolean = true,

    val arriveDate: String? = null,

    val arriveTime: String? = null,

    val leaveDate: String? = null,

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

    val address: String? = null,

    val addressId: Long? = null,
)
