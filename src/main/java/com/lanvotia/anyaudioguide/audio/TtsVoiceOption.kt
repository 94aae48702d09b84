/*
 * Immutable description of one selectable voice; the catalog sets only id, label and blurbRes,
 * leaving the other fields at their defaults.
 */
package com.lanvotia.anyaudioguide.audio

data class TtsVoiceOption(
    val id: String,
    val label: String,
    val blurbRes: Int? = null,
    val blurb: String? = null,
    val provider: String = "openai",
    val model: String? = null,
    val languages: List<String> = emptyList(),
    val previewOnly: Boolean = false,
    val recommended: Boolean = false
)
