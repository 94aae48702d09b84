/*
 * Adapts a preferences flow into a Boolean flow: each collect call starts a new collection of the
 * source through a fresh ApproachingStopAlertsCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApproachingStopAlertsFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ApproachingStopAlertsCollector(collector))
    }
}
