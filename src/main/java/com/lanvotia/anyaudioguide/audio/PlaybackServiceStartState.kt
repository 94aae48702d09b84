/*
 * Tracks whether a start was issued, so a start is requested only once while playing, until
 * noteStopped clears it.
 */
package com.lanvotia.anyaudioguide.audio

class PlaybackServiceStartState {
    @Volatile
    private var started = false

    fun shouldIssueStart(playWhenReady: Boolean): Boolean =
        playWhenReady && !started

    fun markStarted() {
        started = true
    }

    fun noteStopped() {
        started = false
    }
}
