/*
 * Stores the UI scale as whatever AppSettingsRepository.normalizeUiScale returns for the given
 * value.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUiScale(scale: Float, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_UI_SCALE] = AppSettingsRepository.normalizeUiScale(scale)
}
