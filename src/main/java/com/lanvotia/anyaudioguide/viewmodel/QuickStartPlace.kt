package com.lanvotia.anyaudioguide.viewmodel

/** Named place with coordinates and an optional Maps place id. */
data class QuickStartPlace(
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val mapsPlaceId: String?,
)
