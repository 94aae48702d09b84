/*
 * Wraps a caller's collector so that every preferences snapshot coming from upstream is passed on
 * as a single string value.
 */
package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to its `persistOnDeviceLogs` value. */
internal class PersistOnDeviceLogsSavedMapCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key passes on null, and unchanged snapshots repeat their value.
        downstream.emit(value[AppSettingsRepository.KEY_PERSIST_ON_DEVICE_LOGS])
    }
}
