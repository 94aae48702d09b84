/*
 * Turns each email-verified event into a verified-state update on the auth view model.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class EmailVerifiedCollector(
    private val model: AuthViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.onRemoteEmailVerified(true)
    }
}
