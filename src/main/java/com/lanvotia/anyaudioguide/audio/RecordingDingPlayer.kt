/*
 * Plays the warning-tick stage cue as a light recording ding; release does nothing.
 */
package com.lanvotia.anyaudioguide.audio

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RecordingDingPlayer @Inject constructor(
    private val stageCuePlayer: StageCuePlayer,
) {
    fun playLightDing() {
        stageCuePlayer.play(StageCue.WARNING_TICK)
    }

    /** No-op. */
    fun release() = Unit
}
