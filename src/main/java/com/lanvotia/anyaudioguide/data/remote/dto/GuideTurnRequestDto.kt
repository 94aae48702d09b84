package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/** The `request` part of a multipart `POST v1/guide/turn` (a turn with a photo). */
@Serializable
data class GuideTurnRequestDto(
    val trip_id: Long,
    val context_packet: ContextPacket,
    val language: String,
    val style_v2: GuideStyleRequestDto,
    val user_latitude: Double? = null,
    val user_longitude: Double? = null,
    val user_location_accuracy_meters: Double? = null,
    val user_timezone: String? = null,
    val user_local_time: String? = null,
    val previous_major_move_km: Double? = null,
    val voice: String? = null,
    val generate_tts: Boolean = true,
    val speech_speed: Double? = null,
    val client_turn_id: String? = null,
)
