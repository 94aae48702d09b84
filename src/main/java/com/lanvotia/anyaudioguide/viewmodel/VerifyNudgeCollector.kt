/*
 * On a true nudge while verification is pending, consumes the deep-link nudge and then checks
 * verification status once.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class VerifyNudgeCollector(
    private val model: AuthViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value || model._verifyPending.value == null) return
        model.authDeepLink.consumeVerifiedNudge()
        model.checkVerifyStatusOnce()
    }
}
