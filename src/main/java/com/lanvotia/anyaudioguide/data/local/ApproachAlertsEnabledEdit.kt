package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Transform for [AppSettingsRepository.setApproachAlertsEnabled]. */
internal fun approachAlertsEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_APPROACH_ALERTS_ENABLED] = if (enabled) "true" else "false"
    // The two sub-switches follow the master so toggling it off mutes both.
    prefs[AppSettingsRepository.KEY_APPROACHING_STOP_ALERTS_ENABLED] = if (enabled) "true" else "false"
    prefs[AppSettingsRepository.KEY_NEARBY_POI_ALERTS_ENABLED] = if (enabled) "true" else "false"
}
