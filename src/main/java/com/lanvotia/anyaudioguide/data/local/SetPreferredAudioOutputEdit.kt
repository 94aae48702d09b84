/*
 * Saves the preferred audio output string unchanged; unlike the navigation package edit, a blank
 * value is stored rather than removed.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPreferredAudioOutputEdit(
    private val output: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsRepository.KEY_PREFERRED_AUDIO_OUTPUT] = output
    }
}
