/*
 * Holds whether the trip stays suspect and how many copies were removed.
 */
package com.lanvotia.anyaudioguide.domain.model

data class ServerTripPresenceResult(
    val keepSuspect: Boolean,
    val removed: Int,
)
