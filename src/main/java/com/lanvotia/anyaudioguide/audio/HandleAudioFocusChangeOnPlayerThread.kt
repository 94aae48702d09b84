/*
 * Pauses playback when audio focus is lost and resumes it when focus returns, unless an external
 * hold is active. On a loss it sets pausedForAudioFocus and, outside a hold, records play state
 * and virtual position for resumeHeldPlaybackUnlocked.
 */
package com.lanvotia.anyaudioguide.audio

import android.media.AudioManager

fun InlineAudioPlayer.handleAudioFocusChangeOnPlayerThread(focusChange: Int) {
    when (focusChange) {
        // All three loss kinds pause playback, including can-duck, which does not lower the volume
        // instead.
        AudioManager.AUDIOFOCUS_LOSS,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
        -> {
            // Only an actual interruption is flagged, so regaining focus cannot start audio that
            // was already stopped.
            if (player.isPlaying) {
                pausedForAudioFocus = true
                // During an external hold, the state was already recorded by the hold and must not
                // be overwritten.
                if (!heldForExternal) {
                    heldWasPlaying = true
                    heldPositionMs = virtualPositionMs()
                }
                player.pause()
                log.audio("playback_pause_audio_focus", "focus=$focusChange")
            }
        }
        AudioManager.AUDIOFOCUS_GAIN,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
        -> {
            // While an external hold is active, regained focus does not resume playback.
            if (heldForExternal) {
                log.audio("playback_resume_deferred", "focus=$focusChange reason=external_hold")
            } else if (pausedForAudioFocus && activePath != null) {
                resumeHeldPlaybackUnlocked()
                log.audio("playback_resume_audio_focus", "focus=$focusChange path=${activePath}")
            }
        }
    }
}
