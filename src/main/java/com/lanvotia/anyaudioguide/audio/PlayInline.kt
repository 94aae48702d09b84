/*
 * Starts guide playback, sending playlist paths and single clips to separate unlocked playback
 * routines.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.playInline(path: String, title: String?, artist: String?) {
    // Reads isPlaying before either branch swaps the media.
    handsFreeMediaCoordinator.onGuidePlaybackStarting(selfAlreadyPlaying = player.isPlaying)
    if (GuideAudioPlaylist.isPlaylistPath(path)) playPlaylistUnlocked(path, title, artist)
    else playSingleUnlocked(path, title, artist)
}
