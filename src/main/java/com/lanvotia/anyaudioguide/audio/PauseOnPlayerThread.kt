/*
 * Stops playback and clears playWhenReady so it does not auto-resume, then publishes the new
 * state.
 */
package com.lanvotia.anyaudioguide.audio

fun InlineAudioPlayer.pauseOnPlayerThread() {
    player.playWhenReady = false
    player.pause()
    publishState()
}
