/*
 * Turns each Preferences value from the source flow into the approach-stop lead time in minutes,
 * emitting one Int per upstream value, in order.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApproachStopLeadMinutesFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            object : FlowCollector<Preferences> {
                override suspend fun emit(value: Preferences) {
                    // A missing key gives 15, and stored values are clamped to 5..60, so 3 emits 5
                    // and 90 emits 60.
                    collector.emit(
                        (value[AppSettingsRepository.KEY_APPROACH_STOP_LEAD_MINUTES] ?: 15)
                            .coerceIn(5, 60),
                    )
                }
            },
        )
    }
}
