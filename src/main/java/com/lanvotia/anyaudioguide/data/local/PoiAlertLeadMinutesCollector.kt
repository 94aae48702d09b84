/*
 * Emits one lead time in minutes for each Preferences snapshot. It uses the repository default
 * when no value is stored and clamps the value into the repository's minimum-to-maximum range, so
 * a stored value above the maximum arrives as the maximum.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PoiAlertLeadMinutesCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The POI alert lead time, defaulted and clamped like poiLeadMinutes.
        downstream.emit(
            (value[AppSettingsRepository.KEY_POI_LEAD_MINUTES] ?: AppSettingsRepository.DEFAULT_POI_LEAD_MINUTES)
                .coerceIn(AppSettingsRepository.MIN_LEAD_MINUTES, AppSettingsRepository.MAX_LEAD_MINUTES),
        )
    }
}
