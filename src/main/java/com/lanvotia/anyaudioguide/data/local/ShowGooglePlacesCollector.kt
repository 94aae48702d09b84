/*
 * Turns each Preferences snapshot into the places-visibility flag. It is off by default and
 * becomes true only when the stored string equals "true".
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShowGooglePlacesCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsRepository.KEY_SHOW_GOOGLE_PLACES] == "true")
    }
}
