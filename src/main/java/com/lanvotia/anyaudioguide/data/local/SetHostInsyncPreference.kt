package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setHostInsyncPreference(prefs: MutablePreferences, localTripId: Long, enabled: Boolean) {
    // Entries are stored as "<tripId>=1" or "<tripId>=0"; any previous entry for the trip is replaced.
    val current = prefs[AppSettingsRepository.KEY_HOST_INSYNC_BY_TRIP].orEmpty()
    // The prefix includes "=" so that trip 1 does not also drop trip 12's entry.
    val next = current.filterNot { it.startsWith("$localTripId=") }.toMutableSet()
    next.add("$localTripId=${if (enabled) "1" else "0"}")
    prefs[AppSettingsRepository.KEY_HOST_INSYNC_BY_TRIP] = next
}
