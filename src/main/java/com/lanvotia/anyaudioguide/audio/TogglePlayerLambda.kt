/*
 * Toggles play and pause when this path is already active; any other path starts through the
 * player's play.
 */
package com.lanvotia.anyaudioguide.audio

class TogglePlayerLambda(
    private val audioPlayer: InlineAudioPlayer,
    private val audioPath: String,
) {
    operator fun invoke() {
        if (audioPlayer.activePath == audioPath) {
            if (audioPlayer.player.isPlaying) {
                audioPlayer.player.pause()
            } else {
                // Resuming reapplies the guide volume, then requests audio focus and ensures the
                // playback service.
                audioPlayer.applyGuideVolume()
                audioPlayer.player.play()
                audioPlayer.requestAudioFocus()
                audioPlayer.ensurePlaybackService()
            }
            // State is published after either branch.
            audioPlayer.publishState()
        } else {
            audioPlayer.play(audioPath)
        }
    }
}
