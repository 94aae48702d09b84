/*
 * Emits one Boolean per Preferences snapshot, true only when the morning reminder key holds
 * exactly the string "true"; a missing key gives false.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MorningReminderEnabledCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored as a "true" string, not a boolean
        downstream.emit(value[AppSettingsRepository.KEY_MORNING_REMINDER] == "true")
    }
}
