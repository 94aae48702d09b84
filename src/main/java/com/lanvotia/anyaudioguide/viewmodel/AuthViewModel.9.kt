package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val appContext: Context,
    internal val authRepository: AuthRepository,
    internal val verifyWaitClient: VerifyWaitClient,
    internal val log: AppLogger
) : ViewModel() {
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    internal val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)
    private val _forgotSent = MutableStateFlow(false)
    private val _infoMessage = MutableStateFlow<String?>(null)
    /** Registered address for login prefill after a verified mail. */
    private val _preferLoginEmail = MutableStateFlow<String?>(null)

    fun resendVerification() {
        // Without a pending verification there is no address to resend to.
        val email = _verifyPending.value?.email ?: return
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val result = authRepository.resendVerify(email)
                // A null or blank ticket skips the connection.
                result.verifyWaitTicket?.takeIf { it.isNotBlank() }?.let {
                    verifyWaitClient.connect(it)
                }
                // A missing verifyEmailSent flag counts as sent; only an explicit false takes the
                // failure branch.
                val sent = result.verifyEmailSent != false
                if (!sent) {
                    val hint = result.mailHint
                        ?: appContext.getString(R.string.auth_verify_mail_send_failed)
                    updateVerifyMailHint(hint)
                    _error.value = hint
                } else {
                    updateVerifyMailHint(null)
                    _infoMessage.value =
                        appContext.getString(R.string.msg_verification_email_sent)
                }
                log.ui("auth_resend_verify", "sent=${result.verifyEmailSent}")
            } catch (e: Exception) {
                // Falls back to the resource text only when the exception carries no message.
                _error.value = (e as? ApiException)?.message
                    ?: e.message
                            ?: appContext.getString(R.string.msg_could_not_resend)
            } finally {
                // Always cleared, so a failed call does not leave the busy guard set.
                _busy.value = false
            }
        }
    }

    fun forgotPassword(email: String) {
        // Blank addresses are ignored without touching the error state.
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
                val normalizedEmail = authRepository.verifyEmail(token)
                // The verify wait is stopped before its ticket is cleared, once the token has been
                // accepted.
                stopVerifyWait()
                // Read the pending address before it is cleared below, so it can still serve as
                // the prefill fallback.
                val pendingEmail = _verifyPending.value?.email
                _verifyPending.value = null
                authRepository.clearVerifyWaitTicket()
                // The address returned by verifyEmail wins; the pending address is used only when
                // that is null.
                _preferLoginEmail.value = normalizedEmail ?: pendingEmail
                _infoMessage.value =
                    appContext.getString(R.string.msg_email_verified_sign_in)
                log.ui("auth_verify_email", "ok")
                // Runs only after all state updates succeed; it is never called on failure.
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

}
