/*
 * Backs the profile hub screen. It holds the screen state, a one-shot message and busy flags for
 * sign-out, biometric setup and passkey work, each exposed as a read-only StateFlow over a mutable
 * one. Construction starts a profile refresh and a passkey check, then keeps collecting
 * profileChanged so that each emitted profile is folded into the state by applyMe. Passkey
 * enrolment and removal follow one order: reauthenticate with a password or a Google ID token, act
 * with the returned reauth token, then clear that token. Failures become user-visible text,
 * preferring the exception's own message over a fixed string resource.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.auth.GoogleIdTokenClient
import com.lanvotia.anyaudioguide.data.auth.GoogleSignInCancelledException
import com.lanvotia.anyaudioguide.data.auth.PasskeyRepository
import com.lanvotia.anyaudioguide.data.billing.BillingRepository
import com.lanvotia.anyaudioguide.data.profile.AccountRepository
import com.lanvotia.anyaudioguide.data.profile.MeDto
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import com.lanvotia.anyaudioguide.ui.profile.ProfileHubState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Dependencies come from Hilt. appContext resolves string resources and is handed to
 * AuthMessages.friendlyAccountError.
 */
@HiltViewModel
class ProfileHubViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val profileRepository: ProfileRepository,
    private val accountRepository: AccountRepository,
    internal val authRepository: AuthRepository,
    private val biometricLoginManager: BiometricLoginManager,
    private val passkeyRepository: PasskeyRepository,
    private val googleIdTokenClient: GoogleIdTokenClient,
    private val billingRepository: BillingRepository,
    private val userSafety: UserSafetyRepository
) : ViewModel() {

    /**
     * applyMe replaces this state wholesale, while pause and resume touch only pauseBusy through
     * copy.
     */
    internal val _state = MutableStateFlow(ProfileHubState())
    val state: StateFlow<ProfileHubState> = _state.asStateFlow()

    internal val _bearerToken = MutableStateFlow<String?>(null)
    val bearerToken: StateFlow<String?> = _bearerToken.asStateFlow()

    /**
     * Holds one pending message for the UI. It stays set until clearMessage, and a newer message
     * overwrites one not yet cleared.
     */
    internal val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * True only while signOut's coroutine is between its first and last steps.
     */
    private val _signOutBusy = MutableStateFlow(false)
    val signOutBusy: StateFlow<Boolean> = _signOutBusy.asStateFlow()

    /**
     * Read once at construction, so later hardware changes are not picked up.
     */
    val biometricLoginAvailable: Boolean = biometricLoginManager.isHardwareAvailable()

    val biometricLoginEnabled: StateFlow<Boolean> = biometricLoginManager.enabled

    private val _biometricBusy = MutableStateFlow(false)
    val biometricBusy: StateFlow<Boolean> = _biometricBusy.asStateFlow()

    private val _biometricEnrollOffer = MutableStateFlow(false)
    val biometricEnrollOffer: StateFlow<Boolean> = _biometricEnrollOffer.asStateFlow()

    /**
     * Raises the offer only when hardware exists, biometric login is off and the user has not
     * opted out. A failed check returns without resetting the flag to false.
     */
    fun considerBiometricEnrollOffer() {
        if (!biometricLoginAvailable) return
        if (biometricLoginManager.isEnabled()) return
        if (biometricLoginManager.hasOptedOutOfEnrollOffer()) return
        _biometricEnrollOffer.value = true
    }

    /**
     * Only hides the offer and records no opt-out, so a later considerBiometricEnrollOffer can
     * raise it again if enrolment is not finished.
     */
    fun acceptBiometricEnrollOffer() {
        _biometricEnrollOffer.value = false
    }

    fun dismissBiometricEnrollOffer() {
        _biometricEnrollOffer.value = false
        // The persisted opt-out makes considerBiometricEnrollOffer return early from now on.
        biometricLoginManager.markOptedOutOfEnrollOffer()
    }

    fun googleSignInConfigured(): Boolean = googleIdTokenClient.isConfigured

    private val _passkeyEnrolled = MutableStateFlow(false)
    val passkeyEnrolled: StateFlow<Boolean> = _passkeyEnrolled.asStateFlow()

    private val _passkeyBusy = MutableStateFlow(false)
    val passkeyBusy: StateFlow<Boolean> = _passkeyBusy.asStateFlow()

    /**
     * Checked once at construction, like biometricLoginAvailable.
     */
    val passkeyAvailable: Boolean = passkeyRepository.isAvailableOnDevice()

    /**
     * Reads the profile's google_linked flag. With no cached profile the result is false.
     * WhileSubscribed(5_000) keeps the upstream alive for 5 s after the last collector leaves.
     */
    val googleLinked: StateFlow<Boolean> =
        profileRepository.cachedMe.map { me ->
            me?.google_linked ?: false
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false
        )

    /**
     * refresh and refreshPasskeys each launch their own coroutine, so they run concurrently with
     * each other and with the collector below.
     */
    init {
        refresh()
        refreshPasskeys()
        viewModelScope.launch {
            // The collection does not complete on its own. It lives until viewModelScope is
            // cancelled and applies every pushed profile.
            profileRepository.profileChanged.collect { me ->
                applyMe(me)
            }
        }
    }

    /**
     * Pass false for a background refresh without the spinner (see [refreshBody]).
     */
    fun refresh(showLoading: Boolean = true) {
        // Each call launches a separate coroutine, so rapid calls can overlap. No job is kept or
        // cancelled.
        viewModelScope.launch { refreshBody(showLoading) }
    }

    fun signOut(onSignedOut: () -> Unit) {
        viewModelScope.launch {
            _signOutBusy.value = true
            // Local data is cleared before the server logout, so a slow or failing logout cannot
            // leave the reauth token or safety data behind.
            accountRepository.clearReauthToken()
            userSafety.clearLocal()
            // Logout failures are swallowed, so busy is reset and onSignedOut runs whatever the
            // server answers.
            runCatching { authRepository.logout() }
            _signOutBusy.value = false
            onSignedOut()
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun beginBiometricEnroll(
        password: String,
        onCipherReady: (Cipher) -> Unit,
        onError: (String) -> Unit
    ) {
        // A call during a running attempt or with a blank password returns silently, and neither
        // callback fires.
        if (_biometricBusy.value || password.isBlank()) return
        viewModelScope.launch {
            _biometricBusy.value = true
            runCatching {
                // A successful reauth proves the password. The encrypt cipher is then handed to
                // the caller, who is expected to authorise it and pass it back to
                // completeBiometricEnroll.
                accountRepository.reauth(password)
            }.onSuccess {
                val cipher = biometricLoginManager.newEncryptCipherOrNull()
                if (cipher != null) {
                    onCipherReady(cipher)
                } else {
                    onError(
                        appContext.getString(R.string.profile_msg_biometric_unavailable)
                    )
                }
            }.onFailure { e ->
                onError(
                    (e as? ApiException)?.message ?: e.message
                        ?: appContext.getString(R.string.profile_msg_incorrect_password)
                )
            }
            // runCatching catches every failure, so this reset runs after both branches.
            _biometricBusy.value = false
        }
    }

    fun completeBiometricEnroll(cipher: Cipher, password: String) {
        // Credentials are keyed by the cached profile's email. With no cached profile or a blank
        // email, nothing is saved and the offer stays as it was.
        val email = profileRepository.cachedMe.value?.email.orEmpty()
        if (email.isBlank()) return
        biometricLoginManager.saveCredentials(cipher, email, password)
        // The reauth password held by authRepository is dropped once it is stored under the
        // cipher.
        authRepository.clearReauthPassword()
        _biometricEnrollOffer.value = false
        _message.value = appContext.getString(R.string.msg_biometric_enabled)
    }

    fun disableBiometricLogin() {
        biometricLoginManager.clear()
        // Opting out too keeps the enrol offer from reappearing right after the user turns the
        // feature off.
        biometricLoginManager.markOptedOutOfEnrollOffer()
        _message.value = appContext.getString(R.string.msg_biometric_disabled)
    }

    fun refreshPasskeys() {
        viewModelScope.launch {
            // Any failure reads as "no passkeys", so the UI then offers enrolment rather than
            // removal.
            _passkeyEnrolled.value = runCatching { passkeyRepository.hasPasskeys() }
                .getOrDefault(false)
        }
    }

    fun enrollPasskey(
        activity: Activity,
        password: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit
    ) {
        if (_passkeyBusy.value || password.isBlank()) return
        viewModelScope.launch {
            _passkeyBusy.value = true
            runCatching {
                // The reauth token is cleared only after enroll returns. If reauth or enroll
                // throws, the clear step is skipped.
                val reauth = accountRepository.reauth(password)
                passkeyRepository.enroll(activity, reauth.reauth_token)
                accountRepository.clearReauthToken()
            }
                .onSuccess {
                    // Set optimistically from success rather than re-queried through
                    // refreshPasskeys.
                    _passkeyEnrolled.value = true
                    _message.value =
                        appContext.getString(R.string.msg_passkey_enabled)
                    onSuccess()
                }
                .onFailure { e ->
                    onError(
                        (e as? ApiException)?.message ?: e.message
                            ?: appContext.getString(
                                R.string.profile_msg_could_not_enroll_passkey
                            )
                    )
                }
            _passkeyBusy.value = false
        }
    }

    fun enrollPasskeyWithGoogle(
        activity: Activity,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit
    ) {
        // No password is needed: Google sign-in supplies the ID token and nonce that reauthGoogle
        // exchanges for a reauth token.
        if (_passkeyBusy.value) return
        viewModelScope.launch {
            _passkeyBusy.value = true
            runCatching {
                val google = googleIdTokenClient.signIn(activity)
                val reauth = accountRepository.reauthGoogle(google.idToken, google.nonce)
                passkeyRepository.enroll(activity, reauth.reauth_token)
                accountRepository.clearReauthToken()
            }
                .onSuccess {
                    _passkeyEnrolled.value = true
                    _message.value =
                        appContext.getString(R.string.msg_passkey_enabled)
                    onSuccess()
                }
                .onFailure { e ->
                    if (e is GoogleSignInCancelledException) return@onFailure
                    onError(
                        (e as? ApiException)?.message ?: e.message
                            ?: appContext.getString(
                                R.string.profile_msg_could_not_enroll_passkey
                            )
                    )
                }
            _passkeyBusy.value = false
        }
    }

    fun disablePasskey(
        password: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit
    ) {
        if (_passkeyBusy.value || password.isBlank()) return
        viewModelScope.launch {
            _passkeyBusy.value = true
            runCatching {
                val reauth = accountRepository.reauth(password)
                // Removes every passkey credential for the account, not just this device's, hence
                // the unconditional false on success.
                passkeyRepository.deleteAllCredentials(reauth.reauth_token)
                accountRepository.clearReauthToken()
            }
                .onSuccess {
                    _passkeyEnrolled.value = false
                    _message.value =
                        appContext.getString(R.string.msg_passkey_removed)
                    onSuccess()
                }
                .onFailure { e ->
                    onError(
                        (e as? ApiException)?.message ?: e.message
                            ?: appContext.getString(
                                R.string.profile_msg_could_not_remove_passkey
                            )
                    )
                }
            _passkeyBusy.value = false
        }
    }

    fun disablePasskeyWithGoogle(
        activity: Activity,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit
    ) {
        // Google-based removal. It mirrors enrollPasskeyWithGoogle, including the silent cancel.
        if (_passkeyBusy.value) return
        viewModelScope.launch {
            _passkeyBusy.value = true
            runCatching {
                val google = googleIdTokenClient.signIn(activity)
                val reauth = accountRepository.reauthGoogle(google.idToken, google.nonce)
                passkeyRepository.deleteAllCredentials(reauth.reauth_token)
                accountRepository.clearReauthToken()
            }
                .onSuccess {
                    _passkeyEnrolled.value = false
                    _message.value =
                        appContext.getString(R.string.msg_passkey_removed)
                    onSuccess()
                }
                .onFailure { e ->
                    if (e is GoogleSignInCancelledException) return@onFailure
                    onError(
                        (e as? ApiException)?.message ?: e.message
                            ?: appContext.getString(
                                R.string.profile_msg_could_not_remove_passkey
                            )
                    )
                }
            _passkeyBusy.value = false
        }
    }

    fun pauseAccount() {
        // peek reads the reauth token without consuming or clearing it. So a token left by an
        // earlier reauth is reused here, and without one the user is asked to confirm the password
        // first.
        val reauth = accountRepository.peekReauthToken()
        if (reauth == null) {
            _message.value =
                appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        // The busy check comes after the token check, so a missing token always yields the message
        // even during a running request.
        if (_state.value.pauseBusy) return
        viewModelScope.launch {
            _state.update { it.copy(pauseBusy = true) }
            runCatching {
                accountRepository.pauseAccount(reauth)
                // Refetches the profile so applyMe rebuilds state with the server's paused and
                // pause-availability fields.
                profileRepository.fetchMe()
            }
                .onSuccess { me ->
                    applyMe(me)
                    _message.value =
                        appContext.getString(R.string.msg_account_paused)
                }
                .onFailure { e ->
                    _message.value = AuthMessages.friendlyAccountError(appContext,
                        (e as? ApiException)?.message ?: e.message
                    )
                }
            // Cleared only after applyMe, which carried pauseBusy true across the rebuild, so the
            // spinner lasts the whole request.
            _state.update { it.copy(pauseBusy = false) }
        }
    }

    fun resumeAccount() {
        val reauth = accountRepository.peekReauthToken()
        if (reauth == null) {
            _message.value =
                appContext.getString(R.string.msg_confirm_password_first)
            return
        }
        // Pause and resume share pauseBusy, so neither can start while the other runs.
        if (_state.value.pauseBusy) return
        viewModelScope.launch {
            _state.update { it.copy(pauseBusy = true) }
            runCatching {
                accountRepository.resumeAccount(reauth)
                profileRepository.fetchMe()
            }
                .onSuccess { me ->
                    applyMe(me)
                    _message.value =
                        appContext.getString(R.string.msg_account_resumed)
                }
                .onFailure { e ->
                    _message.value =
                        (e as? ApiException)?.message ?: e.message
                            ?: appContext.getString(
                                R.string.msg_could_not_resume_account
                            )
                }
            _state.update { it.copy(pauseBusy = false) }
        }
    }

    /**
     * Called from init's collector and from pause and resume, so concurrent calls can race and the
     * last update wins.
     */
    internal suspend fun applyMe(me: MeDto) {
        authRepository.updateDisplayName(me.display_name)
        val renew = runCatching {
            // Entitlement failure or a missing expires_at both leave the renew label null without
            // failing the profile update.
            billingRepository.entitlement().expires_at?.let { formatRenewLabel(it) }
        }.getOrNull()
        // A blank plan such as "" or "  " becomes "FREE". Any non-blank plan is kept as is.
        val plan =
            me.plan.ifBlank { "FREE" }
        // Rebuilds the whole state from the profile. Only pauseBusy carries over, so an in-flight
        // pause or resume keeps its spinner. loading is always cleared here.
        _state.update { ProfileHubState(
            displayName = me.display_name,
            about = me.about,
            homeLabel = me.home_label,
            avatarUrl = profileRepository.absoluteAvatarUrl(me),
            interests = me.interests,
            plan = plan,
            planRenewLabel = renew,
            paused = me.paused,
            pauseAvailable = me.pause_available,
            pauseAvailableAt = me.pause_available_at,
            pauseEndsAt = me.pause_ends_at,
            loading = false,
            pauseBusy = it.pauseBusy,
        )
        }
    }

    /** Formats an ISO instant as a local date; other strings are formatted as given and empty results become null. */
    private fun formatRenewLabel(iso: String): String? {
        // Parsing fails for anything but an ISO instant. A parsed instant is shifted into the
        // device's zone, so one late in the UTC day can land on the next local date in a zone
        // ahead of UTC.
        val date = runCatching {
            Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()
        }.getOrNull()
        if (date != null) return TourDateFormats.formatDisplayDate(date)
        // Unparseable input goes through the string overload, and an empty result maps to null so
        // no renewal label is shown.
        val raw = TourDateFormats.formatDisplayDate(iso)
        return raw.takeIf { it.isNotEmpty() }
    }
}
