/*
 * Decoded tour-start intro reply; any absent JSON key falls back to its default here.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TourStartIntroResponse(
    val tour_start_intro_played: Boolean = true,
    val created: Boolean = false,
    val message: ServerMessageDto? = null,
    val free_tour_cap_warning: Boolean = false
)
