package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import androidx.datastore.preferences.core.MutablePreferences

/**
 * Records whether the active tour is cleared.
 *
 * Clearing writes the `KEY_ACTIVE_TOUR_CLEARED` marker as `true`; otherwise
 * the marker is removed.
 */
internal suspend fun MutablePreferences.setActiveTourCleared(cleared: Boolean) {
    // The value is the string "true". Not cleared removes the key instead of storing "false", so
    // absence means not cleared.
    if (cleared) this[AppSettingsRepository.KEY_ACTIVE_TOUR_CLEARED] = true.toString()
    else remove(AppSettingsRepository.KEY_ACTIVE_TOUR_CLEARED)
}
