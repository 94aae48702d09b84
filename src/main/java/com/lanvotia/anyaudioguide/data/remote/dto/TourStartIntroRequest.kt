/*
 * Serializable request carrying intro text and an optional duration_ms, which is null when
 * omitted.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TourStartIntroRequest(
    val text: String,
    val duration_ms: Long? = null
)
