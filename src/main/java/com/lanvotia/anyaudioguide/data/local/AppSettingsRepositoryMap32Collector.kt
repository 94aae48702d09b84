package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppSettingsRepositoryMap32Collector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // A missing key reads as false, so the tour counts as not cleared until written.
        val emitPrefs = prefs[AppSettingsRepository.KEY_ACTIVE_TOUR_CLEARED] == "true"
        downstream.emit(emitPrefs)
    }
}
