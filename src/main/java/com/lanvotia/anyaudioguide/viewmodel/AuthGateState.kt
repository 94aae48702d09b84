package com.lanvotia.anyaudioguide.viewmodel

/**
 * Authentication state of the app.
 */
sealed class AuthGateState {
    /** Auth state not yet known. */
    data object Loading : AuthGateState()
    /** The review account has signed in and is awaiting acknowledgement. */
    data object ReviewPending : AuthGateState()
    /** Signed in. [email] may be null. */
    data class SignedIn(val email: String?) : AuthGateState()
    /** No session. */
    data object SignedOut : AuthGateState()
}
