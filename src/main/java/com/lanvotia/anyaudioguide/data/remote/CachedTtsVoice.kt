/*
 * Serializable record of one text-to-speech voice: only id and label are required, other keys take
 * defaults when absent, and the serialized key preview_only maps to previewOnly.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CachedTtsVoice(
    val id: String,
    val label: String,
    val blurb: String? = null,
    val provider: String? = null,
    val model: String? = null,
    val languages: List<String> = emptyList(),
    @SerialName("preview_only") val previewOnly: Boolean = false,
    val recommended: Boolean = false,
)
