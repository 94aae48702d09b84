/*
 * Maps each Preferences value from the source flow to whether the user's location is shown on the
 * map, one Boolean per upstream value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowMyLocationOnMapFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // Showing is the default: a missing key yields true, and only the exact string
                    // "false" gives false.
                    collector.emit(
                        value[AppSettingsRepository.KEY_SHOW_MY_LOCATION_ON_MAP] != "false",
                    )
                }
            },
        )
    }
}
