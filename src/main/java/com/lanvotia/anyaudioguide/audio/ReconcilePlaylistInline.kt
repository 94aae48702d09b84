/*
 * Brings the active playlist in line with its manifest file. It queues clips whose files now exist
 * but are not yet queued, and updates the completion flag. Once the playlist is complete, it ends
 * any wait for a next clip.
 */
package com.lanvotia.anyaudioguide.audio

import java.io.File

internal fun InlineAudioPlayer.reconcilePlaylistInline(playlistPath: String) {
    if (activePath != playlistPath) return
    val manifest = GuideAudioPlaylist.read(File(playlistPath)) ?: return
    // Clips whose files are missing are not queued yet and are picked up by a later reconcile.
    val clips = manifest.clips.filter { File(it).exists() }
    val completedBefore = playlistComplete
    playlistComplete = manifest.complete
    for (path in clips) {
        if (!playlistClipPaths.contains(path)) appendClipUnlocked(playlistPath, path)
    }
    // The manifest is read again after appending. If this read fails, the completion value taken
    // from the first read stays.
    val refreshed = GuideAudioPlaylist.read(File(playlistPath))
    if (refreshed != null) {
        playlistComplete = refreshed.complete
    }
    if (playlistComplete && holdingForNextClip) {
        holdingForNextClip = false
        clipWaitHoldJob?.cancel()
        clipWaitHoldJob = null
        log.audio("clip_wait_cancel_complete", "path=$playlistPath")
    }
    if (playlistComplete != completedBefore) {
        log.audio("playlist_complete", "path=$playlistPath complete=$playlistComplete")
    }
    publishState()
}
