/*
 * Serializable chapter with a title and text, both required when decoding because neither has a
 * default.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AudioChapterDto(
    val title: String,
    val text: String
)
