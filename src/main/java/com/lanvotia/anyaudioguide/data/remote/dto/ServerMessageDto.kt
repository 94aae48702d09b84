/*
 * Models a server message for a trip; fields with defaults decode to those values when absent from
 * JSON, and two helpers inspect the attached audio clips.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ServerMessageDto(
    val id: Long,
    val trip_id: Long,
    val role: String,
    val channel: String = "guide",
    val text: String = "",
    val user_id: Long? = null,
    val display_name: String? = null,
    val request_summary: String? = null,
    val guide_type: String? = null,
    val audio_chapters: List<AudioChapterDto>? = null,
    val follow_up_prompts: List<String>? = null,
    val place_mentions: List<PlaceMentionDto>? = null,
    val audio_clips: List<ServerAudioClipDto>? = null,
    val audio_complete: Boolean = true,
    val duration_ms: Long? = null,
    val media_id: Long? = null,
    val is_abbreviated: Boolean = false,
    val created_at: String? = null,
) {
    /**
     * True when at least one clip has a non-blank public_id; a null clip list counts as empty.
     */
    fun hasDownloadableAudioClips(): Boolean =
        audio_clips.orEmpty().any { clip -> clip.public_id.isNotBlank() }

    /**
     * Adds only present, positive clip durations, so clips with durations 1200, null and 0 give
     * 1200.
     */
    fun knownAudioDurationMs(): Long =
        audio_clips.orEmpty()
            .mapNotNull { clip -> clip.duration_ms }
            .filter { durationMs -> durationMs > 0L }
            .sum()
}
