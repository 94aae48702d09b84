package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsRepositoryMap31Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Only the exact string "true" enables it; a missing key or other text gives false.
        val emitPrefs = prefs[AppSettingsRepository.KEY_EVENING_REMINDER] == "true"
        downstream.emit(emitPrefs)
    }
}
