/*
 * Registers passkeys and signs in with them through one Credential Manager instance built from the
 * application context. Before each call, the server's WebAuthn request JSON goes through
 * webAuthnOptionsForCredentialManager. create and get need the calling Activity so the system UI
 * can show, and they return the registration or authentication response JSON. Cancellations and
 * other Credential Manager errors become ApiException with a null status code and either a
 * localized message or the provider's message. clearCredentialStateBestEffort resets provider
 * state and never throws.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Wraps Credential Manager for passkey registration and passkey sign-in.
 * Credential Manager failures are reported as [ApiException].
 */
@Singleton
class PasskeyCredentialClient @Inject constructor(
    @ApplicationContext private val appContext: Context,
) {
    /**
     * Created once for this singleton and shared by create, get and
     * clearCredentialStateBestEffort.
     */
    private val manager = CredentialManager.create(appContext)

    fun isAvailableOnDevice(): Boolean {
        // Below Android 9 (API 28) this returns false without asking Play services.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val gms = GoogleApiAvailability.getInstance()
        // Any result other than SUCCESS gives false, for example when Play services is missing or
        // needs an update.
        return gms.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS
    }

    suspend fun create(activity: Activity, requestJson: String): String {
        return try {
            // Strips a top-level publicKey wrapper; input that is not JSON or has no such object
            // passes through trimmed.
            val publicKeyJson = webAuthnOptionsForCredentialManager(requestJson)
            val response = manager.createCredential(
                context = activity,
                request = CreatePublicKeyCredentialRequest(requestJson = publicKeyJson),
            ) as CreatePublicKeyCredentialResponse
            response.registrationResponseJson
        } catch (e: CreateCredentialCancellationException) {
            // The cancellation catch must stay above the general CreateCredentialException catch,
            // which would otherwise take user cancellations.
            throw ApiException(statusCode = null, message = appContext.getString(R.string.passkey_enrollment_cancelled))
        } catch (e: CreateCredentialException) {
            // Uses the provider's message when there is one, else a generic failure string.
            throw ApiException(statusCode = null, message = e.errorMessage?.toString() ?: appContext.getString(R.string.passkey_create_failed))
        }
    }

    suspend fun get(activity: Activity, requestJson: String): String {
        return try {
            val publicKeyJson = webAuthnOptionsForCredentialManager(requestJson)
            // A single public-key option, so only passkeys are offered.
            val option = GetPublicKeyCredentialOption(requestJson = publicKeyJson)
            val response = manager.getCredential(
                context = activity,
                request = GetCredentialRequest(credentialOptions = listOf(option)),
            )
            // Any credential type other than PublicKeyCredential ends in the unexpected-response
            // error.
            val credential = response.credential
            (credential as? PublicKeyCredential)?.authenticationResponseJson
                ?: throw ApiException(statusCode = null, message = appContext.getString(R.string.passkey_unexpected_response))
        } catch (e: GetCredentialCancellationException) {
            throw ApiException(statusCode = null, message = appContext.getString(R.string.passkey_confirmation_cancelled))
        } catch (e: GetCredentialException) {
            throw ApiException(statusCode = null, message = e.errorMessage?.toString() ?: appContext.getString(R.string.passkey_verify_failed))
        }
    }

    /**
     * Clears the credential provider state; any failure is ignored.
     */
    suspend fun clearCredentialStateBestEffort() {
        try {
            // Any Throwable from the provider is swallowed, so callers can invoke this
            // unconditionally.
            manager.clearCredentialState(ClearCredentialStateRequest())
        } catch (e: Throwable) {
            // Best effort: failures are ignored.
        }
    }
}
