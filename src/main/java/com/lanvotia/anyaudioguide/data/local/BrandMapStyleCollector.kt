/*
 * Turns each Preferences snapshot into the brand map style flag for a Boolean collector. An absent
 * key, or a string such as "no", emits true.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BrandMapStyleCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Enabled unless explicitly stored as "false"
        collector.emit(value[AppSettingsRepository.KEY_BRAND_MAP_STYLE] != "false")
    }
}
