package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.CaptchaRequiredException
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient
import com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val appContext: Context,
    private val authRepository: AuthRepository,
    private val createSignalsStore: CreateSignalsStore,
    private val acquisitionStore: AcquisitionStore,
    private val playIntegrityClient: PlayIntegrityClient,
    private val signupCaptchaClient: SignupCaptchaClient,
    private val appSettings: AppSettingsRepository,
    private val log: AppLogger,
) : ViewModel() {

    private var pendingSocialProvider: String? = null
    private var pendingSocialTokens: SocialTokenResult? = null

    private val _languagePackBlocking = MutableStateFlow(false)
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _legal = MutableStateFlow(LegalDto())
    private val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)
    private val _postAuthMessage = MutableStateFlow<String?>(null)
    private val _form = MutableStateFlow(AuthFormUiState())
    val form: StateFlow<AuthFormUiState> = _form.asStateFlow()

    // Sign-up entry point: either finishes a pending social sign-in or runs the email
    // registration with captcha and verification handling.
    fun register(
        email: String,
        password: String,
        displayName: String,
        termsAccepted: Boolean,
        marketingOptIn: Boolean,
        productImprovementOptIn: Boolean,
        analyticsOptIn: Boolean,
        language: String,
    ) {
        // A call made while a request is running is ignored.
        if (_busy.value) return
        // Terms must be accepted before either path runs, so the social snapshot can hard-code
        // termsAccept = true.
        if (!termsAccepted) {
            _error.value = appContext.getString(R.string.msg_accept_terms)
            return
        }

        val provider = pendingSocialProvider
        val socialTokens = pendingSocialTokens
        if (provider != null && socialTokens != null) {
            viewModelScope.launch {
                try {
                    _busy.value = true
                    _error.value = null
                    try {
                        val formSnapshot = _form.value.copy(
                            displayName = displayName,
                            termsAccept = true,
                            marketingOptIn = marketingOptIn,
                            productImprovementOptIn = productImprovementOptIn,
                            analyticsOptIn = analyticsOptIn,
                            interfaceLanguage = language,
                        )
                        val restored = postSocial(
                            provider = provider,
                            tokens = socialTokens,
                            form = formSnapshot,
                            captcha = "",
                            creatingAccount = true,
                        )
                        // The pending social data is cleared only after postSocial succeeds. On
                        // failure it stays set, so the next register call retries the social path
                        // instead of email sign-up.
                        pendingSocialProvider = null
                        pendingSocialTokens = null
                        afterSocialSuccess(formSnapshot, restored)
                    } catch (e: Exception) {
                        _error.value = AuthMessages.friendlySignInError(appContext, e.message)
                        log?.ui("auth_${provider}_fail", e.message ?: "error")
                    }
                } finally {
                    _busy.value = false
                    _languagePackBlocking.value = false
                }
            }
            return
        }

        viewModelScope.launch {
            try {
                _busy.value = true
                _error.value = null
                try {
                    val legal = _legal.value
                    // A blank terms version from the loaded legal data is sent as "1".
                    val termsVersion = legal.terms_version.ifBlank { "1" }
                    // The language is normalised before use, e.g. " DE " becomes "de" and a blank
                    // value becomes "en".
                    val code = language.trim().lowercase().ifBlank { "en" }
                    val creationSignals = createSignalsStore.signals()
                    // A null integrity token is sent as an empty string rather than stopping
                    // registration.
                    val integrityToken = playIntegrityClient.requestToken(creationSignals.installId) ?: ""
                    val acquisition = acquisitionStore.forRegistration(analyticsOptIn)
                    suspend fun doRegister(captchaToken: String) = authRepository.register(
                        email = email,
                        password = password,
                        displayName = displayName,
                        termsAccept = termsAccepted,
                        termsVersion = termsVersion,
                        marketingOptIn = marketingOptIn,
                        productImprovementOptIn = productImprovementOptIn,
                        analyticsOptIn = analyticsOptIn,
                        interfaceLanguage = code,
                        installId = creationSignals.installId,
                        androidId = creationSignals.androidId,
                        integrityToken = integrityToken,
                        captchaToken = captchaToken,
                        acquisition = acquisition,
                    )
                    // The first attempt goes out without a captcha token. The captcha runs only if
                    // the server demands it, and then only once. If the retry demands it again,
                    // that exception propagates to the outer catch.
                    val out = try {
                        doRegister("")
                    } catch (_: CaptchaRequiredException) {
                        val token = signupCaptchaClient.executeSignup().orEmpty()
                        // An empty or blank captcha result is rethrown as
                        // CaptchaRequiredException. Registration is never retried with an empty
                        // token.
                        if (token.isBlank()) {
                            throw CaptchaRequiredException()
                        }
                        doRegister(token)
                    }

                    // Locale and guide language are applied before the verification branch, so
                    // they are set whether or not the email still needs verifying.
                    AppLocaleController.apply(code)
                    appSettings.setGuideLanguageCode(code)
                    if (out.needsVerification) {
                        // A hint is shown only when the server reports that the verification mail
                        // was not sent.
                        val mailHint = if (!out.verifyEmailSent) {
                            appContext.getString(R.string.auth_verify_mail_send_failed)
                        } else {
                            null
                        }
                        enterVerifyPending(out.email, out.verifyWaitTicket, mailHint, out.signupReview)
                        log?.ui("auth_register_verify", "email=${out.email} sent=${out.verifyEmailSent}")
                    } else {
                        stopVerifyWait()
                        _verifyPending.value = null
                        // The flag stays true while the language pack gate is awaited, and the
                        // finally block resets it. A pack that is not ready does not fail the
                        // registration; it only queues a post-auth message.
                        _languagePackBlocking.value = true
                        val packReady = awaitSherpaGate()
                        if (!packReady) {
                            _postAuthMessage.value = appContext.getString(R.string.settings_language_failed)
                        }
                        log?.ui("auth_register", "ok")
                    }
                } catch (e: Exception) {
                    // The raw exception message is shown when present, falling back to the generic
                    // register-failed text. The social path maps errors through
                    // friendlySignInError instead.
                    val msg = e.message ?: appContext.getString(R.string.msg_register_failed)
                    _error.value = msg
                    log?.ui("auth_register_fail", e.message ?: "error")
                }
            } finally {
                _busy.value = false
                _languagePackBlocking.value = false
            }
        }
    }

}
