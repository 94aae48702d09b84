/*
 * Records whether nearby POI alerts are enabled, writing the flag as the string "true" or "false"
 * under its own preference key.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNearbyPoiAlertsEnabledEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsRepository.KEY_NEARBY_POI_ALERTS_ENABLED] = if (enabled) "true" else "false"
    }
}
