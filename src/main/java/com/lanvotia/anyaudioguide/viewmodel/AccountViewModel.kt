/*
 * Backs the account settings screen. The user first re-authenticates by password, passkey, social
 * provider or biometric-unlocked password, and only then can change the password or email, pause,
 * resume or delete the account. Every action shares one busy flag, one error string and one
 * success message. The sensitive actions read their token from accountRepository.peekReauthToken()
 * rather than from the reauthToken flow. Two pending-request flows connect to biometric prompts
 * the UI shows: after a password change the new credentials wait for an encrypt cipher, and after
 * an email change the new address waits for a decrypt cipher that recovers the stored password.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AppleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.auth.FacebookTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleSignInCancelledException
import com.lanvotia.anyaudioguide.data.auth.MicrosoftIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.PasskeyRepository
import com.lanvotia.anyaudioguide.data.auth.PasswordPolicy
import com.lanvotia.anyaudioguide.data.auth.SocialSignInCancelledException
import com.lanvotia.anyaudioguide.data.auth.SocialTokenResult
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Hilt-injected view model. The read-only flags are derived from profileRepository.cachedMe, and
 * each method's outcome is reported through the busy, error and message flows plus caller-supplied
 * callbacks.
 */
@HiltViewModel
class AccountViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val accountRepository: AccountRepository,
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
    private val authDeepLink: AuthDeepLink,
    private val biometricLoginManager: BiometricLoginManager,
    private val passkeyRepository: PasskeyRepository,
    private val googleIdTokenClient: GoogleIdTokenClient,
    private val appleIdTokenClient: AppleIdTokenClient,
    private val facebookTokenClient: FacebookTokenClient,
    private val microsoftIdTokenClient: MicrosoftIdTokenClient,
) : ViewModel() {
    /**
     * Guards against overlapping requests. Each action returns early while it is true, sets it at
     * the start of its coroutine, and resets it after either the success or the failure branch.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Holds the current user-visible failure text. Each network action clears it before starting,
     * so a stale error disappears when the user retries.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Holds a success text such as "password updated". It stays set until clearMessage is called.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Initialized from the repository in init and set from each successful re-authentication. The
     * change-password, pause and resume flows null it, and clearReauthToken also clears the
     * repository copy.
     */
    private val _reauthToken = MutableStateFlow<String?>(null)
    val reauthToken: StateFlow<String?> = _reauthToken.asStateFlow()

    /**
     * When this is non-null, the UI is expected to obtain an encrypt cipher and then call
     * completeBiometricRebind or clearPendingBiometricRebind. The request carries the plain
     * password until one of those runs.
     */
    private val _pendingBiometricRebind = MutableStateFlow<BiometricRebindRequest?>(null)
    val pendingBiometricRebind: StateFlow<BiometricRebindRequest?> =
        _pendingBiometricRebind.asStateFlow()

    /**
     * Holds the new email after a confirmed email change when biometric login is on. A decrypt
     * cipher passed to completeBiometricEmailUnlock turns it into a rebind request.
     */
    private val _pendingBiometricEmailUnlock = MutableStateFlow<String?>(null)
    val pendingBiometricEmailUnlock: StateFlow<String?> =
        _pendingBiometricEmailUnlock.asStateFlow()

    /**
     * Reads false until a profile is cached. WhileSubscribed(5000) keeps the upstream collection
     * alive for five seconds after the last collector leaves, so a short gap between screens does
     * not restart it.
     */
    val accountPaused = profileRepository.cachedMe
        .map { it?.paused ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Defaults to true, not false, when there is no profile or the field is null, so pausing is
     * offered until the server says otherwise.
     */
    val pauseAvailable = profileRepository.cachedMe
        .map { it?.pause_available ?: true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * take(10) keeps at most the first ten characters of the server value, so a 25-character
     * timestamp string becomes 10 characters. The result is null when the profile or the field is
     * absent.
     */
    val pauseAvailableAt = profileRepository.cachedMe
        .map { it?.pause_available_at?.take(10) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Exposed directly from the manager, so enabling or clearing biometric login there is
     * reflected here without a refresh.
     */
    val biometricLoginEnabled: StateFlow<Boolean> = biometricLoginManager.enabled

    private val _passkeyEnrolled = MutableStateFlow(false)
    val passkeyEnrolled: StateFlow<Boolean> = _passkeyEnrolled.asStateFlow()

    /**
     * Becomes true after the first passkey check finishes, even a failed one. This lets the UI
     * tell "not known yet" apart from "no passkey".
     */
    private val _passkeyStatusReady = MutableStateFlow(false)
    val passkeyStatusReady: StateFlow<Boolean> = _passkeyStatusReady.asStateFlow()

    /**
     * True once any profile has been cached. The linked-provider flags below default to false
     * until then.
     */
    val profileLoaded = profileRepository.cachedMe
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val googleLinked = profileRepository.cachedMe
        .map { it?.google_linked ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val appleLinked = profileRepository.cachedMe
        .map { it?.apple_linked ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val facebookLinked = profileRepository.cachedMe
        .map { it?.facebook_linked ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val microsoftLinked = profileRepository.cachedMe
        .map { it?.microsoft_linked ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Passed through unchanged from the deep-link holder. consumePendingConfirmEmailHandle takes
     * the handle out of it.
     */
    val pendingConfirmEmailHandle = authDeepLink.pendingConfirmEmailHandle

    /**
     * Order: the stored reauth token is restored synchronously, so the UI sees it immediately, and
     * then the passkey status and the profile are loaded in the background.
     */
    init {
        _reauthToken.value = accountRepository.peekReauthToken()
        refreshPasskeyStatus()
        // A profile fetch failure is swallowed, and the derived flags keep their defaults or their
        // last cached values.
        viewModelScope.launch { runCatching { profileRepository.fetchMe() } }
    }

    fun googleSignInConfigured(): Boolean = googleIdTokenClient.isConfigured

    fun appleSignInConfigured(): Boolean = appleIdTokenClient.isConfigured()

    fun facebookSignInConfigured(): Boolean = facebookTokenClient.isConfigured()

    fun microsoftSignInConfigured(): Boolean = microsoftIdTokenClient.isConfigured()

    fun biometricHardwareAvailable(): Boolean = biometricLoginManager.isHardwareAvailable()

    /**
     * Sends a reset email to the cached profile address. If no profile is loaded, the email is
     * blank and an error is shown without any network call.
     */
    fun requestPasswordReset() {
        if (_busy.value) return
        val email = currentEmail().trim()
        if (email.isBlank()) {
            _error.value = appContext.getString(R.string.account_reauth_email_fallback)
            return
        }
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            // The failure text is the exception's message, or a localized fallback when that
            // message is null. The same pattern repeats in most actions below with different
            // fallbacks.
            runCatching { authRepository.forgotPassword(email) }
                .onSuccess {
                    _message.value = appContext.getString(R.string.auth_forgot_sent_body, email)
                }
                .onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.login_social_failed)
                }
            _busy.value = false
        }
    }

    /**
     * Any exception from the passkey lookup counts as "not enrolled". The ready flag is set either
     * way.
     */
    fun refreshPasskeyStatus() {
        viewModelScope.launch {
            _passkeyEnrolled.value = runCatching { passkeyRepository.hasPasskeys() }.getOrDefault(false)
            _passkeyStatusReady.value = true
        }
    }

    /**
     * On success, the server's reauth token is stored and the callback runs. The busy flag is
     * reset only after the callback returns.
     */
    fun reauthWithPasskey(activity: Activity, onSuccess: () -> Unit) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching { passkeyRepository.reauth(activity) }
                .onSuccess {
                    _reauthToken.value = it.reauth_token
                    onSuccess()
                }
                .onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_verify_passkey)
                }
            _busy.value = false
        }
    }

    fun reauthWithGoogle(activity: Activity, onSuccess: () -> Unit) =
        reauthWithSocial(activity, "google", onSuccess)

    fun reauthWithApple(activity: Activity, onSuccess: () -> Unit) =
        reauthWithSocial(activity, "apple", onSuccess)

    fun reauthWithFacebook(activity: Activity, onSuccess: () -> Unit) =
        reauthWithSocial(activity, "facebook", onSuccess)

    fun reauthWithMicrosoft(activity: Activity, onSuccess: () -> Unit) =
        reauthWithSocial(activity, "microsoft", onSuccess)

    /**
     * The provider string selects the token client, and any value other than microsoft, apple or
     * facebook falls through to Google. The resulting tokens and nonce are sent to
     * accountRepository.reauthSocial under the same provider name.
     */
    fun reauthWithSocial(activity: Activity, provider: String, onSuccess: () -> Unit) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching {
                val signIn = when (provider) {
                    "microsoft" -> microsoftIdTokenClient.signIn(activity)
                    "apple" -> appleIdTokenClient.signIn(activity)
                    "facebook" -> facebookTokenClient.signIn(activity)
                    else -> googleIdTokenClient.signIn(activity).let {
                        // The Google result is adapted to SocialTokenResult with only idToken and
                        // nonce. accessToken is left to that constructor's default.
                        SocialTokenResult(idToken = it.idToken, nonce = it.nonce)
                    }
                }
                accountRepository.reauthSocial(
                    provider = provider,
                    idToken = signIn.idToken,
                    accessToken = signIn.accessToken,
                    nonce = signIn.nonce,
                )
            }.onSuccess {
                _reauthToken.value = it.reauth_token
                onSuccess()
            }.onFailure { e ->
                if (e is GoogleSignInCancelledException || e is SocialSignInCancelledException) {
                    // User dismissed the sign-in sheet — stay on the form silently.
                } else {
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.login_social_failed)
                }
            }
            _busy.value = false
        }
    }

    /**
     * Returns null when no decrypt cipher can be made. The message then depends on whether the
     * manager still reports biometric login as enabled: if it is disabled, the
     * invalidated-enrollment text is shown; if it is enabled, a generic start failure is shown.
     */
    fun prepareBiometricUnlockCipher(): Cipher? =
        biometricLoginManager.newDecryptCipherOrNull().also { cipher ->
            if (cipher == null) {
                _error.value = if (!biometricLoginManager.isEnabled()) {
                    AuthMessages.biometricInvalidated(appContext)
                } else {
                    appContext.getString(R.string.account_msg_biometric_start_failed)
                }
            }
        }

    /**
     * On failure the pending rebind request is dropped, so the UI does not keep waiting for a
     * cipher that cannot be created.
     */
    fun prepareBiometricRebindCipher(): Cipher? =
        biometricLoginManager.newEncryptCipherOrNull().also { cipher ->
            if (cipher == null) {
                _error.value = appContext.getString(R.string.msg_biometric_update_failed)
                clearPendingBiometricRebind()
            }
        }

    /**
     * Same cipher as prepareBiometricUnlockCipher but without setting any error, for callers that
     * handle null themselves.
     */
    fun prepareBiometricDecryptCipher(): Cipher? = biometricLoginManager.newDecryptCipherOrNull()

    /**
     * Runs after an email change. The stored credentials are decrypted with the given cipher and
     * only the password (the pair's second element) is kept. The new email and old password become
     * a rebind request, which re-encrypts them under the new address.
     */
    fun completeBiometricEmailUnlock(decryptCipher: Cipher) {
        val email = _pendingBiometricEmailUnlock.value ?: return
        val password = biometricLoginManager.decryptCredentials(decryptCipher)?.second
        // If decryption fails, the pending unlock is dropped silently and no rebind is queued.
        if (password == null) {
            _pendingBiometricEmailUnlock.value = null
            return
        }
        _pendingBiometricEmailUnlock.value = null
        _pendingBiometricRebind.value = BiometricRebindRequest(
            email = email,
            password = password,
        )
    }

    /**
     * With clearEnrollment set, the stored biometric credentials and the repository's saved reauth
     * password are removed as well.
     */
    fun clearPendingBiometricEmailUnlock(clearEnrollment: Boolean = false) {
        _pendingBiometricEmailUnlock.value = null
        if (clearEnrollment) {
            biometricLoginManager.clear()
            authRepository.clearReauthPassword()
        }
    }

    fun reauthWithBiometricCipher(cipher: Cipher, onSuccess: () -> Unit) {
        // The decrypted pair's email is ignored. Only the password is used, and it goes through
        // the normal password reauth, so busy and blank checks apply there.
        val (_, password) = biometricLoginManager.decryptCredentials(cipher) ?: run {
            _error.value = if (!biometricLoginManager.isEnabled()) {
                AuthMessages.biometricInvalidated(appContext)
            } else {
                appContext.getString(R.string.account_msg_biometric_unlock_failed)
            }
            return
        }
        reauth(password, onSuccess)
    }

    fun consumePendingConfirmEmailHandle(): String? = authDeepLink.consumeConfirmEmailHandle()

    fun resolveDeepLinkToken(handle: String?): String? = authDeepLink.resolve(handle)

    fun peekDeepLinkToken(handle: String?): String? = authDeepLink.peek(handle)

    fun discardDeepLinkToken(handle: String?) = authDeepLink.discard(handle)

    fun clearError() {
        _error.value = null
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Clears both this view model's copy and the repository's copy, so later peekReauthToken calls
     * return null.
     */
    fun clearReauthToken() {
        _reauthToken.value = null
        accountRepository.clearReauthToken()
    }

    fun reauth(password: String, onSuccess: () -> Unit) {
        // A blank password or an action already in flight is ignored without any error message.
        if (_busy.value || password.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching { accountRepository.reauth(password) }
                .onSuccess {
                    _reauthToken.value = it.reauth_token
                    // After a successful password reauth, the password saved by authRepository for
                    // reauth is cleared.
                    authRepository.clearReauthPassword()
                    onSuccess()
                }
                .onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_verify_password)
                }
            _busy.value = false
        }
    }

    /**
     * Returns an empty string, never null, when no profile is cached.
     */
    fun currentEmail(): String = profileRepository.cachedMe.value?.email ?: ""

    fun changePassword(newPassword: String, onSuccess: () -> Unit) {
        // The token check comes before the busy and policy checks, so a missing token always shows
        // an error. A password that fails PasswordPolicy is ignored silently.
        val token = accountRepository.peekReauthToken()
        if (token == null) {
            _error.value = appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        if (_busy.value || !PasswordPolicy.isValid(newPassword)) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching { accountRepository.changePassword(token, newPassword) }
                .onSuccess {
                    _reauthToken.value = null
                    authRepository.clearReauthPassword()
                    val email = currentEmail()
                    // With biometric login on and a known email, onSuccess is not called. The
                    // caller must finish or cancel the pending rebind so the stored biometric
                    // password matches the new one.
                    if (biometricLoginManager.isEnabled() && email.isNotBlank()) {
                        _pendingBiometricRebind.value = BiometricRebindRequest(
                            email = email,
                            password = newPassword,
                        )
                        _message.value = appContext.getString(R.string.msg_password_updated)
                    } else {
                        _message.value = appContext.getString(R.string.msg_password_updated)
                        onSuccess()
                    }
                }
                .onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_change_password)
                }
            _busy.value = false
        }
    }

    /**
     * Encrypts and saves the pending email and password with the cipher, then removes the saved
     * reauth password and the pending request. It does nothing when no request is pending.
     */
    fun completeBiometricRebind(cipher: Cipher) {
        val pending = _pendingBiometricRebind.value ?: return
        biometricLoginManager.saveCredentials(
            cipher = cipher,
            email = pending.email,
            password = pending.password,
        )
        authRepository.clearReauthPassword()
        _pendingBiometricRebind.value = null
    }

    fun clearPendingBiometricRebind(clearEnrollment: Boolean = false) {
        _pendingBiometricRebind.value = null
        if (clearEnrollment) {
            biometricLoginManager.clear()
            authRepository.clearReauthPassword()
        }
    }

    fun changeEmail(newEmail: String, onSuccess: () -> Unit) {
        // Like changePassword, a missing token errors first. The only address check is that the
        // new email contains "@".
        val token = accountRepository.peekReauthToken()
        if (token == null) {
            _error.value = appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        if (_busy.value || !newEmail.contains("@")) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching { accountRepository.changeEmail(token, newEmail) }
                .onSuccess {
                    clearReauthToken()
                    // The message names the server's pending_email, since the change takes effect
                    // only after the emailed link is confirmed.
                    _message.value = appContext.getString(R.string.msg_check_email_change, it.pending_email)
                    onSuccess()
                }.onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_change_email)
                }
            _busy.value = false
        }
    }

    /**
     * Called with the token resolved from the confirmation deep link. A blank token is ignored.
     */
    fun confirmEmailChange(token: String, onSuccess: () -> Unit = {}) {
        if (_busy.value || token.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching {
                val result = accountRepository.confirmEmail(token)
                // fetchMe runs inside the same runCatching, so a failed profile refresh takes the
                // failure branch even after confirmEmail returned.
                profileRepository.fetchMe()
                result
            }
                .onSuccess { result ->
                    clearReauthToken()
                    // Prefers the non-blank email in the server response. Otherwise it falls back
                    // to the cached profile, which fetchMe has just refreshed.
                    val updatedEmail = result.user?.email?.takeIf { it.isNotBlank() }
                        ?: currentEmail()
                    if (biometricLoginManager.isEnabled() && updatedEmail.isNotBlank()) {
                        _pendingBiometricEmailUnlock.value = updatedEmail
                    }
                    _message.value = appContext.getString(R.string.msg_email_updated)
                    onSuccess()
                }
                .onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_confirm_email)
                }
            _busy.value = false
        }
    }

    /**
     * Pause and resume refresh the profile after the server call, so accountPaused and the pause
     * flags update. Their errors go through friendlyAccountError instead of a fixed fallback.
     */
    fun pauseAccount(onSuccess: () -> Unit = {}) {
        val token = accountRepository.peekReauthToken()
        if (token == null) {
            _error.value = appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching {
                accountRepository.pauseAccount(token)
                profileRepository.fetchMe()
            }
                .onSuccess {
                    _reauthToken.value = null
                    _message.value = appContext.getString(R.string.msg_account_paused)
                    onSuccess()
                }
                .onFailure { e ->
                    _error.value = AuthMessages.friendlyAccountError(
                        appContext,
                        (e as? ApiException)?.message ?: e.message,
                    )
                }
            _busy.value = false
        }
    }

    fun resumeAccount(onSuccess: () -> Unit = {}) {
        val token = accountRepository.peekReauthToken()
        if (token == null) {
            _error.value = appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching {
                accountRepository.resumeAccount(token)
                profileRepository.fetchMe()
            }
                .onSuccess {
                    _reauthToken.value = null
                    _message.value = appContext.getString(R.string.msg_account_resumed)
                    onSuccess()
                }
                .onFailure { e ->
                    _error.value = AuthMessages.friendlyAccountError(
                        appContext,
                        (e as? ApiException)?.message ?: e.message,
                    )
                }
            _busy.value = false
        }
    }

    fun deleteAccount(confirmation: String, onSignedOut: () -> Unit) {
        val token = accountRepository.peekReauthToken()
        if (token == null) {
            _error.value = appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        // The confirmation must equal "DELETE" exactly, case included. Otherwise nothing happens
        // and no error is set.
        if (_busy.value || confirmation != "DELETE") return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching {
                accountRepository.deleteAccount(token, confirmation)
                // Logout runs in the same block after deletion, so if it throws, the failure
                // branch shows the delete error and onSignedOut is not called.
                authRepository.logout()
            }.onSuccess {
                _reauthToken.value = null
                onSignedOut()
            }.onFailure { e ->
                _error.value = (e as? ApiException)?.message ?: e.message
                    ?: appContext.getString(R.string.msg_could_not_delete_account)
            }
            _busy.value = false
        }
    }

    fun submitSupport(subject: String, body: String, onSuccess: () -> Unit) {
        // A blank subject or body is ignored without an error. The UI is expected to disable
        // sending in that case.
        if (_busy.value || subject.isBlank() || body.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            runCatching { accountRepository.submitSupport(subject, body) }
                .onSuccess {
                    _message.value = appContext.getString(R.string.msg_support_message_sent)
                    onSuccess()
                }
                .onFailure { e ->
                    _error.value = (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.msg_could_not_send_support)
                }
            _busy.value = false
        }
    }
}
