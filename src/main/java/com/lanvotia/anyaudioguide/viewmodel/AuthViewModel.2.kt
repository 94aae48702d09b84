package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.i18n.LanguagePackProgress
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.navigation.AppDestinations
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel
    @Inject
    constructor(
        private val authRepository: AuthRepository,
        private val authDeepLink: AuthDeepLink,
        private val biometricLoginManager: BiometricLoginManager,
        languagePackCoordinator: LanguagePackCoordinator,
        @param:ApplicationContext private val appContext: Context,
        private val log: AppLogger,
        savedState: SavedStateHandle,
    ) : ViewModel() {
        private var pendingSocialProvider: String? = null
        private var pendingSocialTokens: SocialTokenResult? = null

        // Runs once, when the ViewModel is built. The nav argument must be present, or `!!`
        // throws. When skip-login is true, the `&&` short-circuits, so the launch flag is not
        // consumed and stays for a later check.
        val requiresAuth: Boolean =
            !savedState.get<Boolean>(AppDestinations.NAV_ARG_SKIP_LOGIN)!! &&
                authRepository.consumeLaunchRequiresAuth()

        val gate: StateFlow<AuthGateState> = authRepository.gate

        val busy: StateFlow<Boolean> = authRepository.busy

        // `WhileSubscribed(5_000)` keeps the upstream alive for 5 s after the last collector
        // leaves, so a quick resubscribe reuses it. The value reads false until the first
        // emission.
        val languagePackBlocking =
            languagePackCoordinator.blocking.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                false,
            )

        val languagePackProgress =
            languagePackCoordinator.progress.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                LanguagePackProgress(),
            )

        private val _error = MutableStateFlow<String?>(null)
        val error: StateFlow<String?> = _error.asStateFlow()

        val legal: StateFlow<LegalDto?> = authRepository.legal

        private val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)
        val verifyPending: StateFlow<VerifyPendingState?> = _verifyPending.asStateFlow()

        private val _forgotSent = MutableStateFlow(false)
        val forgotSent: StateFlow<Boolean> = _forgotSent.asStateFlow()

        private val _infoMessage = MutableStateFlow<String?>(null)
        val infoMessage: StateFlow<String?> = _infoMessage.asStateFlow()

        private val _postAuthMessage = MutableStateFlow<String?>(null)
        val postAuthMessage: StateFlow<String?> = _postAuthMessage.asStateFlow()

        val biometricLoginEnabled: StateFlow<Boolean> =
            biometricLoginManager.enabled.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                false,
            )

        // Null until the manager's flow first emits, so null does not prove no email is enrolled.
        val biometricEnrolledEmail: StateFlow<String?> =
            biometricLoginManager.enrolledEmail.stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                null,
            )

        val pendingVerifyHandle: StateFlow<String?> = authDeepLink.verifyHandle
        val pendingResetHandle: StateFlow<String?> = authDeepLink.resetHandle
        val pendingVerifiedNudge: StateFlow<Boolean> = authDeepLink.verifiedNudge

        private val _preferLoginEmail = MutableStateFlow<String?>(null)
        val preferLoginEmail: StateFlow<String?> = _preferLoginEmail.asStateFlow()

        private val _form = MutableStateFlow(AuthFormUiState())
        val form: StateFlow<AuthFormUiState> = _form.asStateFlow()

        fun biometricHardwareAvailable(): Boolean = biometricLoginManager.isHardwareAvailable()

        // Null means the caller should not start the prompt. The message tells an invalidated
        // enrolment (manager no longer enabled) apart from a plain start failure.
        fun prepareBiometricUnlockCipher(): Cipher? {
            val cipher = biometricLoginManager.newDecryptCipherOrNull()
            if (cipher == null) {
                _error.value =
                    if (!biometricLoginManager.isEnabled) {
                        AuthMessages.biometricInvalidated(appContext)
                    } else {
                        appContext.getString(R.string.msg_biometric_start_failed)
                    }
                log.ui("auth_biometric_unlock_fail", "cipher_null")
            }
            return cipher
        }

        fun onBiometricUnlockSucceeded(cipher: Cipher) {
            val creds = biometricLoginManager.decryptCredentials(cipher)
            // On a failed decrypt no sign-in is tried. The message again depends on whether the
            // manager still reports biometric login as enabled.
            if (creds == null) {
                _error.value =
                    if (!biometricLoginManager.isEnabled) {
                        AuthMessages.biometricInvalidated(appContext)
                    } else {
                        appContext.getString(R.string.msg_biometric_unlock_failed)
                    }
                log.ui("auth_biometric_unlock_fail", "decrypt")
                return
            }
            // Passes the decrypted pair to `signIn` in stored order, first then second.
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
            // `update` may run this block more than once if another write races it. Clearing the
            // pending social fields is repeatable, so a retry leaves the same result.
            _form.update {
                val n = transform(it)
                // Outside register mode, the register-only flags are forced false and pending
                // social data is dropped, whatever the transform set.
                if (!n.registerMode) {
                    pendingSocialProvider = null
                    pendingSocialTokens = null
                    n.copy(
                        passwordOptional = false,
                        socialNameCheckPending = false,
                    )
                } else {
                    // In register mode, pending social data lives only while `passwordOptional`
                    // stays true.
                    if (!n.passwordOptional) {
                        pendingSocialProvider = null
                        pendingSocialTokens = null
                    }
                    n
                }
            }
        }

        // One-shot read: a second call returns null until a new value is set.
        fun consumePreferLoginEmail(): String? {
            val v = _preferLoginEmail.value
            _preferLoginEmail.value = null
            return v
        }

        fun clearError() {
            _error.value = null
        }

        // Stops the wait before clearing its state and ticket.
        fun clearVerifyPending() {
            stopVerifyWait()
            _verifyPending.value = null
            authRepository.clearVerifyWaitTicket()
        }

        fun signOut() {
            viewModelScope.launch {
                // A failed logout is swallowed; the local form is reset either way.
                runCatching { authRepository.logout() }
                resetFormAfterSignOut()
            }
        }

        private fun resetFormAfterSignOut() {
            pendingSocialProvider = null
            pendingSocialTokens = null
            _error.value = null
            // The chosen register language survives sign-out; every other field goes back to its
            // default.
            val prevLang = _form.value.registerLanguage
            _form.value = AuthFormUiState(registerLanguage = prevLang)
        }

        fun clearForgotSent() {
            _forgotSent.value = false
        }

    }
