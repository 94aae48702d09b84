/*
 * Watches auth gate states and resets the sign-in form whenever a signed-in or review-pending
 * account becomes signed out.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AuthGateStateCollector(
    private val model: AuthViewModel,
) : FlowCollector<AuthGateState> {
    /**
     * Null before the first emission, so an initial SignedOut state triggers no reset.
     */
    private var previous: AuthGateState? = null

    override suspend fun emit(value: AuthGateState) {
        val leftAccount =
            previous is AuthGateState.SignedIn || previous is AuthGateState.ReviewPending
        if (leftAccount && value is AuthGateState.SignedOut) {
            model.resetFormAfterSignOut()
        }
        previous = value
    }
}
