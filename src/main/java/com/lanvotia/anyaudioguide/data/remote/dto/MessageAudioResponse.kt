/*
 * Models a server reply about a message's audio clips, where defaults let absent JSON fields
 * decode.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageAudioResponse(
    val message_id: Long = 0,
    val complete: Boolean = true,
    val clips: List<ServerAudioClipDto>? = null,
    val expected_clip_count: Int = 0,
    val missing_clip_indexes: List<Int> = emptyList(),
    val all_chapters_present: Boolean = false,
) {
    val clipList: List<ServerAudioClipDto>
        get() = clips.orEmpty()

    /**
     * True only for a complete reply expecting clips with missing indexes or absent chapters; e.g.
     * expected 3, none missing, chapters false gives true.
     */
    fun needsMissingAudioRepair(): Boolean =
        complete &&
            expected_clip_count > 0 &&
            (missing_clip_indexes.isNotEmpty() || !all_chapters_present)
}
