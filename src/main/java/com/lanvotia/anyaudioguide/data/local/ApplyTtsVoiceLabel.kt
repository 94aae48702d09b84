/*
 * Writes the given string as the TTS voice label, without trimming or checking it.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyTtsVoiceLabel(shown: String, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_TTS_VOICE_LABEL] = shown
}
