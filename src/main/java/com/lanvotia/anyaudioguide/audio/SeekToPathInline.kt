/*
 * Moves to a position in the given path, loading that path first if it is not the active one. It
 * then either plays or stays paused.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.seekToPathInline(
    title: String?,
    artist: String?,
    audioPath: String,
    play: Boolean,
    positionMs: Long,
) {
    // A null title or artist keeps the previous value.
    title?.let { lastTitle = it }
    artist?.let { lastArtist = it }
    if (activePath != audioPath) {
        if (play) {
            if (GuideAudioPlaylist.isPlaylistPath(audioPath)) {
                playPlaylistUnlocked(audioPath, title, artist)
            } else {
                playSingleUnlocked(audioPath, title, artist)
            }
        } else {
            preparePath(audioPath, title, artist)
        }
    }
    seekVirtual(positionMs, play = play)
    // The explicit pause keeps a seek with play false stopped, even if this path was already
    // playing.
    if (!play) {
        player.playWhenReady = false
        player.pause()
        publishState()
    }
    log.audio(if (play) "playback_seek_play" else "playback_seek_pause", "path=$audioPath positionMs=$positionMs")
}
