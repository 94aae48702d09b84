package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.PlayIntegrityClient
import com.lanvotia.anyaudioguide.data.auth.SignupCaptchaClient
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult
import com.lanvotia.anyaudioguide.data.auth.VerifyMailDelivery
import com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.i18n.LanguagePackCoordinator
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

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

    private val _languagePackBlocking = MutableStateFlow(false)
    val languagePackBlocking = _languagePackBlocking.asStateFlow()
    val languagePackProgress = languagePackCoordinator.progress

    val requiresAuth = true
    val gate: StateFlow<AuthGateState> =
        if (!requiresAuth) {
            MutableStateFlow(AuthGateState.SignedIn(null))
        } else {
            // Order matters: an unhydrated session reads as Loading even if sign-in flags are set,
            // and review is checked only once signed in. With Eagerly, collection starts at
            // construction, so the gate keeps updating even while the UI is not observing it.
            combine(
                authRepository.sessionHydrated,
                authRepository.isSignedIn,
                authRepository.accountEmail,
                authRepository.signupReview,
            ) { hydrated, signedIn, account, review ->
                when {
                    !hydrated -> AuthGateState.Loading
                    !signedIn -> AuthGateState.NeedsSignIn
                    review -> AuthGateState.AwaitingReview
                    else -> AuthGateState.SignedIn(accountEmail = account)
                }
            }.stateIn(viewModelScope, SharingStarted.Eagerly, AuthGateState.Loading)
        }

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _legal = MutableStateFlow(LegalDto())
    val legal = _legal.asStateFlow()

    internal val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)
    val verifyPending = _verifyPending.asStateFlow()

    private val _forgotSent = MutableStateFlow(false)
    val forgotSent = _forgotSent.asStateFlow()

    private val _infoMessage = MutableStateFlow<String?>(null)
    val infoMessage = _infoMessage.asStateFlow()

    private val _postAuthMessage = MutableStateFlow<String?>(null)
    val postAuthMessage = _postAuthMessage.asStateFlow()

    private var pendingSocialProvider: String? = null
    private var pendingSocialTokens: SocialTokenResult? = null
    private var waitJob: Job? = null

    private val biometricLoginEnabled = biometricLoginManager.enabled
    private val biometricEnrolledEmail = biometricLoginManager.enrolledEmailFlow
    val pendingVerifyHandle = authDeepLink.pendingVerifyHandle
    val pendingResetHandle = authDeepLink.pendingResetHandle
    val pendingVerifiedNudge = authDeepLink.pendingVerifiedNudge

    init {
        viewModelScope.launch {
            // On failure, _legal keeps the default LegalDto.
            runCatching { authRepository.fetchLegal() }
                .onSuccess { dto -> _legal.value = dto }
        }
        viewModelScope.launch {
            verifyWaitClient.emailVerified.collect {
                _verifyPending.value = null
                _busy.value = false
                authDeepLink.clearPendingVerifiedNudge()
            }
        }
        viewModelScope.launch {
            // При NO_MAIL подсвечиваем карточку верификации.
            verifyWaitClient.mailDelivery.collect { delivery ->
                if (delivery == VerifyMailDelivery.NO_MAIL) {
                    // The NO_MAIL event is dropped while no verification is pending. The flag only
                    // moves from false to true, so repeated NO_MAIL events don't write the same
                    // state again.
                    val current = _verifyPending.value
                    if (current != null && !current.mailDeliveryFailed) {
                        _verifyPending.value = current.copy(mailDeliveryFailed = true)
                    }
                }
            }
        }
        viewModelScope.launch {
            authDeepLink.pendingVerifiedNudge.collect { nudge ->
                if (nudge && _verifyPending.value == null) {
                    _infoMessage.value = "Почта подтверждена. Войдите снова, чтобы продолжить."
                }
            }
        }
    }

    /**
     * Properties and init blocks run in declaration order. The first init block runs before this
     * line, so it must not touch _preferLoginEmail or _form.
     */
    private val _preferLoginEmail = MutableStateFlow<String?>(null)
    val preferLoginEmail = _preferLoginEmail.asStateFlow()

    private val _form = MutableStateFlow(AuthFormUiState())
    val form = _form.asStateFlow()

    init {
        viewModelScope.launch {
            // Starting from null makes the first SignedIn state log once. After that, only a
            // change from another state into SignedIn logs again, not every re-emission.
            var previous: AuthGateState? = null
            gate.collect { state ->
                val signedIn = state is AuthGateState.SignedIn
                if (signedIn && previous !is AuthGateState.SignedIn) {
                    // runCatching keeps a logging exception from ending this collector, which
                    // would stop every later sign-in from being logged.
                    runCatching { log.i("AuthViewModel", "вход выполнен") }
                }
                previous = state
            }
        }
    }
}
