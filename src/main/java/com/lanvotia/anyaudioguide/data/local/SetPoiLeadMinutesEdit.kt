/*
 * Saves the POI lead time in minutes as an Int preference.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPoiLeadMinutesEdit(
    private val minutes: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Clamped to 5–60, so 2 is stored as 5 and 90 as 60.
        prefs[AppSettingsRepository.KEY_POI_LEAD_MINUTES] = minutes.coerceIn(5, 60)
    }
}
