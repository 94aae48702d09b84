package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.NeedsVerificationException
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(app: Application) : ViewModel() {
    private val appContext = app.applicationContext
    private val authRepository = AuthRepository(app)
    private val googleIdTokenClient = GoogleIdTokenClient(app)
    private val appleIdTokenClient = AppleIdTokenClient(app)
    private val facebookTokenClient = FacebookTokenClient(app)
    private val microsoftIdTokenClient = MicrosoftIdTokenClient(app)
    private val biometricLoginManager = BiometricLoginManager(app)
    private val appSettings = AppSettingsRepository(app)
    private val languagePackCoordinator = LanguagePackCoordinator(app)
    private val log = AppLogger(app)

    private val _languagePackBlocking = MutableStateFlow(false)
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)
    private val _postAuthMessage = MutableStateFlow<String?>(null)

    fun signIn(email: String, password: String) {
        // A second call while a sign-in is still running is ignored, so only one login is in
        // flight from this guard.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val restored = authRepository.login(email, password)
                // Raised only after login succeeds; the finally block lowers it on every outcome,
                // including failures and verification waits.
                _languagePackBlocking.value = true
                // Any earlier verification wait, its pending state and its ticket are cleared once
                // a login succeeds.
                stopVerifyWait()
                _verifyPending.value = null
                authRepository.clearVerifyWaitTicket()
                if (restored) {
                    _postAuthMessage.value = appContext.getString(R.string.msg_account_restored)
                }
                // Biometric login stays enrolled only for the email that signed in; another
                // account's sign-in removes it.
                if (biometricLoginManager.isEnabled() && !biometricLoginManager.matchesEnrolledEmail(email)) {
                    biometricLoginManager.clear()
                }
                // A Sherpa failure does not undo the login: the user stays signed in and only sees
                // a language-pack message, never an error.
                val sherpaOk = awaitSherpaGate()
                if (sherpaOk) {
                    log.ui("auth_sign_in", "ok")
                } else {
                    _postAuthMessage.value = appContext.getString(R.string.settings_language_failed)
                    log.ui("auth_sign_in_sherpa_fail", appSettings.getGuideLanguage().code)
                }
            } catch (e: NeedsVerificationException) {
                // Kept ahead of the general Exception catch so an unverified account leads to the
                // verification wait instead of an error message.
                enterVerifyPending(e.email, e.verifyWaitTicket, signupReview = e.signupReview)
                log.ui("auth_sign_in_verify", e.email)
            } catch (e: Exception) {
                _error.value = AuthMessages.friendlySignInError(appContext, e.message)
                log.ui("auth_sign_in_fail", e.message ?: "error")
            } finally {
                // Both flags are reset here on every path so the UI cannot stay blocked.
                _busy.value = false
                _languagePackBlocking.value = false
            }
        }
    }

    /** Waits until the Sherpa model for the guide language is ready; on success the two-phase pack setup continues in the background. */
    private suspend fun awaitSherpaGate(): Boolean {
        val lang = appSettings.getGuideLanguage().code
        val ok = languagePackCoordinator.ensureSherpaReady(lang)
        if (ok) {
            // Runs in viewModelScope, so it does not delay the return and is cancelled with the
            // ViewModel.
            viewModelScope.launch {
                // Failures of the background setup are ignored.
                runCatching {
                    languagePackCoordinator.startTwoPhase(lang, appSettings.getTtsVoice())
                }
            }
        }
        return ok
    }

    fun setUiLanguage(languageCode: String) {
        viewModelScope.launch {
            // An invalid code is dropped silently: nothing is saved, applied or broadcast.
            if (!AppSettingsRepository.isValidUiLocale(languageCode)) return@launch
            appSettings.setUiLanguageCode(languageCode)
            // The code is saved before it is applied and broadcast, so listeners reading settings
            // see the new value.
            AppSettingsRepository.uiSetLocaleDispatch(languageCode)
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(AppEvents.LANGUAGE_SYNC))
        }
    }

    fun googleSignInConfigured(): Boolean = googleIdTokenClient.isConfigured()

    fun appleSignInConfigured(): Boolean = appleIdTokenClient.isConfigured()

    fun facebookSignInConfigured(): Boolean = facebookTokenClient.isConfigured()

    fun microsoftSignInConfigured(): Boolean = microsoftIdTokenClient.isConfigured()

    fun signInWithGoogle(activity: Activity) {
        signInWithSocial(activity, "google")
    }

    fun signInWithApple(activity: Activity) {
        signInWithSocial(activity, "apple")
    }

    fun signInWithFacebook(activity: Activity) {
        signInWithSocial(activity, "facebook")
    }

    fun signInWithMicrosoft(activity: Activity) {
        signInWithSocial(activity, "microsoft")
    }

}
