/*
 * Carries one mentioned place's name, optional place id, coordinates and photo inputs for the
 * card.
 */
package com.lanvotia.anyaudioguide.ui.common

data class PlaceMentionUi(
    val name: String,
    val mapsPlaceId: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val showPhoto: Boolean = false,
    val photoName: String? = null,
)
