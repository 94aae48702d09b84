/*
 * Turns each upstream preferences snapshot into the stored email as is: null when the key is
 * absent, and a blank value is not filtered out.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmailFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs -> collector.emit(prefs[AuthRepository.KEY_EMAIL]) }
    }
}
