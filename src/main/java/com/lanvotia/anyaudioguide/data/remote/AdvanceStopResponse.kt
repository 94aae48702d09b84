/*
 * Wraps a list of places; a missing field decodes to an empty list.
 */
package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.data.remote.dto.PlaceDto
import kotlinx.serialization.Serializable

@Serializable
internal data class AdvanceStopResponse(
    val places: List<PlaceDto> = emptyList(),
)
