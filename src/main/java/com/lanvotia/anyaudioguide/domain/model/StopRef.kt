package com.lanvotia.anyaudioguide.domain.model

/** Minimal stop identity for PATCH safety checks (existing local stops before merge). */
data class StopRef(
    val serverPlaceId: Long? = null,
    val name: String = ""
)
