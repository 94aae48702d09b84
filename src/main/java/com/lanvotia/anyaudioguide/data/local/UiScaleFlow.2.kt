package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiScaleFlow(private val source: Flow<Preferences>) : Flow<Float?> {
    override suspend fun collect(collector: FlowCollector<Float?>) {
        source.collect { preferences ->
            val raw = preferences[AppSettingsRepository.KEY_UI_SCALE]
            // A missing key emits null rather than a default; stored values always pass through
            // normalizeUiScale first.
            val normalized = raw?.let { AppSettingsRepository.normalizeUiScale(it) }
            collector.emit(normalized)
        }
    }
}
