package com.lanvotia.anyaudioguide.domain.model

/**
 * Whether the command center was seeded from the server's active trip, and why not if it wasn't.
 */
data class ActiveTourSeed(
    val seeded: Boolean,
    val reason: String,
    val localId: Long? = null,
    val serverId: Long? = null,
)
