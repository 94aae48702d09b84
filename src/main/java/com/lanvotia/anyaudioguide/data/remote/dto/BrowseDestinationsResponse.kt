/*
 * Decoded browse response; a missing destinations field yields an empty list.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BrowseDestinationsResponse(
    val destinations: List<BrowseDestinationDto> = emptyList(),
)
