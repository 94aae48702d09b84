/*
 * Starts playlist playback without checking the path type, first telling the hands-free
 * coordinator whether audio was already playing.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.playPlaylistInline(playlistPath: String, title: String?, artist: String?) {
    handsFreeMediaCoordinator.onGuidePlaybackStarting(selfAlreadyPlaying = player.isPlaying)
    playPlaylistUnlocked(playlistPath, title, artist)
}
