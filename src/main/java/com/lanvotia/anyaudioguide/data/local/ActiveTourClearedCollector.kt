/*
 * Maps each preferences snapshot to the active-tour-cleared flag and forwards it downstream.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveTourClearedCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key or any value other than exactly "true" yields false.
        downstream.emit(value[AppSettingsRepository.KEY_ACTIVE_TOUR_CLEARED] == "true")
    }
}
