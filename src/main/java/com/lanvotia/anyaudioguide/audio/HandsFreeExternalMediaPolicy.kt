/*
 * Maps hands-free settings to audio-focus choices. Only the stored string "true" enables pausing
 * external media through audio focus. Pausing the session requests transient focus; otherwise
 * transient focus that lets others duck.
 */
package com.lanvotia.anyaudioguide.audio

import android.media.AudioManager

fun handsFreeExternalPause(settingEnabled: Boolean): HandsFreeExternalPause =
    if (settingEnabled) HandsFreeExternalPause.AudioFocus else HandsFreeExternalPause.None

fun handsFreePausesExternalMediaEnabled(stored: String?): Boolean =
    stored == "true"

fun sessionAudioFocus(pauseSession: Boolean): SessionAudioFocus =
    if (pauseSession) SessionAudioFocus.PauseOthers else SessionAudioFocus.Duck

fun audioFocusGain(kind: SessionAudioFocus): Int = when (kind) {
    SessionAudioFocus.Duck -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
    SessionAudioFocus.PauseOthers -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
}
