package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setHandsFreePausesExternalMedia(prefs: MutablePreferences, enabled: Boolean) {
    // Saved as the text "true" or "false", not as a boolean.
    prefs[AppSettingsRepository.KEY_HANDS_FREE_PAUSES_EXTERNAL_MEDIA] = if (enabled) "true" else "false"
}
