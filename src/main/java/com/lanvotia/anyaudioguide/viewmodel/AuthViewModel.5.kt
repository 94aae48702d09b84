package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.SocialTermsRequiredException
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult

class AuthViewModel(
    private val googleIdTokenClient: GoogleIdTokenClient,
    private val appleIdTokenClient: AppleIdTokenClient,
    private val facebookTokenClient: FacebookTokenClient,
    private val microsoftIdTokenClient: MicrosoftIdTokenClient
) : ViewModel() {
    /**
     * Set together with the tokens below when sign-in waits on terms acceptance.
     */
    private var pendingSocialProvider: String? = null
    private var pendingSocialTokens: SocialTokenResult? = null

    // Keeps the social sign-in pending until the user accepts the terms, prefilling the form.
    private fun rememberSocialTerms(provider: String, tokens: SocialTokenResult, required: SocialTermsRequiredException) {
        pendingSocialProvider = provider
        pendingSocialTokens = tokens
        // A blank email or name from the provider keeps whatever the form already holds. The email
        // is locked only when the provider supplied one, and the password is cleared because the
        // social tokens will be used instead.
        updateForm {
            it.copy(
                isSignUp = true,
                password = "",
                email = required.email.ifBlank { it.email },
                displayName = required.displayName.ifBlank { it.displayName },
                isLoading = false,
                emailLocked = required.email.isNotBlank(),
                nameEditable = true
            )
        }
    }

    // Any provider other than Microsoft, Apple or Facebook falls back to Google.
    private suspend fun obtainSocialTokens(activity: Activity, provider: String): com.lanvotia.anyaudioguide.data.auth.SocialTokenResult = when (provider) {
        "microsoft" -> microsoftIdTokenClient.signIn(activity)
        "apple" -> appleIdTokenClient.signIn(activity)
        "facebook" -> facebookTokenClient.signIn(activity)
        else -> {
            val google = googleIdTokenClient.signIn(activity)
            // Only the ID token and nonce are carried over from the Google result, so every
            // provider yields the same result type.
            com.lanvotia.anyaudioguide.data.auth.SocialTokenResult(idToken = google.idToken, nonce = google.nonce)
        }
    }
}
