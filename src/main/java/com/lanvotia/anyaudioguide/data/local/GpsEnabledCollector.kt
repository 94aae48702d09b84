/*
 * Turns each preferences snapshot into a GPS-enabled flag: only the exact string "false" gives
 * false, so an unset key means enabled.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GpsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsRepository.KEY_GPS_ENABLED] != "false")
    }
}
