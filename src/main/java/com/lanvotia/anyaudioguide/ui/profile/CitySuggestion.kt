/*
 * Maps a city suggestion DTO into the profile UI model, copying the id and coordinates and using
 * display_name when label is blank.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.data.profile.CitySuggestionDto

data class CitySuggestion(
    val placeId: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
) {
    companion object {
        fun from(dto: CitySuggestionDto): CitySuggestion =
            CitySuggestion(
                placeId = dto.place_id,
                label = dto.label.ifBlank { dto.display_name },
                latitude = dto.latitude,
                longitude = dto.longitude,
            )
    }
}
