/*
 * For each emitted previous user id, clears local user-safety state, then resets the session after
 * the account switch.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AccountSwitchCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val previousUserId = value
        viewModel.userSafety.clearLocal()
        viewModel.resetSessionAfterAccountSwitch(previousUserId)
    }
}
