/*
 * Saves the playback speed as a Float preference.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPlaybackSpeedEdit(
    private val speed: Float,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Clamped to 0.5–2.0, so 3.0 is stored as 2.0 and 0.25 as 0.5.
        prefs[AppSettingsRepository.KEY_PLAYBACK_SPEED] = speed.coerceIn(0.5f, 2.0f)
    }
}
