package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Transform for [AppSettingsRepository.setGpsEnabled]. */
internal fun gpsEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_GPS_ENABLED] = if (enabled) "true" else "false"
}
