/*
 * Holds a voice preference reply that kotlinx serialization decodes from JSON.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a field missing from the JSON decodes to an empty value rather
 * than failing.
 */
@Serializable
data class VoicePreferenceResponse(
    @SerialName("default_id") val defaultId: String = "",
    val preferences: Map<String, String> = emptyMap(),
    val effective: Map<String, String> = emptyMap(),
)
