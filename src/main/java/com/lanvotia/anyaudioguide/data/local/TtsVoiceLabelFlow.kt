/*
 * Emits the stored text-to-speech voice label for each Preferences snapshot from the source flow,
 * one String per upstream emission.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TtsVoiceLabelFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // A missing key becomes an empty string, so collectors never receive null.
                    collector.emit(value[AppSettingsRepository.KEY_TTS_VOICE_LABEL] ?: "")
                }
            },
        )
    }
}
