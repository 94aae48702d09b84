package com.lanvotia.anyaudioguide.data.realtime

import kotlinx.serialization.Serializable

// Outbound realtime frame. Field names are snake_case as they appear on the
// wire; optional fields default to null and are only encoded when set or when
// the encoder is configured to encode defaults.
@Serializable
data class RealtimeOutbound(
    val type: String,
    val trip_id: Long? = null,
    val action: String? = null,
    val message_id: Long? = null,
    val position_ms: Long? = null,
    val playing: Boolean? = null,
    val clip_index: Int? = null,
    val media_ids: List<Long>? = null,
    val durations_ms: List<Long>? = null,
    val playback_speed: Double? = null,
    val complete: Boolean? = null,
    val message: String? = null,
    val enabled: Boolean? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sharing: Boolean? = null,
)
