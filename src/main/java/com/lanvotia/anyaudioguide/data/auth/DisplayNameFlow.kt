/*
 * Turns each upstream preferences snapshot into the stored display name, or null when the key is
 * absent.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisplayNameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs ->
            // A blank stored name is reported as no name
            val v = prefs[AuthRepository.KEY_DISPLAY_NAME]?.takeIf { it.isNotBlank() }
            // Emits once per snapshot, so an unchanged name is emitted again; nothing here skips
            // repeats.
            collector.emit(v)
        }
    }
}
