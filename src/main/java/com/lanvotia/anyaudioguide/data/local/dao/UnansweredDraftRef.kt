package com.lanvotia.anyaudioguide.data.local.dao

/**
 * Projection pairing a local trip id with its optional server trip id.
 */
data class UnansweredDraftRef(
    val id: Long,
    /** Server trip id; null if none. */
    val serverTripId: Long?,
)
