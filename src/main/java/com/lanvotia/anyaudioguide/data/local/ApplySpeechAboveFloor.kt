/*
 * Stores the speech-above-floor level in preferences, writing only what
 * MicVadSensitivity.normalizeFloor returns for the given value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity

internal fun applySpeechAboveFloor(value: Int, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_SPEECH_ABOVE_FLOOR] =
        MicVadSensitivity.normalizeFloor(value)
}
