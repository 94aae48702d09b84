/*
 * Derives the text-to-speech voice name from each Preferences snapshot, emitting one value per
 * upstream emission. It resolves the guide language, reads either that language's own voice key or
 * the global voice key, and passes the result through TtsVoiceCatalog.normalize with "onyx" as the
 * fallback.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvotia.anyaudioguide.audio.TtsVoiceCatalog
import com.lanvotia.anyaudioguide.domain.model.GuideLanguages
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TtsVoiceFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // The per-language key is built from the code of the language fromCode
                    // returns, not from the raw stored text.
                    val code = GuideLanguages.fromCode(
                        value[AppSettingsRepository.KEY_GUIDE_LANGUAGE_CODE] ?: GuideLanguages.DEFAULT.code,
                    ).code
                    // Per-language voice when enabled, otherwise the global voice
                    val raw = if (value[AppSettingsRepository.KEY_TTS_VOICE_BY_LANGUAGE] == "true") {
                        // Only the exact string "true" selects this branch; the key is
                        // "tts_voice_" followed by the resolved code.
                        value[stringPreferencesKey("tts_voice_" + code)] ?: "onyx"
                    } else {
                        value[AppSettingsRepository.KEY_TTS_VOICE] ?: "onyx"
                    }
                    collector.emit(TtsVoiceCatalog.normalize(raw, "onyx"))
                }
            },
        )
    }
}
