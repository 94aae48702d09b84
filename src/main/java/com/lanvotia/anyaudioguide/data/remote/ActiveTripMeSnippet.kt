/*
 * Decodes an optional active trip id; a missing field decodes to null.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ActiveTripMeSnippet(
    val active_trip_id: Long? = null,
)
