package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `PATCH v1/trips/{id}/settings`. */
@Serializable
data class TripSettingsRequest(
    @SerialName("show_stop_advance_bar") val showStopAdvanceBar: Boolean? = null,
)
