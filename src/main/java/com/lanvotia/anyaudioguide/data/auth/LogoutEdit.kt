/*
 * Builds a preferences edit that clears the email, both tokens and the signup review; the user id
 * and display name stay stored.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal fun logoutEdit(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs.remove(AuthRepository.KEY_EMAIL)
    prefs.remove(AuthRepository.KEY_ACCESS)
    prefs.remove(AuthRepository.KEY_REFRESH)
    prefs.remove(AuthRepository.KEY_SIGNUP_REVIEW)
}
