/*
 * Stores the morning reminder flag as the text "true" or "false", not as a boolean, when applied
 * to MutablePreferences.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetMorningReminderEnabledEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsRepository.KEY_MORNING_REMINDER] = if (enabled) "true" else "false"
    }
}
