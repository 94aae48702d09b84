/*
 * Turns the Facebook SDK's callback-based login into one suspending call that returns a
 * SocialTokenResult. signIn first clears any earlier SDK session and creates a new
 * CallbackManager. It then registers a callback and starts the login through the activity's result
 * registry. The coroutine stays suspended until one callback branch resumes it: success with a
 * token, SocialSignInCancelledException on cancel, or ApiException with a localized message on
 * error or an empty token.
 */
package com.lanvotia.anyaudioguide.data.auth

import android.app.Activity
import androidx.activity.result.ActivityResultRegistryOwner
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.logging.AppLogger
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

@Singleton
class FacebookTokenClient @Inject constructor(
    private val log: AppLogger,
) {
    fun isConfigured(): Boolean = true

    suspend fun signIn(activity: Activity): SocialTokenResult {
        if (!isConfigured()) {
            throw ApiException(
                null,
                activity.getString(R.string.login_facebook_not_configured),
            )
        }
        LoginManager.getInstance().logOut() // drop any previous session
        // A new manager on each call means the login result reaches only the callback registered
        // for this call.
        val callbackManager = CallbackManager.Factory.create()
        return suspendCancellableCoroutine { cont ->
            LoginManager.getInstance().registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        // The access token is preferred and the authentication token is the
                        // fallback; if both are null or blank the value becomes "" and the blank
                        // check below fails the call.
                        val token = result.accessToken?.token?.takeIf { it.isNotBlank() }
                            ?: result.authenticationToken?.token?.takeIf { it.isNotBlank() }
                            ?: ""
                        if (token.isBlank()) {
                            // The isActive guard skips resuming a continuation that was cancelled
                            // or already resumed, so a late SDK callback cannot resume it twice.
                            if (cont.isActive) {
                                cont.resumeWithException(
                                    ApiException(
                                        null,
                                        activity.getString(R.string.login_facebook_failed),
                                    ),
                                )
                            }
                            return
                        }
                        if (cont.isActive) {
                            // The same token string fills both fields of the result.
                            cont.resume(SocialTokenResult(token, token))
                        }
                    }

                    override fun onCancel() {
                        if (cont.isActive) {
                            cont.resumeWithException(SocialSignInCancelledException())
                        }
                    }

                    override fun onError(error: FacebookException) {
                        // The SDK message is cut to 200 characters for the log; the caller only
                        // gets the generic localized failure text.
                        log.ui("auth_facebook_fail", error.message?.take(200).orEmpty())
                        if (cont.isActive) {
                            cont.resumeWithException(
                                ApiException(
                                    null,
                                    activity.getString(R.string.login_facebook_failed),
                                ),
                            )
                        }
                    }
                },
            )
            // Throwing here, inside the suspend block, fails signIn before the login screen is
            // launched.
            val owner = activity as? ActivityResultRegistryOwner
                ?: throw ApiException(
                    null,
                    activity.getString(R.string.login_facebook_failed),
                )
            // The SDK reports the outcome through callbackManager to the callback registered
            // above, which then resumes the coroutine.
            LoginManager.getInstance().logInWithReadPermissions(
                owner,
                callbackManager,
                listOf("email", "public_profile"),
            )
        }
    }
}
