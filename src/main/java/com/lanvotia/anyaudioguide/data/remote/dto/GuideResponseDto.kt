/*
 * Serializable guide reply carrying answer text, audio chapters, prompts, a plan update and an
 * optional graphic, plus a helper that builds the text to speak.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Fields absent from the input take these defaults; the first four have none and must be present.
 */
@Serializable
data class GuideResponseDto(
    val request_summary: String,
    val updated_trip_summary: String,
    val guide_type: String,
    val response_text: String,
    val audio_chapters: List<AudioChapterDto> = emptyList(),
    val follow_up_prompts: List<String> = emptyList(),
    val client_actions: List<String> = emptyList(),
    val invalid_request: Boolean = false,
    val request_graphic_review: Boolean = false,
    val plan_update: PlanUpdateDto = PlanUpdateDto(),
    val user_message: ServerMessageDto? = null,
    val assistant_message: ServerMessageDto? = null,
    val graphic_id: Long? = null,
    val graphic_url: String? = null,
    val graphic_name: String? = null,
    val graphic_description: String? = null
) {
    /**
     * Prefer the non-blank `audio_chapters`; fall back to `response_text` only when none remain.
     */
    fun spokenForTts(): String {
        // Trimming before filtering drops whitespace-only chapters: [" Hi ", "  "] gives ["Hi"].
        val fromChapters = audio_chapters
            .map { it.text.trim() }
            .filter { it.isNotEmpty() }
        return if (fromChapters.isNotEmpty()) {
            // Chapters are joined with a blank line between them.
            fromChapters.joinToString("\n\n")
        } else {
            response_text.trim()
        }
    }
}
