package com.lanvotia.anyaudioguide.audio.shortstt

import kotlinx.serialization.Serializable

/**
 * Top-level manifest, serialized via kotlinx.serialization.
 */
@Serializable
data class ShortSttManifest(
    val version: Int = 1,
    val cellular_warn_bytes: Long = 10L * 1024 * 1024,
    val packs: List<ShortSttPack> = emptyList(),
    val language_to_pack: Map<String, String> = emptyMap(),
)
