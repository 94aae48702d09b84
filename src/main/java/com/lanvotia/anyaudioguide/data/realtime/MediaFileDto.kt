/*
 * Serializable media file record whose fields other than id default to empty or zero.
 */
package com.lanvotia.anyaudioguide.data.realtime

import kotlinx.serialization.Serializable

@Serializable
internal data class MediaFileDto(
    val id: Long,
    val content_type: String = "",
    val filename: String = "",
    val size_bytes: Long = 0,
)
