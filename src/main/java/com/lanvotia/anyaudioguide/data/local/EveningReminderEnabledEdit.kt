package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Transform for [AppSettingsRepository.setEveningReminderEnabled]. */
internal fun eveningReminderEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_EVENING_REMINDER] = if (enabled) "true" else "false"
}
