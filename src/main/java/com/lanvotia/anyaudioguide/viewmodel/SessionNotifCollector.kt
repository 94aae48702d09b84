/*
 * Passes each combined notification state to the view model, which refreshes the guide session
 * notification from it.
 */
package com.lanvotia.anyaudioguide.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SessionNotifCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<GuideViewModel.GuideSessionNotifState> {
    override suspend fun emit(state: GuideViewModel.GuideSessionNotifState) {
        viewModel.refreshGuideSessionNotification(state)
    }
}
