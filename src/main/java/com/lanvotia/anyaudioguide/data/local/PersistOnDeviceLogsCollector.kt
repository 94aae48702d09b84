/*
 * Turns each Preferences snapshot into the persist-logs flag. Only the exact string "true" counts,
 * so an absent key or "TRUE" emits false.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PersistOnDeviceLogsCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsRepository.KEY_PERSIST_ON_DEVICE_LOGS] == "true")
    }
}
