package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setHandsFreeSilenceMs(prefs: MutablePreferences, ms: Long) {
    // The value passes through normalizeHandsFreeSilenceMs first, so any caller's Long is stored
    // in normalized form.
    prefs[AppSettingsRepository.KEY_HANDS_FREE_SILENCE_MS] =
        AppSettingsRepository.normalizeHandsFreeSilenceMs(ms).toString()
}
