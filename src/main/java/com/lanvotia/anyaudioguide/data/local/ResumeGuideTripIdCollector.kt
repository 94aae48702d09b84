package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ResumeGuideTripIdCollector<T>(private val downstream: FlowCollector<Long?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes upstream emits Preferences; any other value throws ClassCastException
        // here.
        val preferences = value as Preferences
        // Only a positive stored trip id counts; anything else yields null.
        downstream.emit(
            preferences[AppSettingsRepository.KEY_RESUME_GUIDE_TRIP_ID]
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
        )
    }
}
