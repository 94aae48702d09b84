/*
 * Exposes the POI alert lead time as an Int flow by running the preferences source through
 * PoiAlertLeadMinutesCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PoiAlertLeadMinutesFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect call starts a new collection of the source.
        source.collect(PoiAlertLeadMinutesCollector<Preferences>(collector))
    }
}
