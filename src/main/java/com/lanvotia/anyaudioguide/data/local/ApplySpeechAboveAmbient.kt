/*
 * Stores the speech-above-ambient level in preferences, writing only what
 * MicVadSensitivity.normalizeAmbient returns for the given value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity

internal fun applySpeechAboveAmbient(value: Int, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_SPEECH_ABOVE_AMBIENT] =
        MicVadSensitivity.normalizeAmbient(value)
}
