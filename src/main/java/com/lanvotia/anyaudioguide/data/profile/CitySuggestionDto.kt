/*
 * Carries one city suggestion's id, label, display name and coordinates; display_name defaults to
 * empty.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class CitySuggestionDto(
    val place_id: String,
    val label: String,
    val display_name: String = "",
    val latitude: Double,
    val longitude: Double,
)
