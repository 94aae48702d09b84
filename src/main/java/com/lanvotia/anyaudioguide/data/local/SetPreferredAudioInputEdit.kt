/*
 * Saves the preferred audio input string unchanged; unlike the navigation package edit, a blank
 * value is stored rather than removed.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPreferredAudioInputEdit(
    private val input: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsRepository.KEY_PREFERRED_AUDIO_INPUT] = input
    }
}
