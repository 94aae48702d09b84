/*
 * Carries server messages, place mentions and optional audio clip ids and durations decoded from
 * one response.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty lists, while the two audio fields stay null.
 */
@Serializable
data class TripMessagesResponse(
    val messages: List<ServerMessageDto> = emptyList(),
    val place_mentions: List<PlaceMentionDto> = emptyList(),
    val audio_clip_message_ids: List<Long>? = null,
    val audio_clip_durations: Map<String, Long>? = null,
)
