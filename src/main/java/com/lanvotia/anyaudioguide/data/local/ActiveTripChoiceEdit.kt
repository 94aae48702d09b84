/*
 * Builds a preferences edit that marks the active trip choice as known and stores a positive local
 * trip id with its optional server id and creation time, or clears all three otherwise.
 */
package com.lanvotia.anyaudioguide.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Transform for [AppSettingsRepository.setActiveTripChoice]. */
internal fun activeTripChoiceEdit(
    localId: Long?,
    serverId: Long?,
    createdAt: Long?,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsRepository.KEY_ACTIVE_TRIP_CHOICE_KNOWN] = "true"
    if (localId != null && localId > 0L) {
        prefs[AppSettingsRepository.KEY_ACTIVE_TRIP_LOCAL_ID] = localId.toString()
        // A null or non-positive server id or creation time removes its key, so a value from an
        // earlier choice is not left paired with this local id.
        if (serverId != null && serverId > 0L) {
            prefs[AppSettingsRepository.KEY_ACTIVE_TRIP_SERVER_ID] = serverId.toString()
        } else {
            prefs.remove(AppSettingsRepository.KEY_ACTIVE_TRIP_SERVER_ID)
        }
        if (createdAt != null && createdAt > 0L) {
            prefs[AppSettingsRepository.KEY_ACTIVE_TRIP_CREATED_AT] = createdAt.toString()
        } else {
            prefs.remove(AppSettingsRepository.KEY_ACTIVE_TRIP_CREATED_AT)
        }
    } else {
        // The known flag stays set here, so a localId of 0 or null records an explicit "no trip"
        // choice.
        prefs.remove(AppSettingsRepository.KEY_ACTIVE_TRIP_LOCAL_ID)
        prefs.remove(AppSettingsRepository.KEY_ACTIVE_TRIP_SERVER_ID)
        prefs.remove(AppSettingsRepository.KEY_ACTIVE_TRIP_CREATED_AT)
    }
}
