/*
 * Reduces hydration, sign-in, email and review inputs to one auth gate state, with the cases
 * tested top to bottom.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal fun combineAuthGate(
    hydrated: Boolean,
    signedIn: Boolean,
    email: String,
    review: String,
): AuthGateState = when {
    !hydrated -> AuthGateState.Loading
    // The match ignores case, so "Pending" also counts as pending.
    signedIn && review.equals("pending", ignoreCase = true) ->
        AuthGateState.ReviewPending
    signedIn -> AuthGateState.SignedIn(email = email)
    else -> AuthGateState.SignedOut
}
