/*
 * Seeks within the active path without starting playback, and does nothing when no path is loaded.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.seekToInline(positionMs: Long) {
    if (activePath != null) seekVirtual(positionMs, play = false)
}
