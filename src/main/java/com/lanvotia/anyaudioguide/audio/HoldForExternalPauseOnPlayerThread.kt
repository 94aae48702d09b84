/*
 * Freezes playback for an external hold and records position and play intent for a later resume;
 * it does nothing without an active path.
 */
package com.lanvotia.anyaudioguide.audio

fun InlineAudioPlayer.holdForExternalPauseOnPlayerThread() {
    val path = activePath ?: return
    heldForExternal = true
    pausedForAudioFocus = true
    // Counting playWhenReady remembers a player that is buffering toward playback as playing.
    heldWasPlaying = player.isPlaying || player.playWhenReady
    heldPositionMs = virtualPositionMs()
    player.playWhenReady = false
    player.pause()
    publishState()
    log.audio("playback_hold_external", "path=$path pos=$heldPositionMs")
}
