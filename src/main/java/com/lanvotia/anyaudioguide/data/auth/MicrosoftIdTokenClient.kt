/*
 * Signs a user in with a Microsoft account through MSAL and returns the ID token plus access token
 * as a SocialTokenResult. signIn checks the client id, then createApp writes a JSON configuration,
 * built from msalConfigJson and a redirect URI derived from the app's signing certificate, into
 * the activity cache directory and builds a PublicClientApplication from it on the IO dispatcher.
 * signIn then starts an interactive token request and bridges the MSAL callbacks back into the
 * suspended coroutine. Failures become ApiException with a localized message, and user
 * cancellation becomes SocialSignInCancelledException.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.app.Activity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.Prompt
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Application (client) id registered for MSAL sign-in. */
private const val MICROSOFT_CLIENT_ID = "YOUR_MSAL_CLIENT_ID"

@Singleton
class MicrosoftIdTokenClient @Inject constructor(
    private val log: AppLogger,
) {

    /**
     * Only checks that the id is not blank or empty; the id's actual value is not validated here.
     */
    fun isConfigured(): Boolean =
        MICROSOFT_CLIENT_ID.isNotBlank()

    suspend fun signIn(activity: Activity): SocialTokenResult {
        if (!isConfigured()) {
            throw ApiException(null, activity.getString(R.string.login_microsoft_not_configured))
        }
        // The application is rebuilt on every sign-in, so the config file is rewritten each time.
        val pca = createApp(activity)
        // Suspends until exactly one of the three callbacks resumes the continuation.
        return suspendCancellableCoroutine { cont ->
            val parameters = AcquireTokenParameters.Builder()
                .startAuthorizationFromActivity(activity)
                .withScopes(listOf("openid", "profile", "email", "User.Read"))
                .withPrompt(Prompt.SELECT_ACCOUNT)
                .withCallback(object : AuthenticationCallback {
                    // A result with a blank ID token counts as a failure, since callers need that
                    // token; an empty access token is still passed through.
                    override fun onSuccess(authenticationResult: IAuthenticationResult) {
                        // orEmpty maps a null token to an empty string, so the blank check below
                        // also covers null.
                        val idToken = authenticationResult.account.idToken.orEmpty()
                        val accessToken = authenticationResult.accessToken.orEmpty()
                        if (idToken.isBlank()) {
                            // The isActive guards skip resuming once the coroutine has been
                            // cancelled or already resumed, which would otherwise throw on a
                            // second resume.
                            if (cont.isActive) {
                                cont.resumeWithException(
                                    ApiException(
                                        null,
                                        activity.getString(R.string.login_microsoft_failed),
                                    ),
                                )
                            }
                            // Return early so the success branch below cannot resume the
                            // continuation a second time.
                            return
                        }
                        if (cont.isActive) {
                            cont.resume(SocialTokenResult(idToken, accessToken))
                        }
                    }

                    override fun onError(exception: MsalException) {
                        // The raw MSAL message is only logged; the caller gets a generic localized
                        // failure instead.
                        log.ui("auth_msal_fail", exception.message ?: "error")
                        if (cont.isActive) {
                            cont.resumeWithException(
                                ApiException(
                                    null,
                                    activity.getString(R.string.login_microsoft_failed),
                                ),
                            )
                        }
                    }

                    override fun onCancel() {
                        if (cont.isActive) {
                            // Cancellation gets its own exception type, so callers can tell it
                            // apart from a real failure.
                            cont.resumeWithException(SocialSignInCancelledException())
                        }
                    }
                })
                .build()
            // Opens the account picker from the activity; the result arrives later through the
            // callback above.
            pca.acquireToken(parameters)
        }
    }

    private suspend fun createApp(activity: Activity): IPublicClientApplication {
        // Runs on IO because it reads package signing info and writes a file.
        return withContext(Dispatchers.IO) {
            // Must match the redirect URI registered for the app, because it is derived from the
            // signing certificate's SHA-1.
            val redirectUri = MsalRedirectUri.fromPackage(activity.applicationContext)
            log.ui("auth_msal_redirect", redirectUri)

            val config = File(activity.cacheDir, "msal_config.json").apply {
                writeText(msalConfigJson(redirectUri))
            }
            // Converts MSAL's asynchronous creation listener into a suspending result.
            suspendCancellableCoroutine { cont ->
                PublicClientApplication.create(
                    activity.applicationContext,
                    config,
                    object : IPublicClientApplication.ApplicationCreatedListener {
                        override fun onCreated(application: IPublicClientApplication) {
                            if (cont.isActive) cont.resume(application)
                        }

                        // Any creation error is reported as "not configured", since a bad config
                        // or redirect URI is the usual cause.
                        override fun onError(exception: MsalException) {
                            if (cont.isActive) {
                                cont.resumeWithException(
                                    ApiException(
                                        null,
                                        activity.getString(R.string.login_microsoft_not_configured),
                                    ),
                                )
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * The config uses multiple-account mode, the default browser user agent, no broker redirect,
     * and the common tenant, so both work/school and personal accounts can sign in.
     */
    private fun msalConfigJson(redirectUri: String): String = JSONObject()
        .put("client_id", MICROSOFT_CLIENT_ID.trim())
        .put("authorization_user_agent", "DEFAULT")
        .put("redirect_uri", redirectUri)
        .put("account_mode", "MULTIPLE")
        .put("broker_redirect_uri_registered", false)
        .put(
            "authorities",
            JSONArray().put(
                JSONObject()
                    .put("type", "AAD")
                    .put(
                        "audience",
                        JSONObject()
                            .put("type", "AzureADandPersonalMicrosoftAccount")
                            .put("tenant_id", "common"),
                    ),
            ),
        )
        .toString()
}
