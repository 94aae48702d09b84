package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.CaptchaRequiredException
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.data.auth.PasswordPolicy
import com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient
import com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult
import kotlinx.coroutines.flow.MutableStateFlow

class AuthViewModel(
    private val authRepository: AuthRepository,
    private val createSignalsStore: CreateSignalsStore,
    private val acquisitionStore: AcquisitionStore,
    private val playIntegrityClient: PlayIntegrityClient,
    private val signupCaptchaClient: SignupCaptchaClient
) : ViewModel() {
    /**
     * Starts from the repository's cached legal data.
     */
    private val _legal: MutableStateFlow<LegalDto> = MutableStateFlow(authRepository.cachedLegal)

    // Social sign-in: gathers device signals and an integrity token, logs in, and retries once
    // with a fresh signup captcha when the server asks for one.
    private suspend fun postSocial(
        provider: String,
        tokens: SocialTokenResult,
        form: AuthFormUiState,
        captcha: String,
        creatingAccount: Boolean
    ): Boolean {
        // A blank terms_version falls back to "1".
        val termsVersion = _legal.value.terms_version.ifBlank { "1" }
        // For example, " EN " becomes "en", and blank input becomes "en".
        val lang = form.registerLanguage.trim().lowercase().ifBlank { "en" }
        // Signals, the integrity token, password and acquisition are computed once before the try,
        // so the retry sends the same values.
        val signals = createSignalsStore.signals()
        // A null integrity token becomes an empty string, and login still goes ahead.
        val integrityToken = playIntegrityClient.requestToken(signals.installId).orEmpty()
        // The password is sent only if it passes PasswordPolicy after trimming. Otherwise an empty
        // string is sent.
        val password = form.password.trim().takeIf { PasswordPolicy.isValid(it) }.orEmpty()
        // Acquisition data is sent only when creating an account. Plain logins send null.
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
                preferredLanguage = lang,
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
            // A blank token is rethrown as CaptchaRequiredException instead of sending an empty
            // captcha. A CaptchaRequiredException from the retry below is not caught, so there is
            // only one retry.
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
                preferredLanguage = lang,
                password = password,
                captchaToken = freshToken,
                installId = signals.installId,
                androidId = signals.androidId,
                integrityToken = integrityToken,
                acquisition = acquisition
            )
        }
    }
}
