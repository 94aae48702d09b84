/*
 * Adapts a preferences flow into an Int flow: each collect call starts a new collection of the
 * source through a fresh SpeechAboveAmbientCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpeechAboveAmbientFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(SpeechAboveAmbientCollector(collector))
    }
}
