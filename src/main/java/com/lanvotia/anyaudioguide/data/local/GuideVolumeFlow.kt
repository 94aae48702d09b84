/*
 * Turns each upstream preferences snapshot into the guide volume, emitting one clamped value per
 * snapshot even when the value repeats.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideVolumeFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { preferences ->
            val raw = preferences[AppSettingsRepository.KEY_GUIDE_VOLUME] ?: 1f
            // Clamps to the range 0 to 2, so a stored 3f emits 2f.
            collector.emit(raw.coerceIn(0f, 2f))
        }
    }
}
