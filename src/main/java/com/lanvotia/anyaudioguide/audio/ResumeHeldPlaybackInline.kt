/*
 * Resumes playback held for an external source or lost audio focus, and does nothing otherwise.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.resumeHeldPlaybackInline() {
    if (!heldForExternal && !pausedForAudioFocus) return
    resumeHeldPlaybackUnlocked()
    log.audio("playback_resume_external", "path=$activePath pos=$heldPositionMs")
}
