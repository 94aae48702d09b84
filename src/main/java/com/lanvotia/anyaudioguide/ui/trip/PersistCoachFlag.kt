/*
 * Suspends while the settings repository records the coach flag under the given preferences key.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.datastore.preferences.core.Preferences

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository

internal suspend fun persistCoachFlag(repository: AppSettingsRepository, key: Preferences.Key<String>) {
    repository.setCoachFlag(key)
}
