/*
 * Turns each preferences snapshot into the speech-above-floor sensitivity and passes it downstream
 * as an Int, one value per snapshot.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import kotlinx.coroutines.flow.FlowCollector

class SpeechAboveFloorCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key takes the MicVadSensitivity default, and that default still goes through
        // normalizeFloor before it is emitted.
        val raw = value[AppSettingsRepository.KEY_SPEECH_ABOVE_FLOOR] ?: MicVadSensitivity.Default.speechAboveFloor
        collector.emit(MicVadSensitivity.normalizeFloor(raw))
    }
}
