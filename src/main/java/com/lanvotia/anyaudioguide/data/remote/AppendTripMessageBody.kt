package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

/**
 * POST body for appending a trip message. [channel] defaults to `guide`; [media_id] is
 * optional and left null when not set.
 */
@Serializable
data class AppendTripMessageBody(
    val text: String,
    val channel: String = "guide",
    val media_id: Long? = null,
)
