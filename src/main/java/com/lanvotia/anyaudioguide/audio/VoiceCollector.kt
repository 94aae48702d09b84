/*
 * Stores each emitted TTS voice id after normalizing it through TtsVoiceCatalog, with "onyx"
 * passed as the default argument.
 */
package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceCollector(
    private val audioPlayer: InlineAudioPlayer,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        audioPlayer.ttsVoiceId = TtsVoiceCatalog.normalize(value, "onyx")
    }
}
