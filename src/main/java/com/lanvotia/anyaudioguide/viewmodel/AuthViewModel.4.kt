package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.BuildConfig
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.GoogleSignInCancelledException
import com.lanvotia.anyaudioguide.data.auth.GoogleTermsRequiredException
import com.lanvotia.anyaudioguide.data.auth.SocialAccountAttempt
import com.lanvotia.anyaudioguide.data.auth.SocialSignInCancelledException
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    internal val appContext: Context
    internal val log: AppLogger
    private val _languagePackBlocking = MutableStateFlow(false)
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    /**
     * Only debug builds with a valid preset start in register mode with the preset credentials and
     * consents filled in.
     */
    private val _form = MutableStateFlow(run {
        val base = AuthFormUiState()
        if (
            BuildConfig.DEBUG && AuthValidation.isDebugPreset(
                BuildConfig.DEBUG_AUTH_EMAIL, BuildConfig.DEBUG_AUTH_PASSWORD
            )
        ) {
            base.copy(
                registerMode = true,
                email = BuildConfig.DEBUG_AUTH_EMAIL,
                password = BuildConfig.DEBUG_AUTH_PASSWORD,
                passwordConfirm = BuildConfig.DEBUG_AUTH_PASSWORD,
                gdprConsentChild = true,
                termsAccepted = true,
            )
        } else {
            base
        }
    })
    val form: StateFlow<AuthFormUiState> = _form.asStateFlow()

    fun signInWithSocial(activity: Activity, provider: String) {
        // Ignores further taps while a sign-in is already in flight.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            // Snapshot taken once, so every attempt and every result branch uses the same form
            // values even if the user edits the form meanwhile.
            val form = _form.value
            try {
                val tokens = obtainSocialTokens(activity, provider)
                when (val result = SocialAccountAttempt.run(
                    registerMode = form.registerMode,
                    termsAccepted = form.termsAccepted,
                ) { createAccount, acceptTerms ->
                    signInWithSocialAttempt(provider, tokens, form, createAccount, acceptTerms)
                }) {
                    is SocialAccountAttempt.Result.SignedIn -> afterSocialSuccess(form, result.restored)
                    is SocialAccountAttempt.Result.Created -> {
                        // A created account means the terms were accepted, so the follow-up step
                        // sees them as accepted.
                        val registeredForm = form.copy(
                            termsAccepted = true,
                        )
                        afterSocialSuccess(registeredForm, result.restored)
                    }
                    is SocialAccountAttempt.Result.NeedTerms -> {
                        rememberSocialTerms(provider, tokens, result.required)
                        _error.value = appContext.getString(R.string.login_social_terms)
                        log.ui("auth_${provider}_terms", "required")
                    }
                    is SocialAccountAttempt.Result.CreateFailed -> {
                        rememberSocialTerms(provider, tokens, result.required)
                        val message = AuthMessages.friendlySignInError(appContext, result.error.message)
                        _error.value = message
                        log.ui("auth_${provider}_fail", result.error.message ?: "error")
                    }
                }
            } catch (e: SocialSignInCancelledException) {
                // A cancel is only logged and no error is shown. A null or blank message is logged
                // as "ok".
                log.ui("auth_${provider}_cancel", e.message?.ifBlank { "ok" } ?: "ok")
            } catch (e: GoogleSignInCancelledException) {
                log.ui("auth_google_cancel", e.message?.ifBlank { "ok" } ?: "ok")
            } catch (e: GoogleTermsRequiredException) {
                // Switches the form to registration with terms to accept, and clears the password.
                updateForm { it.copy(registerMode = true, password = "", needsTermsAcceptance = true) }
                _error.value = appContext.getString(R.string.login_social_terms)
                log.ui("auth_google_terms", "required")
            } catch (e: Exception) {
                // Reached only for exceptions not caught above; the cancellation catches must stay
                // first so a cancel never shows as an error.
                _error.value = AuthMessages.friendlySignInError(appContext, e.message)
                log.ui("auth_${provider}_fail", e.message ?: "error")
            } finally {
                // Runs on every outcome, including cancellation and failure, so the busy lock is
                // always released.
                _busy.value = false
                _languagePackBlocking.value = false
            }
        }
    }
}
