package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

/** Request body carrying the place id of the current stop. */
@Serializable
data class SetCurrentStopRequest(
    val place_id: Long,
)
