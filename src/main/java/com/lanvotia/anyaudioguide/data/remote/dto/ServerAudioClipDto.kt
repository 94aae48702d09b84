/*
 * Serializable clip record; every field has a default, so missing keys decode as 0, empty or null.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ServerAudioClipDto(
    val index: Int = 0,
    val public_id: String = "",
    val media_id: Long? = null,
    val duration_ms: Long? = null,
    val title: String = "",
)
