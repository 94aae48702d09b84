/*
 * Saves the on-device log persistence switch as the string "true" or "false" when run as a
 * preferences edit.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPersistOnDeviceLogsEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppSettingsRepository.KEY_PERSIST_ON_DEVICE_LOGS] = if (enabled) "true" else "false"
    }
}
