package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.lanvotia.anyaudioguide.audio.TtsVoiceCatalog
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages

/**
 * Caches per-language voices: each language's voice is stored under
 * `tts_voice_<code>` (same format as [enableLanguageScopedTtsVoice]), and for
 * the guide's current language the active voice is written in the same pass.
 * Blank voices fall back to `onyx`. Marks per-language voice mode as enabled.
 */
internal suspend fun MutablePreferences.cacheServerVoices(
    effective: Map<String, String>,
) {
    // The stored code goes through fromCode so it matches the per-entry codes, which are mapped
    // the same way below.
    val current = GuideLanguages.fromCode(
        get(AppSettingsRepository.KEY_GUIDE_LANGUAGE_CODE) ?: GuideLanguages.DEFAULT.code,
    ).code
    // If two languages map to the same code, the later entry overwrites the earlier one.
    effective.forEach { (language, voice) ->
        val code = GuideLanguages.fromCode(language).code
        // A blank voice becomes "onyx" before normalize, and "onyx" is also the normalize
        // fallback.
        val live = TtsVoiceCatalog.normalize(voice.trim().ifBlank { "onyx" }, "onyx")
        this[stringPreferencesKey("tts_voice_$code")] = live
        if (code == current) {
            this[AppSettingsRepository.KEY_TTS_VOICE] = live
        }
    }
    // This is set even for an empty map, so enableLanguageScopedTtsVoice later returns without
    // copying.
    this[AppSettingsRepository.KEY_TTS_VOICE_BY_LANGUAGE] = "true"
}
