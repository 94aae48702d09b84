package com.lanvotia.anyaudioguide.data.local

/**
 * Identifies a trip by its local id and, when known, its server id and
 * creation time.
 */
data class ActiveTripChoice(
    val localId: Long,
    val serverId: Long?,
    val createdAt: Long?,
)
