/*
 * Writes the guide-ready notification flag into the given preferences as the text "true" or
 * "false", not as a boolean.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setGuideReadyNotificationsEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppSettingsRepository.KEY_GUIDE_READY_NOTIFICATIONS_ENABLED] = if (enabled) "true" else "false"
}
