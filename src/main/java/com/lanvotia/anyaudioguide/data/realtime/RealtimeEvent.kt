package com.lanvotia.anyaudioguide.data.realtime

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Celková množina polí událostí realtime kanálu včetně testovacích hooků.
 */
@Serializable
data class RealtimeEvent(
    val type: String,
    val trip_id: Long? = null,
    val user_id: Long? = null,
    val email: String? = null,
    val display_name: String? = null,
    val event: String? = null,
    val revision: Int? = null,
    val title: String? = null,
    val message: String? = null,
    val message_data: JsonElement? = null,
    val message_id: Long? = null,
    val index: Int? = null,
    val url: String? = null,
    val public_id: String? = null,
    val duration_ms: Long? = null,
    val ok: Boolean? = null,
    val succeeded: Int? = null,
    val failed: Int? = null,
    val failed_indexes: List<Int>? = null,
    val complete: Boolean? = null,
    val natural_delays: Int? = null,
    val places_multi_bias_search: Boolean? = null,
    val voice_clip_retain: Boolean? = null,
    val simulate_server_down: Boolean? = null,
    val action: String? = null,
    val position_ms: Long? = null,
    val playing: Boolean? = null,
    val clip_index: Int? = null,
    val server_ms: Long? = null,
    val media_ids: List<Long>? = null,
    val durations_ms: List<Long>? = null,
    val playback_speed: Double? = null,
    val enabled: Boolean? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sharing: Boolean? = null
)
