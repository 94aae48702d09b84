/*
 * Maps each upstream preferences snapshot to the guide volume using the same key, 1f default and 0
 * to 2 clamp as GuideVolumeFlow.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuideVolumeFlow2(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect { preferences ->
            val raw = preferences[AppSettingsRepository.KEY_GUIDE_VOLUME] ?: 1f
            // For example, a stored -1f emits 0f.
            collector.emit(raw.coerceIn(0f, 2f))
        }
    }
}
