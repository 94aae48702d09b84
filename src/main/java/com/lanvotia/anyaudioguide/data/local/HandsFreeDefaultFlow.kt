/*
 * Maps each Preferences snapshot from the source flow to the hands-free default flag, emitting one
 * Boolean per upstream emission.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HandsFreeDefaultFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            object : FlowCollector<Preferences> {
                // The match is exact and case-sensitive, so "False", "no" or a missing key all
                // yield true.
                override suspend fun emit(value: Preferences) {
                    // Enabled unless explicitly stored as "false"
                    collector.emit(value[AppSettingsRepository.KEY_HANDS_FREE_DEFAULT] != "false")
                }
            },
        )
    }
}
