/*
 * A plain value holding an engage kind and optional stop details.
 */
package com.lanvotia.anyaudioguide.data.engage

data class EngageRequest(
    val kind: String,
    val stopId: Long? = null,
    val stopName: String? = null,
    val distanceLabel: String? = null,
)
