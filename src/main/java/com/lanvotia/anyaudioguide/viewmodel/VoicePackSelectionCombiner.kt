/*
 * Reduces the selected language, an optional download progress and the voice list to one triple
 * keyed by language code, the shape VoicePackStatusCollector consumes.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.audio.TtsVoiceOption
import com.lanvotia.anyaudioguide.data.remote.VoicePackDownloadProgress
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage

/** Combines the selected language code, voice-pack download progress and TTS voice options. */
private class VoicePackSelectionCombiner :
    suspend (GuideLanguage, VoicePackDownloadProgress?, List<TtsVoiceOption>) -> Triple<String, VoicePackDownloadProgress?, List<TtsVoiceOption>> {
    /**
     * Progress and voices pass through unchanged, so a null progress stays null; only the language
     * is narrowed to its code.
     */
    override suspend fun invoke(
        language: GuideLanguage,
        progress: VoicePackDownloadProgress?,
        voices: List<TtsVoiceOption>,
    ) = Triple(language.code, progress, voices)
}
