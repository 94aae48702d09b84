package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * The shared "mark a coach step done" transform for
 * [AppSettingsRepository.setCoachFlag]: writes `"true"` under the given key.
 */
internal fun coachFlagEdit(key: Preferences.Key<String>): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[key] = "true"
}
