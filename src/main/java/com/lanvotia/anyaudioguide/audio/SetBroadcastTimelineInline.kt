/*
 * Switches the broadcast timeline on or off and rebuilds the playlist while keeping the current
 * position; setting the same value again does nothing.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.setBroadcastTimelineInline(active: Boolean) {
    if (broadcastTimelineActive == active) return
    broadcastTimelineActive = active
    log.audio("broadcast_timeline", "active=$active")
    if (active && holdingForNextClip) beginBroadcastClipWaitHold()
    rebuildPlaylistPreservingPosition()
}
