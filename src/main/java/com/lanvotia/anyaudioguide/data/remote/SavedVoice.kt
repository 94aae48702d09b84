/*
 * Every field has a default, so JSON lacking any key still decodes, leaving empty strings or
 * false.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SavedVoice(
    val language: String = "",
    @SerialName("voice_id") val voiceId: String = "",
    val stored: Boolean = false,
    @SerialName("canned_pack_generating") val cannedPackGenerating: Boolean = false,
)
