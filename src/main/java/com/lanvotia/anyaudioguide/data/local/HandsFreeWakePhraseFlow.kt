/*
 * Exposes the hands-free wake phrase flag as a cold Boolean flow, decoding each upstream
 * Preferences snapshot through HandsFreeWakePhraseCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HandsFreeWakePhraseFlow(private val upstream: Flow<Preferences>) : Flow<Boolean>
{
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HandsFreeWakePhraseCollector<Preferences>(collector))
    }
}
