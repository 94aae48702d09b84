/*
 * Builds a preferences edit that removes only the access and refresh token keys.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal fun migrateTokensEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.remove(AuthRepository.KEY_ACCESS)
    prefs.remove(AuthRepository.KEY_REFRESH)
}
