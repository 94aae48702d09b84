/*
 * Carries one guide or interview turn's text with optional location, time, media and speech
 * settings as a kotlinx.serialization body whose snake_case property names become the JSON keys.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only trip_id, text, language and style must be given; every other field has a default, with
 * channel falling back to "guide" and both flags to false.
 */
@Serializable
data class GuideTurnJsonRequest(
    val trip_id: Long,
    val text: String,
    val language: String,
    val style: GuideStyleRequestDto,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy_meters: Float? = null,
    val timezone: String? = null,
    val local_time: String? = null,
    val major_move_km: Double? = null,
    val media_id: Long? = null,
    val voice: String? = null,
    val synthesize_audio: Boolean? = null,
    val speech_speed: Double? = null,
    val channel: String = "guide",
    val is_opening: Boolean = false,
    val is_editing: Boolean = false,
    val client_turn_id: String? = null,
    /** "interview" for interview turns; absent for guide turns. */
    val mode: String? = null,
)
