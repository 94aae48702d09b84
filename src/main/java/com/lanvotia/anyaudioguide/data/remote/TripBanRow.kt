/*
 * Decodes one ban record from snake_case JSON keys; only trip_id and user_id are required, and
 * absent text fields become empty strings.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TripBanRow(
    @SerialName("trip_id") val tripId: Long,
    @SerialName("trip_title") val tripTitle: String = "",
    @SerialName("user_id") val userId: Long,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
