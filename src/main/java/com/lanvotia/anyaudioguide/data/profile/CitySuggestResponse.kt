/*
 * Wraps a city suggestion list, and a missing results key decodes as an empty list.
 */
package com.lanvotia.anyaudioguide.data.profile

import kotlinx.serialization.Serializable

@Serializable
data class CitySuggestResponse(
    val results: List<CitySuggestionDto> = emptyList(),
)
