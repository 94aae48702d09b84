package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.setInsyncFollowDriftInline(following: Boolean, driftMs: Long) {
    insyncFollowing = following
    insyncDriftMs = driftMs
    if (!following) {
        // Leaving follow mode drops any catch-up hold and skips the gap and catch-up checks.
        cancelCatchUpHold(resume = false)
        return
    }
    // Drift is small enough that holding for catch-up is no longer needed.
    if (holdingForCatchUp && driftMs <= 3750L) {
        cancelCatchUpHold(resume = true)
    }
    maybeSkipGapIfBehind(player.currentMediaItemIndex)
    maybeSimulateCatchUpSeek()
}
