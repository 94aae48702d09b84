package com.lanvotia.anyaudioguide.data.realtime

/** A remote peer's live position. */
data class PeerLivePin(
    val userId: Long,
    val displayName: String,
    val latitude: Double,
    val longitude: Double,
)
