/*
 * Turns each preferences snapshot from upstream into a cue volume, emitting one value per
 * snapshot, and only while a collector is running.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CueVolumeFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { preferences ->
            val raw = preferences[AppSettingsRepository.KEY_CUE_VOLUME] ?: 1f
            // A stored 2.5f emits 2f, and a missing key emits 1f.
            collector.emit(raw.coerceIn(0f, 2f))
        }
    }
}
