/*
 * Stores each emitted speed on the player, then calls applyEffectivePlaybackSpeed and logs the
 * value; the field is updated before that call runs.
 */
package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.FlowCollector

internal class SpeedCollector(
    private val audioPlayer: InlineAudioPlayer,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        audioPlayer.playbackSpeed = value
        audioPlayer.applyEffectivePlaybackSpeed()
        audioPlayer.log.audio("playback_speed", "speed=$value")
    }
}
