package com.lanvotia.anyaudioguide.location

/** Latest device fix. */
data class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
