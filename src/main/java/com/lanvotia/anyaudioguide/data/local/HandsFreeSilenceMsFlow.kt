/*
 * Adapts a flow of Preferences snapshots into a Long flow: each collect subscribes upstream anew
 * and routes every snapshot through a HandsFreeSilenceMsCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HandsFreeSilenceMsFlow(private val upstream: Flow<Preferences>) : Flow<Long>
{
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(HandsFreeSilenceMsCollector<Preferences>(collector))
    }
}
