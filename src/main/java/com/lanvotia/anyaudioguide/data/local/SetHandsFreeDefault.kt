package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setHandsFreeDefault(prefs: MutablePreferences, enabled: Boolean) {
    // Saved as the text "true" or "false", not as a boolean.
    prefs[AppSettingsRepository.KEY_HANDS_FREE_DEFAULT] = if (enabled) "true" else "false"
}
