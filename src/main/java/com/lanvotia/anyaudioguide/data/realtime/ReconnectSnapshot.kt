package com.lanvotia.anyaudioguide.data.realtime

/** Process, sleep and guided-session state kept across realtime reconnects. */
internal data class ReconnectSnapshot(
    val processStarted: Boolean,
    val topSleeping: Boolean,
    val tourSessionActive: Boolean,
)
