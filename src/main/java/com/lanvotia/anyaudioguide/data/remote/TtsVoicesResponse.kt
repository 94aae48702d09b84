/*
 * Serializable text-to-speech voice list; absent JSON fields decode to the given defaults.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TtsVoicesResponse(
    @SerialName("default_id") val defaultId: String = "onyx",
    val voices: List<TtsVoiceDto> = emptyList(),
)
