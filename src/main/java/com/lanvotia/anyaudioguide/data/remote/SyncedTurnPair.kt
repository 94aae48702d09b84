package com.lanvotia.anyaudioguide.data.remote

/**
 * Server-side ids of a synced user/assistant turn pair.
 * Either id may be null on its own.
 */
data class SyncedTurnPair(
    val userTurnId: Long?,
    val assistantTurnId: Long?,
)
