/*
 * Decides from three app-state flags whether the realtime connection should be held back, and
 * gives a matching reason label; both functions test the flags in the same order.
 */
package com.lanvotia.anyaudioguide.data.realtime

object WsReconnectPolicy {
    fun shouldHold(
        processStarted: Boolean,
        topSleeping: Boolean,
        tourSessionActive: Boolean,
    ): Boolean = when {
        // Only a started process, or a locked screen during an active tour, avoids holding.
        processStarted -> false
        topSleeping && tourSessionActive -> false
        topSleeping -> true
        else -> true
    }

    fun holdReason(
        processStarted: Boolean,
        topSleeping: Boolean,
        tourSessionActive: Boolean,
    ): String = when {
        processStarted -> "foreground"
        topSleeping && tourSessionActive -> "lock_tour"
        topSleeping -> "lock_idle"
        else -> "other_app"
    }
}
