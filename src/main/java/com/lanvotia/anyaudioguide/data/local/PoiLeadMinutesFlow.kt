/*
 * Emits the POI lead time in minutes for each Preferences value from the source flow, one Int per
 * upstream value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PoiLeadMinutesFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // A missing key gives 30; stored values are clamped to 5..60, so 2 emits 5 and
                    // 120 emits 60.
                    collector.emit((value[AppSettingsRepository.KEY_POI_LEAD_MINUTES] ?: 30).coerceIn(5, 60))
                }
            },
        )
    }
}
