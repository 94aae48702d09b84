package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class AuthViewModel(
    private val appContext: Context,
) : ViewModel() {
    private val authRepository = AuthRepository(appContext)
    private val biometricLoginManager = BiometricLoginManager(appContext)
    private val appSettings = AppSettingsRepository(appContext)
    private val log = AppLogger.from(appContext, "viewmodel.AuthViewModel")
    private val _postAuthMessage = MutableStateFlow<String?>(null)
    private val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)
    private val _languagePackBlocking = MutableStateFlow(false)

    private suspend fun afterSocialSuccess(form: AuthFormUiState, restored: Boolean) {
        // Blank input falls back to "en", and surrounding spaces and case are dropped, so " DE "
        // becomes "de".
        val lang =
            form.registerLanguage
                .trim()
                .lowercase()
                .ifBlank { "en" }
        _languagePackBlocking.value = true
        // A social sign-in ends any email verification wait, both the in-memory state and the
        // stored ticket.
        stopVerifyWait()
        _verifyPending.value = null
        authRepository.clearVerifyWaitTicket()
        if (restored) {
            _postAuthMessage.value = appContext.getString(R.string.msg_account_restored)
        }
        // A null email skips the biometric check and leaves enrollment in place.
        val signedEmail = authRepository.accountEmail.first()
        // Biometric login enrolled for another account no longer applies.
        if (biometricLoginManager.isEnabled &&
            signedEmail != null &&
            !biometricLoginManager.matchesEnrolledEmail(signedEmail)
        ) {
            biometricLoginManager.clear()
        }
        AppLocaleController.apply(lang)
        appSettings.setGuideLanguageCode(lang)
        // Locale and guide language are already applied when this gate fails; failure only posts a
        // message and logs, and the sign-in stands.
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
            if (!currentCoroutineContext().isActive) break
            val review =
                runCatching { authRepository.refreshSignupReview() }
                    .getOrDefault("pending")
            // Any status other than "pending", in any letter case, ends polling, including
            // unrecognised values.
            if (!review.equals("pending", ignoreCase = true)) break
            delay(4_000)
        }
    }
}
