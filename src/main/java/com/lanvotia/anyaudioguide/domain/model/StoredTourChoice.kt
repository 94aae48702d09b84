package com.lanvotia.anyaudioguide.domain.model

/** Lightweight read model for choosing among locally stored tours. */
data class StoredTourChoice(
    val localId: Long,
    val serverId: Long?,
    val createdAt: Long?
)
