package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry from the remote voice catalog. [languages] holds the offered locales and defaults
 *  to empty; [previewOnly] is serialized as `preview_only`. */
@Serializable
data class TtsVoiceDto(
    val id: String,
    val label: String,
    val blurb: String? = null,
    val provider: String? = null,
    val model: String? = null,
    val languages: List<String> = emptyList(),
    @SerialName("preview_only") val previewOnly: Boolean = false,
    val recommended: Boolean = false,
)
