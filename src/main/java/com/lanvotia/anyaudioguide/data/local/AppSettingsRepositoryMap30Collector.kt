package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsRepositoryMap30Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // Stored as a "true" string, not a boolean
        val emitPrefs = prefs[AppSettingsRepository.KEY_MORNING_REMINDER] == "true"
        downstream.emit(emitPrefs)
    }
}
