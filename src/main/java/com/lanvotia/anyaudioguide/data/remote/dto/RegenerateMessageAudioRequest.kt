/*
 * Serializable request body for regenerating a message's audio, with optional voice and speech
 * speed and a repair_missing flag that defaults to false.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegenerateMessageAudioRequest(
    val voice: String? = null,
    val speech_speed: Double? = null,
    val repair_missing: Boolean = false,
)
