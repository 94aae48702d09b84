package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the signed-in user's email, id, display name and signup review; tokens are removed from preferences. */
internal fun persistSessionEdit(body: TokenResponse): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[AuthRepository.KEY_EMAIL] = body.user.email
        prefs[AuthRepository.KEY_USER_ID] = body.user.id
        prefs.remove(AuthRepository.KEY_ACCESS)
        prefs.remove(AuthRepository.KEY_REFRESH)
        val dn = body.user.display_name.trim()
        if (dn.isNotBlank()) prefs[AuthRepository.KEY_DISPLAY_NAME] = dn else prefs.remove(AuthRepository.KEY_DISPLAY_NAME)
        prefs[AuthRepository.KEY_SIGNUP_REVIEW] = body.signup_review.trim().ifBlank { "none" }
    }
