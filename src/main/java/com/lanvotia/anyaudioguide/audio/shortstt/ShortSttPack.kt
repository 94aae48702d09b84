package com.lanvotia.anyaudioguide.audio.shortstt

import kotlinx.serialization.Serializable

/**
 * On-device STT pack descriptor: where to download the pack, its checksum and
 * size, the files it contains and the languages it supports.
 */
@Serializable
public data class ShortSttPack(
    val id: String,
    val model_type: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val files: Map<String, String> = emptyMap(),
    val languages: List<String> = emptyList(),
)
