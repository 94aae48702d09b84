/*
 * Decoded transcription reply; the text key is required because it has no default.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptionResponse(
    val text: String
)
