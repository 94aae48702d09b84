/*
 * Records each emitted guide volume and logs it, but applies it to the player only while a path is
 * active.
 */
package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.FlowCollector

internal class VolumeCollector(
    private val audioPlayer: InlineAudioPlayer,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        audioPlayer.guideVolume = value
        // With no active path the value is only stored; runCatchUpHold calls applyGuideVolume
        // before resuming.
        if (audioPlayer.activePath != null) {
            audioPlayer.applyGuideVolume()
        }
        audioPlayer.log.audio("guide_volume", "volume=$value")
    }
}
