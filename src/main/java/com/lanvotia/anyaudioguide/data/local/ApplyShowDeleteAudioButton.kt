/*
 * Writes the show-delete-audio flag into mutable preferences as the string "true" or "false".
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyShowDeleteAudioButton(show: Boolean, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_SHOW_DELETE_AUDIO] = if (show) "true" else "false"
}
