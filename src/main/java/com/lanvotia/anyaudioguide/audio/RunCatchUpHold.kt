package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.delay

/** Waits [stretchMs], then resumes playback at [resumeWindow] if the catch-up hold is still active. */
internal suspend fun InlineAudioPlayer.runCatchUpHold(stretchMs: Long, resumeWindow: Int) {
    delay(stretchMs)
    // A cleared flag means the hold was cancelled during the delay, so playback is not resumed.
    if (!holdingForCatchUp) return
    holdingForCatchUp = false
    if (activePath == null) return
    val maxIndex = (player.mediaItemCount - 1).coerceAtLeast(0)
    // Clamp to a valid index: with 5 items the range is 0..4, and with none it is 0.
    val window = resumeWindow.coerceIn(0, maxIndex)
    if (player.currentMediaItemIndex != window) {
        player.seekTo(window, 0L)
    }
    applyGuideVolume()
    player.play()
    requestAudioFocus()
    ensurePlaybackService()
    publishState()
    log.audio("insync_catchup_hold_done", "window=$window")
}
