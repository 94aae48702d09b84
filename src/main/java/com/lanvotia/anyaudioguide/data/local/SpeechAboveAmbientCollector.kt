/*
 * Turns each preferences snapshot into the speech-above-ambient sensitivity and passes it
 * downstream as an Int, one value per snapshot.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import com.lanvotia.anyaudioguide.audio.MicVadSensitivity
import kotlinx.coroutines.flow.FlowCollector

class SpeechAboveAmbientCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key takes the MicVadSensitivity default, and that default still goes through
        // normalizeAmbient before it is emitted.
        val raw = value[AppSettingsRepository.KEY_SPEECH_ABOVE_AMBIENT] ?: MicVadSensitivity.Default.speechAboveAmbient
        collector.emit(MicVadSensitivity.normalizeAmbient(raw))
    }
}
