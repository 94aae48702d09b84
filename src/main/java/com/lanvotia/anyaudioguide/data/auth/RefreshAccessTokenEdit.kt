/*
 * Builds a preferences edit that removes both token keys and writes nothing new.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal fun refreshAccessTokenEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.remove(AuthRepository.KEY_ACCESS)
    prefs.remove(AuthRepository.KEY_REFRESH)
}
