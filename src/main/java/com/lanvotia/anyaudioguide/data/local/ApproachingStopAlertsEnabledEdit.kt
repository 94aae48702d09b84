package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Transform for [AppSettingsRepository.setApproachingStopAlertsEnabled]. */
internal fun approachingStopAlertsEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_APPROACHING_STOP_ALERTS_ENABLED] = if (enabled) "true" else "false"
}
