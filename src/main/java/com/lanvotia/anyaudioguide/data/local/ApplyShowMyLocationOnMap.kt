/*
 * Saves the show-my-location-on-map flag as a "true" or "false" string preference.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyShowMyLocationOnMap(enabled: Boolean, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_SHOW_MY_LOCATION_ON_MAP] = if (enabled) "true" else "false"
}
