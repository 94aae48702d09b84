/*
 * Derives whether nearby POI alerts are on from each Preferences value in the source flow,
 * emitting one Boolean per upstream value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PoiAlertsEnabledFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    val v = value[AppSettingsRepository.KEY_NEARBY_POI_ALERTS_ENABLED]
                    // Falls back to the approach-alerts setting when no nearby-POI value is stored.
                    val enabled = if (v != null) v != "false"
                    else value[AppSettingsRepository.KEY_APPROACH_ALERTS_ENABLED] != "false"
                    // A stored nearby value always wins, so "true" there emits true even if the
                    // approach key is "false"; with neither key stored this emits true.
                    collector.emit(enabled)
                }
            },
        )
    }
}
