/*
 * Builds a preferences edit that overwrites the signup review with the given value, blank
 * included.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal fun ensureLaunchSignupReviewEdit(review: String): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs[AuthRepository.KEY_SIGNUP_REVIEW] = review }
