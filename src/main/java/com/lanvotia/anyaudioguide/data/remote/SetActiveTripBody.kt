package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

/**
 * Request body carrying the id of the trip to mark as active; the id
 * may be null.
 */
@Serializable
data class SetActiveTripBody(
    val trip_id: Long? = null,
)
