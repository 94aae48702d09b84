package com.lanvotia.anyaudioguide.data.auth

import android.app.Activity
import android.net.Uri
import android.util.Base64
import androidx.browser.customtabs.CustomTabsIntent
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives Sign in with Apple through a Custom Tab.
 *
 * Only the SHA-256 hex of the raw nonce is sent in the `nonce` query
 * parameter; the raw value rides in `state` and is returned to the
 * caller alongside the ID token.
 */
@Singleton
class AppleIdTokenClient @Inject constructor(
    private val deepLink: AuthDeepLink,
) {

    fun isConfigured(): Boolean = BuildConfig.APPLE_WEB_CLIENT_ID.isNotBlank()

    suspend fun signIn(activity: Activity): SocialTokenResult {
        // Trimmed so that a blank value is treated the same way isConfigured treats it.
        val clientId = BuildConfig.APPLE_WEB_CLIENT_ID.trim()
        if (clientId.isEmpty()) {
            throw ApiException(null, activity.getString(R.string.login_apple_not_configured))
        }

        val nonce = newNonce()
        val redirect = "https://api.example/v1/auth/apple/callback"
        val authUrl = Uri.parse(APPLE_AUTH_URL).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirect)
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "form_post")
            .appendQueryParameter("scope", "name email")
            .appendQueryParameter("nonce", nonce.hashed)
            .appendQueryParameter("state", nonce.raw)
            .build()

        // Drop any leftover wait from a prior attempt before the tab launches.
        deepLink.clearAppleWait()

        // Launching the tab returns at once. The token arrives only through the deep link awaited
        // below.
        CustomTabsIntent.Builder().build().launchUrl(activity, authUrl)

        // Wait for the deep link under an overall ceiling. If the first wait
        // ends without a callback, re-arm and allow a short grace window for
        // a late one before reporting cancelled.
        val arrived = try {
            // This ceiling covers both waits, so the grace window is cut short if the first wait
            // used nearly all 180 s. Hitting it throws, which becomes a cancel with reason
            // "timeout".
            withTimeout(SIGN_IN_TIMEOUT_MS) {
                deepLink.awaitAppleCallback()
                    ?: run {
                        deepLink.rearmAppleWait()
                        // After 8 s without a callback this yields null rather than throwing, so
                        // the result is a cancel with no reason.
                        withTimeoutOrNull(LATE_CALLBACK_MS) {
                            deepLink.awaitAppleCallback()
                        }
                    }
            }
        } catch (e: TimeoutCancellationException) {
            throw SocialSignInCancelledException("timeout")
        } ?: throw SocialSignInCancelledException()

        return SocialTokenResult(
            arrived.idToken,
            nonce = nonce.raw,
        )
    }

    private data class NoncePair(val raw: String, val hashed: String)

    private fun newNonce(): NoncePair {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val raw = Base64.encodeToString(
            bytes,
            Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING,
        )
        /**
         * The hash covers the UTF-8 bytes of the encoded text, not the random bytes.
         */
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
        /**
         * 32 random bytes give a 43-character unpadded base64url raw nonce. The 32-byte digest
         * gives 64 lowercase hex characters.
         */
        val hashed = digest.joinToString("") { "%02x".format(it) }
        return NoncePair(raw, hashed)
    }

    companion object {
        private const val APPLE_AUTH_URL = "https://appleid.apple.com/auth/authorize"

        // Overall ceiling for the sign-in wait.
        private const val SIGN_IN_TIMEOUT_MS = 180_000L
        // Grace window for a callback that arrives after the first wait ends.
        const val LATE_CALLBACK_MS = 8_000L
    }
}
