/*
 * Presents a Preferences flow as a Boolean flow for the persist-logs setting. Every collect runs
 * the upstream once and maps each snapshot through PersistOnDeviceLogsCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PersistOnDeviceLogsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PersistOnDeviceLogsCollector(collector))
    }
}
