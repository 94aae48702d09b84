/*
 * Pairs a local id with counts of unsynced turns and places.
 */
package com.lanvotia.anyaudioguide.domain.model

data class LinkedLocalCopy(
    val localId: Long,
    val unsyncedTurns: Int,
    val unsyncedPlaces: Int,
)
