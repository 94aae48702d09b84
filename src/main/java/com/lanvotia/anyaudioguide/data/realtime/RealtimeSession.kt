package com.lanvotia.anyaudioguide.data.realtime

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Suspends while [shouldHold] is true before a WebSocket reconnect, returning once the user is
 * signed out or the hold ends. Rechecks about once per [pollMs].
 */
suspend fun awaitWsReconnectWindow(
    processStarted: StateFlow<Boolean>,
    signedIn: Flow<Boolean>,
    shouldHold: () -> Boolean,
    pollMs: Long = 1_000L,
) {
    while (shouldHold()) {
        // Finishes early once both flows have emitted and the user is signed out or the hold
        // ended; a timeout gives null and rechecks shouldHold.
        val dropped = withTimeoutOrNull(pollMs) {
            combine(processStarted, signedIn) { _, si -> !si || !shouldHold() }.first { it }
        } ?: continue
        if (dropped) break
    }
}
