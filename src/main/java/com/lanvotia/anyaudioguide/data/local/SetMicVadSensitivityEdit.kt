/*
 * Writes both thresholds of a chosen MicVadSensitivity level into preferences in one edit pass, so
 * the two stored values come from the same level.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity

internal class SetMicVadSensitivityEdit(
    private val level: MicVadSensitivity,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsRepository.KEY_SPEECH_ABOVE_AMBIENT] = level.speechAboveAmbient
        prefs[AppSettingsRepository.KEY_SPEECH_ABOVE_FLOOR] = level.speechAboveFloor
    }
}
