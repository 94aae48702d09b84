/*
 * Language and voice id pair; kotlinx serialization writes the id as voice_id.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaveVoiceRequest(
    val language: String,
    @SerialName("voice_id") val voiceId: String,
)
