/*
 * Publicly forwards both paths unchanged to appendClipUnlocked and returns its result.
 */
package com.lanvotia.anyaudioguide.audio

fun InlineAudioPlayer.appendClipOnPlayerThread(
    playlistPath: String,
    clipPath: String,
) = appendClipUnlocked(playlistPath, clipPath)
