package com.lanvotia.anyaudioguide.domain.model

import java.util.UUID

/**
 * Trip address row.
 *
 * @param serverAddressId Set when the server has stored the row.
 * @param mapsPlaceId Maps place id when linked to a Maps suggestion.
 * @param mapsPlaceSearchTerm Search term that goes with [mapsPlaceId].
 */
data class DraftTripAddress(
    val localId: String = UUID.randomUUID().toString(),
    val serverAddressId: Long? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    /** Maps place id when linked to a Maps suggestion. */
    val mapsPlaceId: String? = null,
    /** Search term that goes with [mapsPlaceId]. */
    val mapsPlaceSearchTerm: String? = null,
) {
    /** The address if not blank, else the search term if not blank, else a generic label. */
    val displayLabel: String
        get() = address?.takeIf { it.isNotBlank() }
            ?: mapsPlaceSearchTerm?.takeIf { it.isNotBlank() }
            ?: "Address"
}
