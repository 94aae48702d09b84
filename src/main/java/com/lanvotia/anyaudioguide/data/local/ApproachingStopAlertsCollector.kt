/*
 * Turns each preferences snapshot into an on/off flag for approaching-stop alerts and passes it
 * downstream, one Boolean per snapshot, in order.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApproachingStopAlertsCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to KEY_APPROACH_ALERTS_ENABLED when this key is unset.
        val enabled =
            value[AppSettingsRepository.KEY_APPROACHING_STOP_ALERTS_ENABLED]
                ?.let { it != "false" }
                ?: (value[AppSettingsRepository.KEY_APPROACH_ALERTS_ENABLED] != "false")
        collector.emit(enabled)
    }
}
