package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.ranges.coerceIn

/** Transform for [AppSettingsRepository.setApproachStopLeadMinutes]. */
internal fun approachStopLeadMinutesEdit(minutes: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_APPROACH_STOP_LEAD_MINUTES] = minutes.coerceIn(5, 60)
}
