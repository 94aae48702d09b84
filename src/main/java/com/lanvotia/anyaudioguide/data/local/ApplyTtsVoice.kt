/*
 * Saves the chosen TTS voice globally and under a key for the current guide language, plus its
 * label when one is given.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvotia.anyaudioguide.audio.TtsVoiceCatalog
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages

internal fun applyTtsVoice(voice: String, label: String?, prefs: MutablePreferences) {
    // Blank input becomes "onyx", which is also the fallback passed to normalize.
    val safe = TtsVoiceCatalog.normalize(voice.trim().ifBlank { "onyx" }, "onyx")
    // The per-language key uses the code resolved by fromCode, falling back to the default
    // language when none is stored.
    val lang = GuideLanguages.fromCode(
        prefs[AppSettingsRepository.KEY_GUIDE_LANGUAGE_CODE] ?: GuideLanguages.DEFAULT.code,
    ).code
    prefs[AppSettingsRepository.KEY_TTS_VOICE] = safe
    prefs[stringPreferencesKey("tts_voice_$lang")] = safe
    prefs[AppSettingsRepository.KEY_TTS_VOICE_BY_LANGUAGE] = "true"
    if (label != null) prefs[AppSettingsRepository.KEY_TTS_VOICE_LABEL] = label.trim()
}
