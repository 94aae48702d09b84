package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastGuideTurnGps(prefs: MutablePreferences, tripId: Long, latitude: Double, longitude: Double) {
    // The coordinates are joined with a comma, so 48.5 and 9.25 are stored as "48.5,9.25".
    prefs[AppSettingsRepository.lastGuideTurnGpsKey(tripId)] = "$latitude,$longitude"
}
