package com.lanvotia.anyaudioguide.viewmodel

import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.auth.PasswordPolicy
import com.lanvotia.anyaudioguide.data.auth.VerifyStatusSnapshot
import com.lanvotia.anyaudioguide.data.auth.VerifyWaitClient
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.GuideNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    internal val appContext: Context,
    internal val authRepository: AuthRepository,
    private val guideNotifier: GuideNotifier,
    internal val verifyWaitClient: VerifyWaitClient,
    internal val log: AppLogger,
) : ViewModel() {

    private val _busy = MutableStateFlow(false)

    private val _error = MutableStateFlow<String?>(null)

    /** Mail de verifica in attesa di conferma. */
    internal val _verifyPending = MutableStateFlow<VerifyPendingState?>(null)

    /** Messaggi informativi da mostrare in login (es. password aggiornata). */
    private val _infoMessage = MutableStateFlow<String?>(null)

    private val _preferLoginEmail = MutableStateFlow<String?>(null)
    private var waitJob: Job? = null

    fun resetPassword(
        token: String,
        newPassword: String,
        onSuccess: () -> Unit
    ) {
        // This return is silent, with no error set, for a call made while busy, a blank token or a
        // password that fails the policy.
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
        startVerifyWait(pending.email, authRepository.readVerifyWaitTicket())
    }

    fun onVerifyPendingScreenInactive() = stopVerifyWait()

    private fun enterVerifyPending(
        email: String?,
        ticket: String?,
        mailHint: String? = null,
        signupReview: String? = "none",
    ) {
        if (!ticket.isNullOrBlank()) authRepository.saveVerifyWaitTicket(ticket)
        _verifyPending.value = VerifyPendingState(
            email = email,
            mailHint = mailHint,
            signupReview = signupReview,
        )
        // A given ticket takes precedence; if it is null, the stored one is reused.
        startVerifyWait(email, ticket ?: authRepository.readVerifyWaitTicket())
    }

    internal fun updateVerifySignupReview(review: String) {
        val cur = _verifyPending.value ?: return
        // A blank review is stored as "none", the same as the default.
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
     * Matching is case-insensitive; "rejected" and "bounced" share one message.
     */
    internal fun mailHintForStatus(status: String): String? = when (status.lowercase()) {
        "rejected",
        "bounced" -> appContext.getString(R.string.auth_verify_mail_bounced)
        "send_failed" -> appContext.getString(R.string.auth_verify_mail_send_failed)
        else -> null
    }

    private fun startVerifyWait(email: String?, ticket: String?) {
        // Cancelling first keeps at most one wait loop running.
        waitJob?.cancel()
        waitJob = viewModelScope.launch {
            verifyWaitLoop(ticket, email)
        }
    }

    private fun stopVerifyWait() {
        waitJob?.cancel()
        waitJob = null
        verifyWaitClient.disconnect()
    }

    internal suspend fun checkVerifyStatusOnce() {
        val pending = _verifyPending.value ?: return
        // Without an email there is nothing to verify, so no status is fetched.
        if (pending.email == null) return
        // Any failure falls back to an empty snapshot.
        val snap = try {
            authRepository.fetchVerifyStatus()
        } catch (_: Throwable) {
            VerifyStatusSnapshot()
        }
        // A blank hint from the server keeps the current hint instead of clearing it.
        snap.mailHint?.takeIf { it.isNotBlank() }?.let(::updateVerifyMailHint)
        updateVerifySignupReview(snap.signupReview)
        if (snap.verified) {
            onRemoteEmailVerified(fromPush = false)
        }
    }

    internal fun onRemoteEmailVerified(fromPush: Boolean) {
        // Push and polling can both report verification, so only the first call acts and later
        // calls return here.
        if (_verifyPending.value == null) return
        stopVerifyWait()
        // The email is read before the pending state is cleared below, so it can prefill the login
        // screen.
        val email = _verifyPending.value?.email
        _verifyPending.value = null
        authRepository.clearVerifyWaitTicket()
        if (!email.isNullOrBlank()) _preferLoginEmail.value = email
        _infoMessage.value = appContext.getString(R.string.msg_email_verified_sign_in)
        // The notification is only sent when the process is not in the foreground; if that can't
        // be determined, it counts as foreground and nothing is sent.
        if (!isAppProcessForeground()) guideNotifier.notifyEmailVerified()
        log.ui("auth_email_verified_remote", "push=$fromPush")
    }

    private fun isAppProcessForeground(): Boolean {
        return try {
            val mgr = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return true
            val procs = mgr.runningAppProcesses ?: return true
            val self = procs.firstOrNull { it.pid == android.os.Process.myPid() } ?: return true
            // Lower importance values mean higher priority, so anything at or above foreground
            // priority passes.
            self.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } catch (_: Exception) {
            true
        }
    }

    override fun onCleared() {
        stopVerifyWait()
        super.onCleared()
    }
}
