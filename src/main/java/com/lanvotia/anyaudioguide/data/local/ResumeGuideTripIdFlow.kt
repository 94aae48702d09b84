/*
 * Exposes the resume trip id as a cold nullable Long flow, where ResumeGuideTripIdCollector turns
 * each snapshot into a positive id or null.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumeGuideTripIdFlow(private val upstream: Flow<Preferences>) : Flow<Long?>
{
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(ResumeGuideTripIdCollector<Preferences>(collector))
    }
}
