/*
 * Builds a preferences edit that sets the signup review to the given value unchanged.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal fun refreshSignupReviewEdit(review: String): suspend (MutablePreferences) -> Unit =
    { prefs -> prefs[AuthRepository.KEY_SIGNUP_REVIEW] = review }
