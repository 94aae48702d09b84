/*
 * Saves the Spotify force-reauth flag in preferences as the string "true" or "false".
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySpotifyForceReauth(enabled: Boolean, prefs: MutablePreferences) {
    prefs[AppSettingsRepository.KEY_SPOTIFY_FORCE_REAUTH] = if (enabled) "true" else "false"
}
