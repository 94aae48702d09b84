/*
 * Polls whether the pending email has been verified, through the view model's repository, and
 * calls onRemoteEmailVerified once a snapshot reports it. It stops early if the coroutine is
 * cancelled or the pending email changes. With a non-blank ticket it first connects the wait
 * client and gives it 2.5 s. If the client is still disconnected, it switches to polling with a
 * growing delay. Each slow round rereads the stored ticket and reconnects, so a later connection
 * brings the loop back to 5 s checks.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.auth.VerifyStatusSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class VerifyWaitPoller(
    private val ticket: String?,
    private val viewModel: AuthViewModel,
    private val email: String?,
) {
    /**
     * Waits for the email to be verified while it is still the pending one. Checks the status
     * every 5 s while the wait client is connected; otherwise polls with a growing delay and
     * tries to reconnect.
     */
    suspend fun CoroutineScope.poll() {
        var pollDelayMs = 15_000L
        var fallback = ticket.isNullOrBlank()
        if (!ticket.isNullOrBlank()) {
            viewModel.verifyWaitClient.connect(ticket)
            delay(2500L)
            if (!viewModel.verifyWaitClient.connected.value) {
                fallback = true
                viewModel.log.ui("verify_wait_fallback_poll", "ws_not_connected")
            }
        }
        // A null pending entry or a different email ends the loop for a non-null email.
        while (isActive && viewModel._verifyPending.value?.email == email) {
            if (viewModel.verifyWaitClient.connected.value) {
                fallback = false
                val snap = runCatching { viewModel.authRepository.fetchVerifyStatus() }.getOrNull()
                if (snap?.verified == true) {
                    viewModel.onRemoteEmailVerified(false)
                    return
                }
                snap?.mailHint?.takeIf { it.isNotBlank() }?.let {
                    viewModel.updateVerifyMailHint(it)
                }
                snap?.signupReview?.let { viewModel.updateVerifySignupReview(it) }
                delay(5000L)
                continue
            }
            if (fallback || !viewModel.verifyWaitClient.connected.value) {
                fallback = true
                // A failed fetch becomes a default snapshot, so the loop keeps waiting instead of
                // throwing.
                val snap = runCatching { viewModel.authRepository.fetchVerifyStatus() }.getOrElse { VerifyStatusSnapshot() }
                if (snap.verified) {
                    viewModel.onRemoteEmailVerified(false)
                    return
                }
                snap.mailHint?.takeIf { it.isNotBlank() }?.let {
                    viewModel.updateVerifyMailHint(it)
                }
                // Unlike the connected branch, this passes signupReview even when it is null.
                viewModel.updateVerifySignupReview(snap.signupReview)
                delay(pollDelayMs)
                // Delays run 15 s, 22.5 s, 33.75 s, 50.625 s, then stay capped at 60 s.
                pollDelayMs = minOf(60_000L, (pollDelayMs * 1.5).toLong())
                val t = viewModel.authRepository.readVerifyWaitTicket()
                if (!t.isNullOrBlank() && !viewModel.verifyWaitClient.connected.value) {
                    viewModel.verifyWaitClient.connect(t)
                }
            }
        }
    }
}
