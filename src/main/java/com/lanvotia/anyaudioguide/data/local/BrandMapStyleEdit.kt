package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Transform for [AppSettingsRepository.setBrandMapStyle]. */
internal fun brandMapStyleEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_BRAND_MAP_STYLE] = if (enabled) "true" else "false"
}
