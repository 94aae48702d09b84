package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiScaleFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // An absent key is normalized as 1f; any range or rounding rule comes only from
        // normalizeUiScale. Stored values always pass through normalizeUiScale first.
        upstream.collect { preferences ->
            collector.emit(
                AppSettingsRepository.normalizeUiScale(preferences[AppSettingsRepository.KEY_UI_SCALE] ?: 1f)
            )
        }
    }
}
