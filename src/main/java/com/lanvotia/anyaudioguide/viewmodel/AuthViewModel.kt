/*
 * Runs the app's sign-in screens: email login, social login through four providers, email
 * registration, password reset, biometric unlock and the wait for email verification. The UI reads
 * all of it as StateFlows. Each network action runs in viewModelScope behind the shared busy flag,
 * clears the error first and resets busy in a finally block. Login or registration that reports an
 * unverified address enters a verification wait: it stores a ticket, keeps one polling job and
 * ends on a verify token, a remote verified signal or a later login. After login, the guide
 * language's Sherpa model is awaited while languagePackBlocking is true.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.auth.CaptchaRequiredException
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleSignInCancelledException
import com.lanvotia.anyaudioguide.data.auth.GoogleTermsRequiredException
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.NeedsVerificationException
import com.lanvotia.anyaudioguide.data.auth.PasswordPolicy
import com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient
import com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient
import com.lanvotia.anyaudioguide.data.auth.SocialAccountAttempt
import com.lanvotia.anyaudioguide.data.auth.SocialSignInCancelledException
import com.lanvotia.anyaudioguide.data.auth.SocialTermsRequiredException
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult
import com.lanvotia.anyaudioguide.data.auth.VerifyStatusSnapshot
import com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Several collaborators and _verifyPending are internal rather than private. This lets other
 * classes in the module that are constructed with this instance, such as the collectors and
 * VerifyWaitPoller, reach them.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val authRepository: AuthRepository,
    private val googleIdTokenClient: GoogleIdTokenClient,
    private val appleIdTokenClient: AppleIdTokenClient,
    private val facebookTokenClient: FacebookTokenClient,
    private val microsoftIdTokenClient: MicrosoftIdTokenClient,
    private val createSignalsStore: CreateSignalsStore,
    private val acquisitionStore: AcquisitionStore,
    private val playIntegrityClient: PlayIntegrityClient,
    private val signupCaptchaClient: SignupCaptchaClient,
    internal val authDeepLink: AuthDeepLink,
    private val biometricLoginManager: BiometricLoginManager,
    internal val verifyWaitClient: VerifyWaitClient,
    private val guideNotifier: GuideNotifier,
    internal val appSettings: AppSettingsRepository,
    private val languagePackCoordinator: LanguagePackCoordinator,
    internal val log: AppLogger,
) : ViewModel() {
    /**
     * Set true only after a login or registration has succeeded and the Sherpa wait begins. It is
     * reset in the finally block of the action that set it, so a failure or cancellation never
     * leaves the UI blocked.
     */
    private val _languagePackBlocking = MutableStateFlow(false)

    val languagePackBlocking = _languagePackBlocking.asStateFlow()

    val languagePackProgress = languagePackCoordinator.progress

    /**
     * Read once while gate is built. With the value true, the gate follows the repository's
     * session flows instead of a fixed SignedIn state.
     */
    val requiresAuth = true

    /**
     * Null account and review values become empty strings before combineAuthGate sees them.
     * SharingStarted.Eagerly starts the combination at construction, before any screen collects,
     * so the init collectors see every transition. Loading is the value until all four repository
     * flows have emitted.
     */
    val gate: StateFlow<AuthGateState> =
        if (!requiresAuth) {
            MutableStateFlow(AuthGateState.SignedIn(null))
        } else {
            combine(
                authRepository.sessionHydrated,
                authRepository.isSignedIn,
                authRepository.accountEmail,
                authRepository.signupReview,
            ) { hydrated, signedIn, account, review ->
                combineAuthGate(hydrated, signedIn, account.orEmpty(), review.orEmpty())
            }.stateIn(viewModelScope, SharingStarted.Eagerly, AuthGateState.Loading)
        }

    private val _busy = MutableStateFlow(false)

    val busy = _busy.asStateFlow()

    /**
     * Holds a single message for the user; each action clears it before it starts.
     */
    private val _error = MutableStateFlow<String?>(null)

    val error = _error.asStateFlow()

    /**
     * Keeps the default LegalDto until fetchLegal succeeds. Readers fall back to terms version "1"
     * while terms_version is blank.
     */
    private val _legal = MutableStateFlow(LegalDto())

    val legal = _legal.asStateFlow()

    /**
     * Non-null exactly while a verification card should be shown; setting it to null hides the
     * card.
     */
    internal val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)

    val verifyPending = _verifyPending.asStateFlow()

    private val _forgotSent = MutableStateFlow(false)

    val forgotSent = _forgotSent.asStateFlow()

    private val _infoMessage = MutableStateFlow<String?>(null)

    val infoMessage = _infoMessage.asStateFlow()

    /**
     * Holds messages shown after a successful login, such as a restored account or a language pack
     * that failed to load, until clearPostAuthMessage is called.
     */
    private val _postAuthMessage = MutableStateFlow<String?>(null)

    val postAuthMessage = _postAuthMessage.asStateFlow()

    /**
     * This field and pendingSocialTokens are set together by rememberSocialTerms and read by
     * register. updateForm clears both unless the resulting form is in register mode with
     * passwordOptional true, and a sign-out reset also clears them. register takes the social path
     * only when both are non-null.
     */
    private var pendingSocialProvider: String? = null

    private var pendingSocialTokens: SocialTokenResult? = null

    /**
     * Holds at most one verification poller; startVerifyWait cancels the previous job before it
     * stores a new one.
     */
    private var waitJob: Job? = null

    internal val biometricLoginEnabled = biometricLoginManager.enabled

    internal val biometricEnrolledEmail = biometricLoginManager.enrolledEmailFlow

    val pendingVerifyHandle = authDeepLink.pendingVerifyHandle

    val pendingResetHandle = authDeepLink.pendingResetHandle

    val pendingVerifiedNudge = authDeepLink.pendingVerifiedNudge

    /**
     * A one-shot email for prefilling the login form after verification; consumePreferLoginEmail
     * returns it once and then clears it.
     */
    private val _preferLoginEmail = MutableStateFlow<String?>(null)

    val preferLoginEmail = _preferLoginEmail.asStateFlow()

    private val _form = MutableStateFlow(AuthFormUiState())

    val form = _form.asStateFlow()

    /**
     * These coroutines live in viewModelScope and stop when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            // A failed legal fetch is ignored, so the default LegalDto and the "1" terms-version
            // fallback stay in effect.
            runCatching { authRepository.fetchLegal() }
                .onSuccess { dto -> _legal.value = dto }
        }
        viewModelScope.launch {
            verifyWaitClient.emailVerified.collect(EmailVerifiedCollector(this@AuthViewModel))
        }
        viewModelScope.launch {
            // A delivery status maps to the hint shown on the verification card.
            verifyWaitClient.mailDelivery.collect(VerifyMailHintCollector(this@AuthViewModel))
        }
        viewModelScope.launch {
            // With a verification pending, the nudge checks the status at once.
            authDeepLink.pendingVerifiedNudge.collect(VerifyNudgeCollector(this@AuthViewModel))
        }
        viewModelScope.launch {
            // Collects the same nudge flow as the collector above. It sets the info message only
            // when no verification is pending, so a nudge with no card still tells the user.
            authDeepLink.pendingVerifiedNudge.collect { nudge ->
                if (nudge && _verifyPending.value == null) {
                    _infoMessage.value = "Почта подтверждена. Войдите снова, чтобы продолжить."
                }
            }
        }
    }

    /**
     * Runs after the first init block. gate is already built here because property initializers
     * run in source order before it.
     */
    init {
        viewModelScope.launch {
            // Starts as null, so the first SignedIn emission counts as a transition and is logged.
            var previous: AuthGateState? = null
            gate.collect { state ->
                val signedIn = state is AuthGateState.SignedIn
                // Logs only when the state changes into SignedIn. A later SignedIn emission, for
                // example with another account, does not log again.
                if (signedIn && previous !is AuthGateState.SignedIn) {
                    // Wrapped in runCatching so that a logger failure cannot end this gate
                    // collector.
                    runCatching { log.ui("AuthViewModel", "вход выполнен") }
                }
                previous = state
            }
        }
        viewModelScope.launch {
            // Leaving an account for SignedOut resets the form.
            gate.collect(AuthGateStateCollector(this@AuthViewModel))
        }
    }

        fun biometricHardwareAvailable(): Boolean = biometricLoginManager.isHardwareAvailable()

        /**
         * Returns null when the manager cannot build a decrypt cipher. In that case the error text
         * depends on isEnabled: if it is false, the stored login counts as invalidated; otherwise
         * starting the prompt failed.
         */
        fun prepareBiometricUnlockCipher(): Cipher? {
            val cipher = biometricLoginManager.newDecryptCipherOrNull()
            if (cipher == null) {
                _error.value =
                    if (!biometricLoginManager.isEnabled()) {
                        AuthMessages.biometricInvalidated(appContext)
                    } else {
                        appContext.getString(R.string.msg_biometric_start_failed)
                    }
                log.ui("auth_biometric_unlock_fail", "cipher_null")
            }
            return cipher
        }

        /**
         * Uses the cipher that the biometric prompt authorised. It uses the same isEnabled check
         * for its message when decryption yields nothing.
         */
        fun onBiometricUnlockSucceeded(cipher: Cipher) {
            val creds = biometricLoginManager.decryptCredentials(cipher)
            if (creds == null) {
                _error.value =
                    if (!biometricLoginManager.isEnabled()) {
                        AuthMessages.biometricInvalidated(appContext)
                    } else {
                        appContext.getString(R.string.msg_biometric_unlock_failed)
                    }
                log.ui("auth_biometric_unlock_fail", "decrypt")
                return
            }
            // The pair holds the email first and the password second. It goes through signIn, so
            // the usual busy guard and verification handling apply.
            signIn(creds.first, creds.second)
        }

        fun matchesBiometricEmail(typedEmail: String): Boolean = biometricLoginManager.matchesEnrolledEmail(typedEmail)

        /** Zrušenie prihlasovania fingerprintom. */
        fun disableBiometricLogin() {
            biometricLoginManager.clear()
            log.ui("auth_biometric_disable", "ok")
        }

        fun clearInfoMessage() {
            _infoMessage.value = null
        }

        fun clearPostAuthMessage() {
            _postAuthMessage.value = null
        }

        /**
         * Consuming removes the pending handle from authDeepLink, unlike peekDeepLinkToken.
         */
        fun consumePendingVerifyHandle(): String? = authDeepLink.consumeVerifyHandle()

        fun consumePendingResetHandle(): String? = authDeepLink.consumeResetHandle()

        /** Precita token k handle bez jeho spotrebovania. */
        fun peekDeepLinkToken(handle: String?): String? = authDeepLink.peek(handle)

        fun discardDeepLinkToken(handle: String?) {
            authDeepLink.discard(handle)
        }

        fun consumeVerifiedNudge(): Boolean = authDeepLink.consumeVerifiedNudge()

        /**
         * Atomický update formuláru. Mimo registracie sa zahodia cakajuce social udaje a dve
         * posledne registracne priznaky; v registracii bez volitelneho hesla iba social udaje.
         */
        fun updateForm(transform: (AuthFormUiState) -> AuthFormUiState) {
            // MutableStateFlow.update retries the lambda if another write lands first. The
            // assignments to the pending social fields give the same result on every run. For
            // example, a transform that leaves register mode with passwordOptional true clears
            // both pending fields and returns the form with passwordOptional and emailLocked
            // false.
            _form.update {
                val n = transform(it)
                if (!n.registerMode) {
                    pendingSocialProvider = null
                    pendingSocialTokens = null
                    n.copy(
                        passwordOptional = false,
                        emailLocked = false,
                    )
                } else {
                    if (!n.passwordOptional) {
                        pendingSocialProvider = null
                        pendingSocialTokens = null
                    }
                    n
                }
            }
        }

        fun consumePreferLoginEmail(): String? {
            // Reads and then clears the value, so a second call returns null until a new
            // verification sets it again.
            val v = _preferLoginEmail.value
            _preferLoginEmail.value = null
            return v
        }

        fun clearError() {
            _error.value = null
        }

        fun clearVerifyPending() {
            // Cancels the poller and disconnects the client first, then clears the state and the
            // stored ticket. Clearing the ticket means a later onVerifyPendingScreenActive has
            // nothing to resume.
            stopVerifyWait()
            _verifyPending.value = null
            authRepository.clearVerifyWaitTicket()
        }

        fun signOut() {
            viewModelScope.launch {
                // A failed logout is ignored; the form is reset either way.
                runCatching { authRepository.logout() }
                resetFormAfterSignOut()
            }
        }

        internal fun resetFormAfterSignOut() {
            pendingSocialProvider = null
            pendingSocialTokens = null
            _error.value = null
            val prevLang = _form.value.registerLanguage
            // Only the registration language survives; every other field returns to the
            // AuthFormUiState defaults.
            _form.value = AuthFormUiState(registerLanguage = prevLang)
        }

        fun clearForgotSent() {
            _forgotSent.value = false
        }

    fun signIn(email: String, password: String) {
        // viewModelScope dispatches on Main.immediate. So when called on the main thread, busy is
        // already true before launch returns, and a second tap returns here.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                // The returned flag is true when the server restored the account. It selects the
                // restored message below.
                val restored = authRepository.login(email, password)
                // Set only after the credentials were accepted, so a rejected password never
                // blocks the UI.
                _languagePackBlocking.value = true
                stopVerifyWait()
                _verifyPending.value = null
                authRepository.clearVerifyWaitTicket()
                if (restored) {
                    _postAuthMessage.value = appContext.getString(R.string.msg_account_restored)
                }
                // A biometric login enrolled for a different email is dropped, so a later unlock
                // cannot sign in to the wrong account.
                if (biometricLoginManager.isEnabled() && !biometricLoginManager.matchesEnrolledEmail(email)) {
                    biometricLoginManager.clear()
                }
                // A Sherpa failure does not undo the login; it only sets the language-failed
                // message for after sign-in.
                val sherpaOk = awaitSherpaGate()
                if (sherpaOk) {
                    log.ui("auth_sign_in", "ok")
                } else {
                    _postAuthMessage.value = appContext.getString(R.string.settings_language_failed)
                    log.ui("auth_sign_in_sherpa_fail", appSettings.getGuideLanguage().code)
                }
            } catch (e: NeedsVerificationException) {
                // This catch comes before the general Exception catch so that an unverified
                // account opens the verification card instead of an error. The repository's signup
                // review value is passed on to the card.
                enterVerifyPending(e.email, e.verifyWaitTicket, signupReview = e.signupReview)
                log.ui("auth_sign_in_verify", e.email)
            } catch (e: Exception) {
                _error.value = AuthMessages.friendlySignInError(appContext, e.message)
                log.ui("auth_sign_in_fail", e.message ?: "error")
            } finally {
                // Runs on success, failure and cancellation alike, releasing the busy guard and
                // any language-pack block.
                _busy.value = false
                _languagePackBlocking.value = false
            }
        }
    }

    /** Waits until the Sherpa model for the guide language is ready; on success the two-phase pack setup continues in the background. */
    private suspend fun awaitSherpaGate(): Boolean {
        // Reads the guide language from appSettings, which the social and registration paths
        // update just before calling this.
        val lang = appSettings.getGuideLanguage().code
        val ok = languagePackCoordinator.ensureSherpaReady(lang)
        if (ok) {
            // Launched in viewModelScope instead of the caller's coroutine. It continues after the
            // caller's finally block has cleared languagePackBlocking and ends only when the
            // ViewModel is cleared.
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
            applyUiLanguage(languageCode)
        }
    }

    fun googleSignInConfigured(): Boolean = googleIdTokenClient.isConfigured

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

    /**
     * Takes a form snapshot once at the start, so edits made while the provider dialog is open do
     * not affect this attempt.
     */
    fun signInWithSocial(activity: Activity, provider: String) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            val form = _form.value
            try {
                // Opens the provider's own sign-in UI; a cancellation there surfaces as one of the
                // cancel exceptions caught below.
                val tokens = obtainSocialTokens(activity, provider)
                when (val result = SocialAccountAttempt.run(
                    registerMode = form.registerMode,
                    termsAccepted = form.termsAccepted,
                ) { createAccount, acceptTerms ->
                    signInWithSocialResult(provider, tokens, form, accepted = acceptTerms, creatingAccount = createAccount)
                }) {
                    is SocialAccountAttempt.Result.SignedIn -> afterSocialSuccess(form, result.restored)
                    is SocialAccountAttempt.Result.Created -> {
                        val registeredForm = form.copy(
                            termsAccepted = true,
                        )
                        afterSocialSuccess(registeredForm, result.restored)
                    }
                    is SocialAccountAttempt.Result.NeedTerms -> {
                        // The tokens are kept so that register can finish the social signup after
                        // the user accepts the terms, without asking the provider again.
                        rememberSocialTerms(provider, tokens, result.required)
                        _error.value = appContext.getString(R.string.login_social_terms)
                        log.ui("auth_${provider}_terms", "required")
                    }
                    is SocialAccountAttempt.Result.CreateFailed -> {
                        // Like NeedTerms, this keeps the tokens for a retry through register, but
                        // it shows the mapped server error instead of the terms prompt.
                        rememberSocialTerms(provider, tokens, result.required)
                        val message = AuthMessages.friendlySignInError(appContext, result.error.message)
                        _error.value = message
                        log.ui("auth_${provider}_fail", result.error.message ?: "error")
                    }
                }
            } catch (e: SocialSignInCancelledException) {
                log.ui("auth_${provider}_cancel", e.message?.ifBlank { "ok" } ?: "ok")
            } catch (e: GoogleSignInCancelledException) {
                log.ui("auth_google_cancel", e.message?.ifBlank { "ok" } ?: "ok")
            } catch (e: GoogleTermsRequiredException) {
                // Switches to registration with an empty password; unlike rememberSocialTerms, it
                // stores no tokens.
                updateForm { it.copy(registerMode = true, password = "") }
                _error.value = appContext.getString(R.string.login_social_terms)
                log.ui("auth_google_terms", "required")
            } catch (e: Exception) {
                _error.value = AuthMessages.friendlySignInError(appContext, e.message)
                log.ui("auth_${provider}_fail", e.message ?: "error")
            } finally {
                _busy.value = false
                // Clears the block that afterSocialSuccess set, whether or not the Sherpa wait
                // finished.
                _languagePackBlocking.value = false
            }
        }
    }

    // Keeps the social sign-in pending until the user accepts the terms, prefilling the form.
    private fun rememberSocialTerms(provider: String, tokens: SocialTokenResult, required: SocialTermsRequiredException) {
        // Both fields are set before updateForm. updateForm keeps them only if the resulting form
        // has passwordOptional true.
        pendingSocialProvider = provider
        pendingSocialTokens = tokens
        updateForm {
            it.copy(
                registerMode = true,
                password = "",
                email = required.email.ifBlank { it.email },
                displayName = required.displayName.ifBlank { it.displayName },
                emailLocked = required.email.isNotBlank(),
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
            // Only idToken and nonce are copied from the Google result; the remaining
            // SocialTokenResult fields keep their constructor defaults.
            com.lanvotia.anyaudioguide.data.auth.SocialTokenResult(idToken = google.idToken, nonce = google.nonce)
        }
    }

    // Social sign-in: gathers device signals and an integrity token, logs in, and retries once
    // with a fresh signup captcha when the server asks for one.
    internal suspend fun postSocial(
        provider: String,
        tokens: SocialTokenResult,
        form: AuthFormUiState,
        captcha: String,
        creatingAccount: Boolean
    ): Boolean {
        // Blank legal data falls back to terms version "1".
        val termsVersion = _legal.value.terms_version.ifBlank { "1" }
        // Normalises the language, for example " DE " to "de"; a blank value becomes "en".
        val lang = form.registerLanguage.trim().lowercase().ifBlank { "en" }
        val signals = createSignalsStore.signals()
        // Signals and the integrity token are fetched once and reused by the captcha retry. A null
        // integrity token is sent as an empty string.
        val integrityToken = playIntegrityClient.requestToken(signals.installId).orEmpty()
        // Sends the typed password only when it passes PasswordPolicy; otherwise an empty string
        // goes to the server.
        val password = form.password.trim().takeIf { PasswordPolicy.isValid(it) }.orEmpty()
        // Acquisition data is attached only when an account is being created.
        val acquisition = if (creatingAccount) acquisitionStore.forRegistration(form.analyticsOptIn) else null
        return try {
            authRepository.loginSocial(
                provider = provider,
                idToken = tokens.idToken,
                accessToken = tokens.accessToken,
                nonce = tokens.nonce,
                displayName = form.displayName,
                termsAccepted = form.termsAccepted,
                termsVersion = termsVersion,
                marketingOptIn = form.marketingOptIn,
                productImprovementOptIn = form.productImprovementOptIn,
                analyticsOptIn = form.analyticsOptIn,
                language = lang,
                password = password,
                captchaToken = captcha,
                installId = signals.installId,
                androidId = signals.androidId,
                integrityToken = integrityToken,
                acquisition = acquisition
            )
        } catch (_: CaptchaRequiredException) {
            // The server wants a captcha: mint a signup token and retry once.
            val freshToken = signupCaptchaClient.executeSignup().orEmpty()
            // A blank captcha token rethrows so that the caller shows the captcha error. A
            // CaptchaRequiredException from the retry itself also propagates, so there is at most
            // one retry.
            if (freshToken.isBlank()) throw CaptchaRequiredException()
            authRepository.loginSocial(
                provider = provider,
                idToken = tokens.idToken,
                accessToken = tokens.accessToken,
                nonce = tokens.nonce,
                displayName = form.displayName,
                termsAccepted = form.termsAccepted,
                termsVersion = termsVersion,
                marketingOptIn = form.marketingOptIn,
                productImprovementOptIn = form.productImprovementOptIn,
                analyticsOptIn = form.analyticsOptIn,
                language = lang,
                password = password,
                captchaToken = freshToken,
                installId = signals.installId,
                androidId = signals.androidId,
                integrityToken = integrityToken,
                acquisition = acquisition
            )
        }
    }

    private suspend fun afterSocialSuccess(form: AuthFormUiState, restored: Boolean) {
        val lang =
            form.registerLanguage
                .trim()
                .lowercase()
                .ifBlank { "en" }
        // The order matters: the UI is blocked, verification polling stops, and the pending card
        // and stored ticket are cleared, all before the language work starts.
        _languagePackBlocking.value = true
        stopVerifyWait()
        _verifyPending.value = null
        authRepository.clearVerifyWaitTicket()
        if (restored) {
            _postAuthMessage.value = appContext.getString(R.string.msg_account_restored)
        }
        // Takes the current account email after login. A null email skips the biometric check.
        val signedEmail = authRepository.accountEmail.first()
        // Biometric login enrolled for another account no longer applies.
        if (biometricLoginManager.isEnabled() &&
            signedEmail != null &&
            !biometricLoginManager.matchesEnrolledEmail(signedEmail)
        ) {
            biometricLoginManager.clear()
        }
        // The locale and guide language are set before awaitSherpaGate, which reads the guide
        // language from appSettings. For example, a blank registerLanguage gives "en" for both.
        AppLocaleController.apply(lang)
        appSettings.setGuideLanguageCode(lang)
        val sherpaOk = awaitSherpaGate()
        if (!sherpaOk) {
            _postAuthMessage.value = appContext.getString(R.string.settings_language_failed)
            log.ui("auth_social_sherpa_fail", lang)
        } else {
            log.ui("auth_social", "ok")
        }
    }

    /** Polls the signup review status every 4 seconds while it is pending; failed checks count as pending. */
    suspend fun pollSignupReviewUntilClear() {
        while (true) {
            // runCatching below also catches CancellationException. So after cancellation, this
            // check is what ends the loop; otherwise delay throws on cancel.
            if (!currentCoroutineContext().isActive) break
            val review =
                runCatching { authRepository.refreshSignupReview() }
                    .getOrDefault("pending")
            // Case-insensitive: "PENDING" keeps polling, while any other value, including an empty
            // string, ends it.
            if (!review.equals("pending", ignoreCase = true)) break
            delay(4_000)
        }
    }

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
        if (_busy.value) return
        // Rejects the request before any network call, on both the social and email paths.
        if (!termsAccepted) {
            _error.value = appContext.getString(R.string.msg_accept_terms)
            return
        }

        val provider = pendingSocialProvider
        val socialTokens = pendingSocialTokens
        // With a remembered social login, this path finishes signup with the stored tokens, and
        // the email and password arguments are not used. The form snapshot takes the values passed
        // here instead of the form's own.
        if (provider != null && socialTokens != null) {
            viewModelScope.launch {
                try {
                    _busy.value = true
                    _error.value = null
                    try {
                        val formSnapshot = _form.value.copy(
                            displayName = displayName,
                            termsAccepted = true,
                            marketingOptIn = marketingOptIn,
                            productImprovementOptIn = productImprovementOptIn,
                            analyticsOptIn = analyticsOptIn,
                            registerLanguage = language,
                        )
                        // Starts with an empty captcha; postSocial mints one only if the server
                        // asks. The returned flag marks a restored account.
                        val restored = postSocial(
                            provider = provider,
                            tokens = socialTokens,
                            form = formSnapshot,
                            captcha = "",
                            creatingAccount = true,
                        )
                        // The pending tokens are dropped only after success, so a failed attempt
                        // can be retried with the same tokens.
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
                    val termsVersion = legal.terms_version.ifBlank { "1" }
                    val code = language.trim().lowercase().ifBlank { "en" }
                    // Signals, the integrity token and acquisition data are gathered once and
                    // captured by doRegister, so the captcha retry reuses them.
                    val creationSignals = createSignalsStore.signals()
                    val integrityToken = playIntegrityClient.requestToken(creationSignals.installId) ?: ""
                    val acquisition = acquisitionStore.forRegistration(analyticsOptIn)
                    suspend fun doRegister(captchaToken: String) = authRepository.register(
                        email = email,
                        password = password,
                        displayName = displayName,
                        termsAccepted = termsAccepted,
                        termsVersion = termsVersion,
                        marketingOptIn = marketingOptIn,
                        productImprovementOptIn = productImprovementOptIn,
                        analyticsOptIn = analyticsOptIn,
                        language = code,
                        installId = creationSignals.installId,
                        androidId = creationSignals.androidId,
                        integrityToken = integrityToken,
                        captchaToken = captchaToken,
                        acquisition = acquisition,
                    )
                    val out = try {
                        // The first attempt sends no captcha; a CaptchaRequiredException leads to
                        // exactly one retry with a fresh token.
                        doRegister("")
                    } catch (_: CaptchaRequiredException) {
                        val token = signupCaptchaClient.executeSignup().orEmpty()
                        if (token.isBlank()) {
                            throw CaptchaRequiredException()
                        }
                        doRegister(token)
                    }

                    // The locale and guide language are applied on both outcomes below, after the
                    // server accepted the registration.
                    AppLocaleController.apply(code)
                    appSettings.setGuideLanguageCode(code)
                    if (out.needsVerification) {
                        // The hint appears only when the server reports that the verification
                        // email was not sent.
                        val mailHint = if (!out.verifyEmailSent) {
                            appContext.getString(R.string.auth_verify_mail_send_failed)
                        } else {
                            null
                        }
                        enterVerifyPending(out.email, out.verifyWaitTicket, mailHint, out.signupReview)
                        log?.ui("auth_register_verify", "email=${out.email} sent=${out.verifyEmailSent}")
                    } else {
                        // No verification is needed, so the account is usable now: polling stops
                        // and the Sherpa gate runs with the UI blocked.
                        stopVerifyWait()
                        _verifyPending.value = null
                        _languagePackBlocking.value = true
                        val packReady = awaitSherpaGate()
                        if (!packReady) {
                            _postAuthMessage.value = appContext.getString(R.string.settings_language_failed)
                        }
                        log?.ui("auth_register", "ok")
                    }
                } catch (e: Exception) {
                    // Shows the exception's own message; the generic failure text is used only
                    // when the exception has none.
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

    fun resendVerification() {
        // Without a pending verification or its email, the call returns silently.
        val email = _verifyPending.value?.email ?: return
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val result = authRepository.resendVerify(email)
                // A new non-blank ticket connects the wait client directly; it is not saved to the
                // repository.
                result.verifyWaitTicket?.takeIf { it.isNotBlank() }?.let {
                    verifyWaitClient.connect(it)
                }
                // A null verifyEmailSent counts as sent; only an explicit false shows the failure
                // hint.
                val sent = result.verifyEmailSent != false
                if (!sent) {
                    val hint = result.mailHint
                        ?: appContext.getString(R.string.auth_verify_mail_send_failed)
                    updateVerifyMailHint(hint)
                    // The hint goes both to the verification card and to the error line.
                    _error.value = hint
                } else {
                    updateVerifyMailHint(null)
                    _infoMessage.value =
                        appContext.getString(R.string.msg_verification_email_sent)
                }
                log.ui("auth_resend_verify", "sent=${result.verifyEmailSent}")
            } catch (e: Exception) {
                _error.value = (e as? ApiException)?.message
                    ?: e.message
                            ?: appContext.getString(R.string.msg_could_not_resend)
            } finally {
                _busy.value = false
            }
        }
    }

    fun forgotPassword(email: String) {
        // A blank email returns silently, with no error set.
        if (_busy.value || email.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                authRepository.forgotPassword(email)
                _forgotSent.value = true
                _infoMessage.value = appContext.getString(R.string.msg_reset_email_hint)
                log.ui("auth_forgot", "ok")
            } catch (e: Exception) {
                _error.value = (e as? ApiException)?.message
                    ?: e.message
                            ?: appContext.getString(R.string.msg_could_not_send_reset)
            } finally {
                _busy.value = false
            }
        }
    }

    fun verifyEmailToken(token: String, onSuccess: () -> Unit = {}) {
        if (_busy.value || token.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                // The server's normalised email is preferred for the login prefill. The pending
                // card's email is used when the server returns null.
                val normalizedEmail = authRepository.verifyEmail(token)
                stopVerifyWait()
                val pendingEmail = _verifyPending.value?.email
                _verifyPending.value = null
                authRepository.clearVerifyWaitTicket()
                _preferLoginEmail.value = normalizedEmail ?: pendingEmail
                _infoMessage.value =
                    appContext.getString(R.string.msg_email_verified_sign_in)
                log.ui("auth_verify_email", "ok")
                // Called only after all state is updated, and never when verification fails.
                onSuccess()
            } catch (e: Exception) {
                _error.value = (e as? ApiException)?.message
                    ?: e.message
                            ?: appContext.getString(R.string.msg_verification_failed)
            } finally {
                _busy.value = false
            }
        }
    }

    fun resetPassword(
        token: String,
        newPassword: String,
        onSuccess: () -> Unit
    ) {
        // An invalid new password returns without setting an error, so the screen has to check
        // PasswordPolicy itself.
        if (_busy.value || token.isBlank() || !PasswordPolicy.isValid(newPassword)) return

        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                authRepository.resetPassword(token, newPassword)
                _infoMessage.value = appContext.getString(R.string.msg_password_updated_sign_in)
                log.ui("auth_reset_password", "ok")
                onSuccess()
            } catch (e: Exception) {
                _error.value = (e as? ApiException)?.message
                    ?: e.message
                    ?: appContext.getString(R.string.msg_reset_failed)
            } finally {
                _busy.value = false
            }
        }
    }

    fun onVerifyPendingScreenActive() {
        val pending = _verifyPending.value ?: return
        // Resumes polling with the stored ticket each time the screen becomes visible; with no
        // pending state, nothing starts.
        startVerifyWait(pending.email, authRepository.readVerifyWaitTicket())
    }

    fun onVerifyPendingScreenInactive() = stopVerifyWait()

    private fun enterVerifyPending(
        email: String?,
        ticket: String?,
        mailHint: String? = null,
        signupReview: String? = "none",
    ) {
        // Only a non-blank ticket is saved. When ticket is null, the poller gets the one stored by
        // an earlier attempt.
        if (!ticket.isNullOrBlank()) authRepository.saveVerifyWaitTicket(ticket)
        _verifyPending.value = VerifyPendingState(
            email = email,
            mailHint = mailHint,
            signupReview = signupReview,
        )
        startVerifyWait(email, ticket ?: authRepository.readVerifyWaitTicket())
    }

    internal fun updateVerifySignupReview(review: String) {
        val cur = _verifyPending.value ?: return
        // Normalises before comparing, so " " and "" both become "none". An unchanged value emits
        // nothing.
        val next = review.trim().ifBlank { "none" }
        if (cur.signupReview == next) return
        _verifyPending.value = cur.copy(signupReview = next)
    }

    internal fun updateVerifyMailHint(hint: String?) {
        val cur = _verifyPending.value ?: return
        if (cur.mailHint == hint) return
        _verifyPending.value = cur.copy(mailHint = hint)
    }

    /**
     * Case-insensitive: "Bounced" and "rejected" give the bounced hint, "send_failed" gives the
     * send-failure hint, and every other status gives null.
     */
    internal fun mailHintForStatus(status: String): String? = when (status.lowercase()) {
        "rejected",
        "bounced" -> appContext.getString(R.string.auth_verify_mail_bounced)
        "send_failed" -> appContext.getString(R.string.auth_verify_mail_send_failed)
        else -> null
    }

    private fun startVerifyWait(email: String?, ticket: String?) {
        // Cancelling first keeps a single poller even when the wait is re-entered.
        waitJob?.cancel()
        waitJob = viewModelScope.launch {
            with(VerifyWaitPoller(ticket, this@AuthViewModel, email)) { poll() }
        }
    }

    private fun stopVerifyWait() {
        waitJob?.cancel()
        waitJob = null
        // Disconnecting is separate from cancelling the job, because the client connection is not
        // tied to the coroutine.
        verifyWaitClient.disconnect()
    }

    internal suspend fun checkVerifyStatusOnce() {
        val pending = _verifyPending.value ?: return
        // Without an email there is nothing to check, so no request is made.
        if (pending.email == null) return
        // Any failure falls back to an empty snapshot.
        val snap = try {
            authRepository.fetchVerifyStatus()
        } catch (_: Throwable) {
            VerifyStatusSnapshot()
        }
        // A blank or null hint leaves the current hint unchanged; only a non-blank server hint
        // replaces it.
        snap.mailHint?.takeIf { it.isNotBlank() }?.let(::updateVerifyMailHint)
        updateVerifySignupReview(snap.signupReview)
        if (snap.verified) {
            onRemoteEmailVerified(fromPush = false)
        }
    }

    internal fun onRemoteEmailVerified(fromPush: Boolean) {
        // The first verified signal clears the state. A second one, from push or polling, then
        // returns here, so the notification and message appear once.
        if (_verifyPending.value == null) return
        stopVerifyWait()
        // The email is read before the state is cleared, so it can still prefill the login form.
        val email = _verifyPending.value?.email
        _verifyPending.value = null
        authRepository.clearVerifyWaitTicket()
        if (!email.isNullOrBlank()) _preferLoginEmail.value = email
        _infoMessage.value = appContext.getString(R.string.msg_email_verified_sign_in)
        // The system notification is used only when the process is not in the foreground;
        // otherwise the info message is enough.
        if (!isAppProcessForeground()) guideNotifier.notifyEmailVerified()
        log.ui("auth_email_verified_remote", "push=$fromPush")
    }

    private fun isAppProcessForeground(): Boolean {
        return try {
            // Whenever the state cannot be read, this returns true, so no notification is posted
            // when in doubt.
            val mgr = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return true
            val procs = mgr.runningAppProcesses ?: return true
            val self = procs.firstOrNull { it.pid == android.os.Process.myPid() } ?: return true
            // Lower importance values mean more visible processes, so only foreground importance
            // or above counts.
            self.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } catch (_: Exception) {
            true
        }
    }

    override fun onCleared() {
        // The client connection is not part of viewModelScope, so it is closed explicitly before
        // the scope is cancelled.
        stopVerifyWait()
        super.onCleared()
    }
}
