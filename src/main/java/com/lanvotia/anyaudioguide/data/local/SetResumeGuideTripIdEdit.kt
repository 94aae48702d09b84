/*
 * Saves or clears the trip id the guide should resume, stored as a string.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetResumeGuideTripIdEdit(
    private val tripId: Long?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Null, 0 or negative ids remove the key; 42 is saved as "42".
        if (tripId != null && tripId > 0) {
            prefs[AppSettingsRepository.KEY_RESUME_GUIDE_TRIP_ID] = tripId.toString()
        } else {
            prefs.remove(AppSettingsRepository.KEY_RESUME_GUIDE_TRIP_ID)
        }
    }
}
