/*
 * Stops the player and completes the stop while the internal-stop flag is raised.
 */
package com.lanvotia.anyaudioguide.audio

class StopPlayerLambda(
    private val audioPlayer: InlineAudioPlayer,
) {
    operator fun invoke() {
        audioPlayer.internalStopInProgress = true
        try {
            audioPlayer.player.stop()
            audioPlayer.completePlaybackStop(true)
        } finally {
            audioPlayer.internalStopInProgress = false
        }
    }
}
