package com.lanvotia.anyaudioguide.ui.map

/**
 * A navigation destination: a name plus optional coordinates, place id and address.
 */
internal data class NavDestination(
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val placeId: String? = null,
    val address: String? = null,
)
