package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The "=" in the prefix stops trip 4 from removing trip 42's entry. Disabling writes "0" instead
 * of deleting the entry.
 */
internal fun applyShareLocationByTrip(localTripId: Long, enabled: Boolean, prefs: MutablePreferences) {
    // Entries are "<tripId>=<1|0>"; drop any previous entry for this trip before adding the new one.
    val entries = prefs[AppSettingsRepository.KEY_SHARE_LOCATION_BY_TRIP].orEmpty()
        .filterNot { it.startsWith("$localTripId=") }
        .toMutableSet()
    entries += "$localTripId=${if (enabled) "1" else "0"}"
    prefs[AppSettingsRepository.KEY_SHARE_LOCATION_BY_TRIP] = entries
}
