/*
 * Works like a map over a preferences flow, sending each snapshot through the mapping collector to
 * the caller.
 */
package com.lanvotia.anyaudioguide.audio

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PersistOnDeviceLogsSavedMapFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(PersistOnDeviceLogsSavedMapCollector(collector))
    }
}
