package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.CreateSignalsStore
import com.lanvotia.anyaudioguide.data.remote.AuthMessages
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@dagger.hilt.android.lifecycle.HiltViewModel
class SettingsViewModel @javax.inject.Inject constructor(
    @dagger.hilt.android.qualifiers.ApplicationContext private val appContext: Context,
    private val authRepository: AuthRepository,
    private val createSignalsStore: CreateSignalsStore,
    private val acquisitionStore: AcquisitionStore,
    private val log: AppLogger
) : ViewModel() {

    /** Request-in-flight flag for the account calls. */
    private val _accountBusy = MutableStateFlow(false)

    /** Whether the user opted in to sharing analytics / attribution. */
    private val _analyticsOptIn = MutableStateFlow(false)

    /** User-facing result message for the account calls. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // ──────────────── Sign in / register ────────────────

    /** Sign in with the given credentials. Surfaces errors in [message]. */
    fun signIn(email: String, password: String) {
        // One flag covers both sign-in and register, so a call made while either request is
        // running is dropped.
        if (_accountBusy.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                authRepository.login(email, password)
                _message.value = appContext.getString(R.string.msg_signed_in)
                log.ui("server_sign_in", "ok")
            } catch (e: Exception) {
                _message.value = AuthMessages.friendlySignInError(appContext, e.message)
            } finally {
                // Reset in finally so an error or a cancelled scope never leaves the flag stuck at
                // true.
                _accountBusy.value = false
            }
        }
    }

    /**
     * Create an account; surfaces the result / error in [message].
     */
    fun register(email: String, password: String, displayName: String) {
        if (_accountBusy.value) return
        viewModelScope.launch {
            _accountBusy.value = true
            try {
                // A failed legal fetch is ignored, so registration still goes ahead and the terms
                // version falls back to "1" when it is missing or blank.
                val legal = runCatching { authRepository.fetchLegal() }.getOrNull()
                val signals = createSignalsStore.signals()
                // Read the opt-in once so the acquisition data and shareAttribution come from the
                // same value.
                val analytics = _analyticsOptIn.value
                // Acquisition data for the registration, depending on the analytics opt-in.
                val attr = acquisitionStore.forRegistration(analytics)
                val result = authRepository.register(
                    email = email,
                    password = password,
                    displayName = displayName,
                    acceptedTerms = true,
                    termsVersion = legal?.terms_version?.takeIf { it.isNotBlank() } ?: "1",
                    marketingEmail = false,
                    shareAttribution = analytics,
                    installId = signals.installId,
                    androidId = signals.androidId,
                    acquisition = attr
                )
                // When verification is needed, the message names the email returned by the server.
                _message.value = if (result.needsVerification)
                    appContext.getString(R.string.msg_check_email_verify, result.email)
                else appContext.getString(R.string.msg_account_created)
                log.ui("server_register", "ok")
            } catch (e: Exception) {
                // Unlike sign-in, the raw exception text is shown; the generic string is used only
                // when it is null.
                _message.value = e.message ?: appContext.getString(R.string.msg_register_failed)
            } finally {
                _accountBusy.value = false
            }
        }
    }

}
