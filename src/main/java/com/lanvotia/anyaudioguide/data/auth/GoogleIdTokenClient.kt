/*
 * Obtains a Google ID token through Credential Manager and returns it with the nonce it was bound
 * to. signIn makes a fresh nonce and sends its SHA-256 hex form in a Sign in with Google request.
 * Only when no credential is found does it retry with a Google ID option request. Every failure
 * becomes an ApiException with a localized message, except a user dismissal of the first sheet,
 * which raises GoogleSignInCancelledException. The credential is then unpacked into its ID token,
 * and the raw nonce goes back to the caller so it can be checked against the token.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.app.Activity
import android.util.Base64
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Google sign-in through Credential Manager.
 *
 * 1. [GetSignInWithGoogleOption] is tried first.
 * 2. [GetGoogleIdOption] is used as a fallback when no credential is available.
 */
@Singleton
class GoogleIdTokenClient @Inject constructor(
    private val log: AppLogger,
) {

    /**
     * Reports whether the client id literal is non-blank; signIn repeats the check on the trimmed
     * value and fails with the not-configured message if it is empty.
     */
    val isConfigured: Boolean
        get() = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".isNotBlank()

    suspend fun signIn(activity: Activity): GoogleIdTokenResult {
        val serverClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".trim()
        if (serverClientId.isEmpty()) {
            throw ApiException(null, activity.getString(R.string.login_google_not_configured))
        }

        // One nonce serves the whole attempt: its hashed form goes into whichever request runs,
        // including the fallback, and its raw form is returned in the result.
        val noncePair = newNonce()
        val credentialManager = CredentialManager.create(activity)

        // Both specific catches must stay ahead of GetCredentialException, because they are its
        // subclasses and the generic branch would otherwise take them.
        val credentialResponse = try {
            // Sign in with Google bottom sheet first.
            getCredential(
                activity = activity,
                credentialManager = credentialManager,
                request = signInWithGoogleRequest(serverClientId, noncePair.hashed),
            )
        } catch (e: GetCredentialCancellationException) {
            log.ui("auth_google_cred_cancel", credDetail("siwg", e))
            // Only a dismissal maps to the cancelled exception; a cancellation whose message marks
            // a reauth problem is reported as an ordinary sign-in failure.
            if (isUserDismiss(e)) {
                throw GoogleSignInCancelledException(e.errorMessage?.toString())
            }
            throw ApiException(null, activity.getString(R.string.login_google_failed))
        } catch (e: NoCredentialException) {
            log.ui("auth_google_cred_none", "siwg\u2192onetap")
            // The sibling handlers do not cover the fallback call, so any ApiException it throws
            // leaves signIn unchanged.
            oneTapCredential(
                activity = activity,
                credentialManager = credentialManager,
                serverClientId = serverClientId,
                hashedNonce = noncePair.hashed,
            )
        } catch (e: GetCredentialException) {
            log.ui("auth_google_cred_fail", credDetail("siwg", e))
            throw ApiException(null, activity.getString(R.string.login_google_failed))
        }

        return GoogleIdTokenResult(
            idToken = extractIdToken(activity, credentialResponse),
            nonce = noncePair.raw,
        )
    }

    private suspend fun oneTapCredential(
        activity: Activity,
        credentialManager: CredentialManager,
        serverClientId: String,
        hashedNonce: String,
    ): Credential {
        // Lists every Google account on the device, not just previously authorized ones, and
        // disables auto-select, so the user always picks an account.
        val request = GetCredentialRequest(
            credentialOptions = listOf(
                GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(serverClientId)
                    .setAutoSelectEnabled(false)
                    .setNonce(hashedNonce)
                    .build(),
            ),
        )
        return try {
            getCredential(
                activity = activity,
                credentialManager = credentialManager,
                request = request,
            )
        } catch (e: GetCredentialCancellationException) {
            log.ui("auth_google_cred_cancel", credDetail("onetap", e))
            // Unlike the first flow, a cancellation here is reported as a failure, never as
            // GoogleSignInCancelledException.
            throw ApiException(null, activity.getString(R.string.login_google_failed))
        } catch (e: GetCredentialException) {
            log.ui("auth_google_cred_fail", credDetail("onetap", e))
            throw ApiException(null, activity.getString(R.string.login_google_failed))
        }
    }

    private suspend fun getCredential(
        activity: Activity,
        credentialManager: CredentialManager,
        request: GetCredentialRequest,
    ): Credential = credentialManager.getCredential(activity, request).credential

    private fun signInWithGoogleRequest(
        serverClientId: String,
        hashedNonce: String,
    ): GetCredentialRequest =
        GetCredentialRequest(
            credentialOptions = listOf(
                GetSignInWithGoogleOption.Builder(serverClientId)
                    .setNonce(hashedNonce)
                    .build(),
            ),
        )

    /** A cancellation counts as a user dismiss unless the message points to a reauth failure. */
    private fun isUserDismiss(e: GetCredentialException): Boolean {
        // The root locale keeps lowercasing independent of the device language. A null message
        // becomes empty, so such a cancellation counts as a dismissal.
        val message = e.errorMessage?.toString()?.lowercase(Locale.ROOT).orEmpty()
        if (message.contains("account reauth failed") || message.contains("[16]")) {
            return false
        }
        return e is GetCredentialCancellationException
    }

    /** Log detail: flow, exception class name and error message only, never the token. */
    private fun credDetail(flow: String, e: GetCredentialException): String {
        val message = e.errorMessage?.toString()?.trim().orEmpty()
        // For example, "onetap NoCredentialException"; the trimmed message is appended after a
        // space only when it is non-empty.
        return "$flow ${e.javaClass.simpleName}" + if (message.isNotEmpty()) " $message" else ""
    }

    private fun extractIdToken(activity: Activity, credentialResponse: Credential): String {
        // Only a CustomCredential of the Google ID token type is accepted; a different credential
        // type or a parse failure yields the same generic failure message.
        val customCredential = credentialResponse as? CustomCredential
            ?: throw ApiException(null, activity.getString(R.string.login_google_failed))
        if (customCredential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw ApiException(null, activity.getString(R.string.login_google_failed))
        }
        return try {
            GoogleIdTokenCredential.createFrom(customCredential.data).idToken
        } catch (_: GoogleIdTokenParsingException) {
            throw ApiException(null, activity.getString(R.string.login_google_failed))
        }
    }

    private data class NoncePair(
        val raw: String,
        val hashed: String,
    )

    private fun newNonce(): NoncePair {
        /**
         * 32 random bytes encode to a 43-character URL-safe string without padding or line breaks,
         * and its 32-byte SHA-256 digest becomes 64 lowercase hex characters, two per byte.
         */
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val raw = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        val hashed = digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        return NoncePair(raw = raw, hashed = hashed)
    }
}
