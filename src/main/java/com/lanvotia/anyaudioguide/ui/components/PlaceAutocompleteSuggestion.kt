/*
 * Holds one place suggestion: two text lines plus optional coordinates, place id and distance, all
 * defaulting to null.
 */
package com.lanvotia.anyaudioguide.ui.components

data class PlaceAutocompleteSuggestion(
    val primary: String,
    val secondary: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val placeId: String? = null,
    val distance: String? = null,
)
