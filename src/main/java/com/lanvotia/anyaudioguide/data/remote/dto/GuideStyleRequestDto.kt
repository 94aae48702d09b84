/*
 * Serializable request body of four float style settings, keyed by their snake_case property
 * names.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GuideStyleRequestDto(
    val length: Float,
    val fun_factor: Float,
    val history_depth: Float,
    val affirmation: Float,
)
