package com.lanvotia.anyaudioguide.domain.model

import java.util.UUID

data class PlanEntry(
    val localId: String = UUID.randomUUID().toString(),
    val type: PlanEntryType,
    val name: String,
    val serverPlaceId: Long? = null,
    val mapsPlaceId: String? = null,
    val mapsPlaceSearchTerm: String? = null,
    val worthLookingUpOnMaps: Boolean = true,
    val latitude: Double? = null,
    val longitude: Double? = null,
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
    val note: String = "",
) {
    /**
     * True only for a non-blank address; an entry with latitude and longitude but no address still
     * reports false.
     */
    val hasLocation: Boolean get() = !address.isNullOrBlank()
    /**
     * A null status gives false, and any letter case of "CURRENT" matches.
     */
    val isCurrent: Boolean get() = status.equals("CURRENT", ignoreCase = true)

    /**
     * Copying keeps localId, so the entry keeps its identity.
     */
    fun withType(next: PlanEntryType): PlanEntry = copy(type = next)
}
