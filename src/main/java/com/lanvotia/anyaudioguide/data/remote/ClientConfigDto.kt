package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client configuration as received from the server.
 *
 * Keys absent from the response keep their default value.
 */
@Serializable
data class ClientConfigDto(
    @SerialName("natural_delays") val naturalDelays: Int = 0,
    @SerialName("simulate_server_down") val simulateServerDown: Boolean = false,
    @SerialName("tour_map_google_default") val tourMapGoogleDefault: Boolean = true,
    @SerialName("routes_pro_enabled") val routesProEnabled: Boolean = false,
    @SerialName("places_multi_bias_search") val placesMultiBiasSearch: Boolean = false,
    @SerialName("voice_clip_retain") val voiceClipRetain: Boolean = true,
)
