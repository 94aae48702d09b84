/*
 * Keeps the player's guideLanguageCode in step with the selected guide language by storing each
 * emitted language's code.
 */
package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.domain.model.GuideLanguage

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageCollector(
    private val audioPlayer: InlineAudioPlayer,
) : FlowCollector<GuideLanguage> {
    override suspend fun emit(value: GuideLanguage) {
        audioPlayer.guideLanguageCode = value.code
    }
}
