/*
 * Publishes player state again, including position, only while a path is active.
 */
package com.lanvotia.anyaudioguide.audio

internal fun InlineAudioPlayer.refreshPositionInline() {
    if (activePath != null) publishState()
}
