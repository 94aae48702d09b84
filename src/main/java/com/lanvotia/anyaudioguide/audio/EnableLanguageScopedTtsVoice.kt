package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.lanvotia.anyaudioguide.audio.TtsVoiceCatalog
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages

/**
 * Switches the app to per-language TTS voice selection, copying the user's
 * current voice to the key of the active guide language.
 *
 * Does nothing once the `tts_voice_by_language` marker is already `true`.
 */
internal suspend fun MutablePreferences.enableLanguageScopedTtsVoice() {
    // This guard makes it one-shot, so a later run cannot overwrite a chosen per-language voice
    // with the shared voice.
    if (this[AppSettingsRepository.KEY_TTS_VOICE_BY_LANGUAGE] == "true") return
    val current = GuideLanguages.fromCode(
        this[AppSettingsRepository.KEY_GUIDE_LANGUAGE_CODE] ?: GuideLanguages.DEFAULT.code,
    ).code
    val voice = TtsVoiceCatalog.normalize(this[AppSettingsRepository.KEY_TTS_VOICE] ?: "onyx", "onyx")
    // Only the active language gets a key here. Other languages stay unset.
    this[stringPreferencesKey("tts_voice_$current")] = voice
    this[AppSettingsRepository.KEY_TTS_VOICE_BY_LANGUAGE] = "true"
}
