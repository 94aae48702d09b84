/*
 * Exposes the morning-reminder setting as a Boolean flow by running the preferences source through
 * MorningReminderEnabledCollector.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MorningReminderEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call starts a new collection of the source.
        source.collect(MorningReminderEnabledCollector<Preferences>(collector))
    }
}
