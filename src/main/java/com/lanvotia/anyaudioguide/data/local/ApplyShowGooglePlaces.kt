/*
 * Stores whether Google Places are shown as a "true" or "false" string preference.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyShowGooglePlaces(enabled: Boolean, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_SHOW_GOOGLE_PLACES] = if (enabled) "true" else "false"
}
