package com.lanvotia.anyaudioguide.notifications

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes "should this local reminder fire?" checks.
 *
 * The eligibility check and the mark-fired step run under the same [Mutex], so a second claim
 * either sees the date already claimed and bails, or waits for the first one to finish before
 * evaluating.
 */
class TourReminderCatchUpGate {
    /**
     * Claims are held in memory per instance only. Across processes, markFired is the lasting
     * record.
     */
    private val mutex = Mutex()
    private val claimedDateByKind = mutableMapOf<String, String>()

    /**
     * Atomically decides whether [kind] should fire for [todayLocalDate] and, if so, persists
     * the "this date was handled" mark. Returns `true` only for the caller that won the race.
     */
    suspend fun claim(
        kind: String,
        todayLocalDate: String,
        eligible: suspend () -> Boolean,
        markFired: suspend () -> Unit,
    ): Boolean = mutex.withLock {
        // A later date for the same kind replaces the earlier one, so one entry per kind is
        // enough.
        if (claimedDateByKind[kind] == todayLocalDate) return@withLock false
        if (!eligible()) return@withLock false
        // If markFired throws, the date is not cached and the lock is released, so a later claim
        // can retry.
        markFired()
        claimedDateByKind[kind] = todayLocalDate
        true
    }
}
